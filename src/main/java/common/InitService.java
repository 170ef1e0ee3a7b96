/*
 * Each run re-checks the MQTT connection and then tries a database export at most once per
 * calendar day. The two steps fail independently. backupdate starts null, so the first run always
 * tries an export, and it only advances when the export reports success, so a failed day is
 * retried on the next run.
 */
package common;

import common.mq.ClientMQTT;

import java.time.LocalDate;

import utility.mysql.MysqlExport;

/**
 * 定时任务：保持MQTT连接，每天备份一次数据库
 */
public class InitService implements Runnable, YosLogger {
    //最近一次完成备份的日期
    private LocalDate backupdate;

    @Override
    public void run() {
        try {
            ClientMQTT.MQinit();
        } catch (Exception e) {
            logger.error("MQTT连接检查失败", e);
        }
        try {
            LocalDate today = LocalDate.now();
            if (!today.equals(backupdate) && new MysqlExport().export()) {
                backupdate = today;
            }
        } catch (Exception e) {
            logger.error("数据库备份失败", e);
        }
    }
}
