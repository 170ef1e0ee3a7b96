/*
 * Keeps one Paho MQTT client for each enabled broker row in sys_mq, and uses ActiveMQ connection
 * advisories to learn which device serial numbers are online on which broker. MQinit opens or
 * rebuilds the clients, subscribes them to the device data and rec topics, and starts one advisory
 * listener per newly created client. That listener fills connectClientIDMap,
 * connectClientIDMQIDMap and onlineClientid, updates w_device status, and on a device's first live
 * connection replays its unreceived queued commands through publish(long). publish(String, ...)
 * finds the broker for a clientid in those maps, encodes the payload through msgConvert, and can
 * log what was sent. All of this state lives in static concurrent maps shared by the caller
 * threads and the listener threads.
 */
package common.mq;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;
import common.YosLogger;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.KeepAliveInfo;
import org.apache.activemq.command.RemoveInfo;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ClientMQTT implements YosLogger {

    /**
     * One client per sys_mqid, added or replaced only by MQinit; disconnect leaves the entry in
     * place, so MQinit later sees it as not connected and rebuilds it.
     */
    public static ConcurrentHashMap<Long, MqttClient> connectionMap = new ConcurrentHashMap<>();

    //MQTT 订阅topic通道
    public static void subscribe(long sys_mqid, ArrayList<String> topicList, int qos) {
        try {
            // An unknown sys_mqid makes this a silent no-op; an exception on one topic ends the
            // loop, so the topics after it in the list are not subscribed.
            if (connectionMap.containsKey(sys_mqid)) {
                for (String topic : topicList) {
                    connectionMap.get(sys_mqid).subscribe(topic, qos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a single topic in a list so both overloads share the same lookup and error handling.
     */
    public static void subscribe(long sys_mqid, String topic, int qos) {
        ArrayList<String> list = new ArrayList<>();
        list.add(topic);
        subscribe(sys_mqid, list, qos);
    }

    /**
     * 取消订阅topic通道
     */
    public static void unsubscribe(long sys_mqid, String topic) {
        try {
            // As with subscribe, an unknown sys_mqid does nothing and failures are only printed.
            if (connectionMap.containsKey(sys_mqid)) {
                connectionMap.get(sys_mqid).unsubscribe(topic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void publish(long w_function_queueid) {
        try {
            // The id is a long, so the concatenation can only insert digits; a deleted or missing
            // queue row returns no rows and nothing is sent.
            Rows rows = new DBConnect().runSqlQuery("select t1.topic,t1.params,t1.msgid,t2.serialnumber,t2.isfeedback from w_function_queue t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid where t1.deleted=0 and t1.w_function_queueid=" + w_function_queueid);
            for (Row row : rows) {
                String topic = row.getString("topic");
                JSONObject params = row.getJSONObject("params");
                String msgid = row.getString("msgid");
                String serialnumber = row.getString("serialnumber");
                boolean isfeedback = row.getBoolean("isfeedback");
                // The timestamp taken here is also written as receivetime for commands that need
                // no feedback.
                MQDatas.MQData mqData = new MQDatas().createMQData(Calendar.getInstance().getTimeInMillis());
                mqData.setMsgid(msgid);
                for (String key : params.keySet()) {
                    mqData.put(key, params.get(key));
                }
                // publish returns false when the device is not online; the queue row then stays
                // untouched with isreceive=0, so the replay started when the device connects sends
                // it later.
                if (publish(serialnumber, topic, mqData)) {
                    logger.info("指令下发更新发送次数w_function_queueid:" + w_function_queueid);
                    if (isfeedback) {
                        // With feedback the row is only marked sent and its sendcount incremented;
                        // isreceive is left for the device's reply to set.
                        new DBConnect().runSqlUpdate("update w_function_queue set issend=1,sendcount=sendcount+1,lastsendtime=now() where w_function_queueid=" + w_function_queueid);
                    } else {
                        // Without feedback the command counts as received as soon as it is sent,
                        // so sendcount is set to 1 and receivetime to the message timestamp.
                        new DBConnect().runSqlUpdate("update w_function_queue set issend=1,sendcount=1,isreceive=1,receivetime='" + mqData.getTs() + "',lastsendtime=now() where w_function_queueid=" + w_function_queueid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("指令下发错误w_function_queueid:" + w_function_queueid + "," + e.getMessage());
        }
    }

    /**
     * 发布消息
     */
    public static boolean publish(String clientid, String topic, MQDatas.MQData mqData) throws Exception {
        // Defaults to QoS 1 without retain; the delegate catches every exception itself, so
        // failures show up as false rather than as a thrown exception.
        return publish(clientid, topic, mqData, 1, false);
    }

    /**
     * 发布消息
     */
    public static boolean publish(String clientid, String topic, MQDatas.MQData mqData, int qos, boolean retain) {
        try {
            // An unknown clientid maps to 0, which the sys_mqid > 0 check below treats as offline.
            long sys_mqid = getConnectClientMQID(clientid);
            // Needs all three: a client for that broker, the clientid present as a live connection
            // in the advisory map, and a positive broker id; containsValue scans every tracked
            // connection.
            if (connectionMap.containsKey(sys_mqid) && connectClientIDMap.containsValue(clientid) && sys_mqid > 0) {
                MqttMessage mqttMessage = new MqttMessage();
                mqttMessage.setQos(qos);
                mqttMessage.setRetained(retain);
                // The bytes depend on the protocol configured for the topic's device; the same
                // bytes are reused for the log content below.
                byte[] msg = msgConvert(topic, mqData);
                mqttMessage.setPayload(msg);
                connectionMap.get(sys_mqid).publish(topic, mqttMessage);
                logger.info("指令下发topic:" + topic + "," + JSONObject.toJSON(mqData));
                // Logging runs only when the parameter equals "true", ignoring case.
                if (Parameter.get("system_topic_log").equalsIgnoreCase("true")) {
                    logger.info("指令下发,生成发送日志，clientid:" + clientid);
                    BaseClass baseClass = new BaseClass();
                    InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_device_topics_log");
                    rowInsert.setValue("w_device_topics_logid", baseClass.createTableID("w_device_topics_log"));
                    rowInsert.setValue("topic", topic);
                    rowInsert.setValue("content", new String(msg, StandardCharsets.UTF_8));
                    rowInsert.setDateValue("createdate");
                    rowInsert.insert();

                    // The left join keeps the ten highest ids for this topic and deletes every
                    // other row of that topic; with ids 1 to 12 stored, rows 1 and 2 are deleted.
                    baseClass.dbConnect.runSqlUpdate("delete t1 from w_device_topics_log t1 \n" +
                            "left join (select w_device_topics_logid from w_device_topics_log where topic='" + sqlEscape(topic) + "' order by w_device_topics_logid desc limit 10) t2 on t1.w_device_topics_logid=t2.w_device_topics_logid\n" +
                            "where t1.topic='" + sqlEscape(topic) + "' and t2.w_device_topics_logid is null");

                }
                // Reached only when both the publish and any logging finish without exception; an
                // exception in either goes to the catch and yields false.
                return true;
            } else {
                logger.info("指令下发,找不到线在的设备，topic:" + topic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * MQTT 消息组装,走不同的转换协议
     */
    private static byte[] msgConvert(String topic, MQDatas.MQData mqData) {
        // Any exception in this method, including the lookup, the jar load or a wrong return type,
        // falls through to the JSON fallback in the catch.
        try {
            //判断topic是否有自定义的转换协议
            Rows w_deviceRows = new DBConnect().runSqlQuery("select t3.issystem,t3.jarpath from w_device_topics t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid inner join sys_msgprotocol t3 on t2.sys_msgprotocolid=t3.sys_msgprotocolid and t3.protocoltype='mqtt' where t1.topic='" + sqlEscape(topic) + "'");
            boolean issystem;
            String jarpath = "";
            if (w_deviceRows.isEmpty()) {
                issystem = true;
            } else {
                issystem = w_deviceRows.get(0).getBoolean("issystem");
                jarpath = w_deviceRows.get(0).getString("jarpath");
            }
            // The built-in format is a JSON object with ts, msgid and the whole MQData under d,
            // encoded as UTF-8.
            if (issystem) {
                JSONObject object = new JSONObject();
                object.put("ts", mqData.getTs());
                object.put("msgid", mqData.getMsgid());
                object.put("d", JSONObject.toJSON(mqData));
                return object.toJSONString().getBytes(StandardCharsets.UTF_8);
            } else {
                if (System.getProperty("os.name").contains("Windows")) {
                    jarpath = "file:/" + jarpath;
                } else {
                    jarpath = "file://" + jarpath;
                }
                //加载jar包，用后关闭
                try (URLClassLoader urlClassLoader = new URLClassLoader(new URL[]{new URL(jarpath)}, ClientMQTT.class.getClassLoader())) {
                    // The jar must hold a class named MsgProtocol in the default package, with a
                    // no-argument constructor and a publish(String, MQData) method returning
                    // byte[].
                    Class<?> MsgProtocol = Class.forName("MsgProtocol", true, urlClassLoader);
                    Object instance = MsgProtocol.newInstance();
                    Method method = MsgProtocol.getDeclaredMethod("publish", String.class, MQDatas.MQData.class);
                    return (byte[]) method.invoke(instance, topic, mqData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The err key is added to the caller's own MQData, so it also appears in the publish
            // log line printed afterwards.
            mqData.put("err", "msgConvert");
            return JSONObject.toJSONString(mqData).getBytes(StandardCharsets.UTF_8);
        }
    }

    //转义SQL字符串字面量中的反斜杠和单引号
    static String sqlEscape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * Maps an ActiveMQ connection id to the device clientid; filled on ConnectionInfo and removed
     * on RemoveInfo, so one clientid can appear under several connection ids at the same time.
     */
    public static ConcurrentHashMap<String, String> connectClientIDMap = new ConcurrentHashMap<>();

    /**
     * Maps a device clientid to the sys_mqid of the broker it last connected to; the entry is
     * removed only when its connection count reaches zero.
     */
    public static ConcurrentHashMap<String, Long> connectClientIDMQIDMap = new ConcurrentHashMap<>();

    //MQTT 系统初始化
    public static synchronized void MQinit() {
        try {
            DBConnect dbConnect = new DBConnect();
            Rows sys_mqRows = dbConnect.runSqlQuery("select jmxaddress,password,username,address,sys_mqid from sys_mq where isused=1");
            for (Row sys_mqRow : sys_mqRows) {
                try {
                    String address = sys_mqRow.getString("address");
                    String jmxaddress = sys_mqRow.getString("jmxaddress");
                    String username = sys_mqRow.getString("username");
                    String password = sys_mqRow.getString("password");
                    long sys_mqid = sys_mqRow.getLong("sys_mqid");
                    if (!connectionMap.containsKey(sys_mqid)) {
                        // Every broker's client uses the same fixed clientid; the callback is set
                        // before connecting so no incoming message arrives without a handler.
                        MqttClient mqttClient = new MqttClient(address, clientid, new MemoryPersistence()); //不存储
                        mqttClient.setCallback(new MQMessage(sys_mqid));
                        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                        mqttConnectOptions.setCleanSession(true);               //清除之前的缓存,离线消息再连接不会收到
                        mqttConnectOptions.setKeepAliveInterval(10);            //心跳包间隔,10s
                        mqttConnectOptions.setConnectionTimeout(15);            //连接超时时间
                        mqttConnectOptions.setUserName(username);               //用户密码
                        mqttConnectOptions.setPassword(password.toCharArray());
                        mqttClient.connect(mqttConnectOptions);

                        //订阅mq
                        mqttClient.subscribe("wateraffairs/+/+/data", 1);
                        mqttClient.subscribe("wateraffairs/+/+/rec", 1);
                        //订阅连接状态
                        JmxService(sys_mqid, username, password, jmxaddress);
                        connectionMap.put(sys_mqid, mqttClient);
                    } else {
                        //判断连接是否正常，
                        if (!connectionMap.get(sys_mqid).isConnected()) {
                            try {
                                connectionMap.get(sys_mqid).disconnect();
                            } finally {
                                MqttClient mqttClient = new MqttClient(address, clientid, new MemoryPersistence()); //不存储
                                mqttClient.setCallback(new MQMessage(sys_mqid));
                                MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                                mqttConnectOptions.setCleanSession(true);               //清除之前的缓存,离线消息再连接不会收到
                                mqttConnectOptions.setKeepAliveInterval(10);            //心跳包间隔,10s
                                mqttConnectOptions.setConnectionTimeout(15);            //连接超时时间
                                mqttConnectOptions.setUserName(username);               //用户密码
                                mqttConnectOptions.setPassword(password.toCharArray());
                                mqttClient.connect(mqttConnectOptions);

                                //订阅mq
                                mqttClient.subscribe("wateraffairs/+/+/data", 1);
                                mqttClient.subscribe("wateraffairs/+/+/rec", 1);
                                connectionMap.put(sys_mqid, mqttClient);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts live broker connections per serial number, so a device is marked offline only when
     * its last connection closes.
     */
    public static ConcurrentHashMap<String, Integer> onlineClientid = new ConcurrentHashMap<>();          //在线设备编号及其连接数


    /**
     * 订阅MQTTjmx，监控设备上下线
     */
    private static void JmxService(Long sys_mqid, String userName, String password, String brokerURL) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(1000);
                    ConnectionFactory factory = new ActiveMQConnectionFactory(userName, password, brokerURL);
                    Connection connection = factory.createConnection();
                    // The current milliseconds make the JMS client id unique, so repeated starts
                    // for the same broker do not clash on client id.
                    connection.setClientID(clientid + "连接" + sys_mqid + "监控:" + Calendar.getInstance().getTimeInMillis());
                    connection.start();
                    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    ActiveMQTopic advisoryTopic = AdvisorySupport.getConnectionAdvisoryTopic();
                    MessageConsumer consumer = session.createConsumer(advisoryTopic);
                    consumer.setMessageListener(new MessageListener() {
                        public void onMessage(Message message) {
                            if (message instanceof ActiveMQMessage) {
                                ActiveMQMessage msg = (ActiveMQMessage) message;
                                if (msg.getDataStructure() instanceof ConnectionInfo) {
                                    // Calling MQinit on every connection event also rebuilds any
                                    // of this server's clients that have dropped.
                                    MQinit();
                                    ConnectionInfo info = (ConnectionInfo) msg.getDataStructure();
                                    System.out.println(BaseClass.getDateTime_Str() + "设备上线 serialnumber:" + info.getClientId());
                                    connectClientIDMap.put(info.getConnectionId().getValue(), info.getClientId());
                                    connectClientIDMQIDMap.put(info.getClientId(), sys_mqid);

                                    try {
                                        SQLFactory.createInsertSQL(new DBConnect(), "sys_mqttlogintrack").setValue("connectionid", info.getConnectionId().getValue()).setValue("action", "on").setValue("clientid", info.getClientId()).setDateValue("createdate").insert();
                                        //设备上线后，状态修改
                                        onlineClientid.put(info.getClientId(), onlineClientid.getOrDefault(info.getClientId(), 0) + 1);
                                        // The count has just been incremented, so the check below
                                        // sees 1 only for the device's first live connection.
                                        new DBConnect().runSqlUpdate("update w_device set status='在线',lastconnecttime=now() where serialnumber='" + sqlEscape(info.getClientId()) + "'");
                                        // Only the first live connection triggers the replay; a
                                        // second concurrent connection with the same serial number
                                        // brings the count to 2 and skips it.
                                        if (onlineClientid.getOrDefault(info.getClientId(), 0) <= 1) {
                                            //设备上线后，判断消息队列中的指令，下发给设备
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    super.run();
                                                    try {
                                                        // Waits one second before replaying, then sends the
                                                        // pending commands in queue id order with 100 ms
                                                        // between them.
                                                        Thread.sleep(1000);
                                                        // Picks only rows that are valid, not deleted and
                                                        // not yet received for this serial number.
                                                        Rows rows = new DBConnect().runSqlQuery("select w_function_queueid from w_function_queue t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid where t1.invalid=0 and t1.deleted=0 and t1.isreceive=0 and t2.serialnumber='" + sqlEscape(info.getClientId()) + "' order by w_function_queueid");
                                                        for (Row row : rows) {
                                                            publish(row.getLong("w_function_queueid"));
                                                            Thread.sleep(100);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }.start();
                                            //上线后，初始化该设备的消息状态
                                            MQMessage.deviceMsgStatusInit(info.getClientId());
                                        }

                                    } catch (YosException e) {
                                        e.printStackTrace();
                                    }
                                } else if (msg.getDataStructure() instanceof RemoveInfo) {
                                    RemoveInfo info = (RemoveInfo) msg.getDataStructure();
                                    try {
                                        // Removals of connections that were never recorded as
                                        // device connections are ignored.
                                        if (connectClientIDMap.containsKey(info.getObjectId().toString())) {
                                            String serialnumber = connectClientIDMap.get(info.getObjectId().toString());
                                            SQLFactory.createInsertSQL(new DBConnect(), "sys_mqttlogintrack").setValue("connectionid", info.getObjectId()).setValue("action", "off").setValue("clientid", serialnumber).setDateValue("createdate").insert();
                                            System.out.println(BaseClass.getDateTime_Str() + "设备离线 serialnumber:" + serialnumber);
                                            //设备移除后，状态修改
                                            onlineClientid.put(serialnumber, onlineClientid.getOrDefault(serialnumber, 0) - 1);
                                            connectClientIDMap.remove(info.getObjectId().toString());
                                            // With two live connections, the first removal leaves
                                            // the count at 1 and the device stays online; at 0 the
                                            // device's maps are cleared, its status is set offline
                                            // and its message state is reset.
                                            if (onlineClientid.get(serialnumber)<=0) {
                                                onlineClientid.remove(serialnumber);
                                                connectClientIDMQIDMap.remove(serialnumber);
                                                ArrayList<String> sqlist = new ArrayList<>();
                                                sqlist.add("update w_device set status='离线',lastconnecttime=now() where serialnumber='" + sqlEscape(serialnumber) + "'");
                                                new DBConnect().runSqlUpdate(sqlist);
                                                MQMessage.deviceMsgStatusInit(serialnumber);
                                            }
                                        }
                                    } catch (YosException e) {
                                        e.printStackTrace();
                                    }

                                } else if (msg.getDataStructure() instanceof KeepAliveInfo) {
                                    //心跳数据
                                    try {
                                        // Heartbeat advisories are only printed and change no
                                        // state.
                                        KeepAliveInfo info = (KeepAliveInfo) msg.getDataStructure();
                                        System.out.println(BaseClass.getDateTime_Str() + "心跳数据:" + JSON.toJSON(info));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The shared clientid for every broker's MQTT client, also used as the prefix of the JMS
     * monitor client ids.
     */
    private static String clientid = "WAServer";

    /**
     * @Description: 断开连接
     */
    public static void disconnect(long sys_mqid) {
        // Only disconnects; the entry stays in connectionMap, so publish and subscribe still find
        // this client until MQinit replaces it.
        try {
            if (connectionMap.containsKey(sys_mqid)) {
                connectionMap.get(sys_mqid).disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a live view of the connected device ids, which can repeat a clientid that holds
     * several connections.
     */
    public static Collection<String> connectClientIDMap() {
        return connectClientIDMap.values();
    }

    /**
     * Returns 0 for a clientid with no recorded broker, which publish treats as offline.
     */
    public static long getConnectClientMQID(String clientid) {
        return connectClientIDMQIDMap.getOrDefault(clientid, 0L);
    }

}
