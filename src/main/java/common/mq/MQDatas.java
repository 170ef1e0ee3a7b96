/*
 * Collects timestamped message records in a list, each record a map of values; createMQData builds
 * a record, appends it and returns it so the caller can fill it.
 */
package common.mq;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 设备消息数据集合，每条数据带时间戳
 */
public class MQDatas extends ArrayList<MQDatas.MQData> {

    public MQData createMQData(long ts) {
        MQData mqData = new MQData(ts);
        add(mqData);
        return mqData;
    }

    public static class MQData extends HashMap<String, Object> {
        private final long ts;
        /**
         * Unset by the constructor, so null until setMsgid is called.
         */
        private String msgid;

        public MQData(long ts) {
            this.ts = ts;
        }

        public long getTs() {
            return ts;
        }

        public void setMsgid(String msgid) {
            this.msgid = msgid;
        }

        public String getMsgid() {
            return msgid;
        }
    }
}
