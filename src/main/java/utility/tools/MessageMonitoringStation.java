/*
 * Writes service status and heartbeat messages at info level to the logger provided by the
 * YosLogger interface.
 */
package utility.tools;

import common.YosLogger;

/**
 * 服务运行状态，写入应用日志
 */
public class MessageMonitoringStation implements YosLogger {

    public static void send(String msg) {
        logger.info("服务状态：" + msg);
    }

    public static void heartBeat() {
        logger.info("服务运行中");
    }
}
