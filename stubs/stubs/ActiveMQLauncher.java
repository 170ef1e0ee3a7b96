// 替身：代替生产环境的 ActiveMQ 5 消息服务器（本机运行与测试用）。
// 内嵌 broker 名 localhost，不持久化：MQTT 127.0.0.1:1883，OpenWire 127.0.0.1:61616（连接通知 advisory），
// JMX service:jmx:rmi:///jndi/rmi://127.0.0.1:1099/jmxrmi（不校验用户密码）。
package stubs;

import org.apache.activemq.broker.BrokerService;

import java.io.File;

public class ActiveMQLauncher {
    private static BrokerService broker;

    public static synchronized void start() throws Exception {
        if (broker != null) {
            return;
        }
        BrokerService service = new BrokerService();
        service.setBrokerName("localhost");
        // Messages stay in memory and are lost on stop, unlike a default ActiveMQ broker, which
        // persists them.
        service.setPersistent(false);
        service.setAdvisorySupport(true);
        service.setDataDirectoryFile(new File(System.getProperty("java.io.tmpdir"), "yos-activemq"));
        service.setUseJmx(true);
        service.getManagementContext().setCreateConnector(true);
        service.getManagementContext().setConnectorHost("127.0.0.1");
        service.getManagementContext().setConnectorPort(1099);
        service.addConnector("mqtt://127.0.0.1:1883");
        service.addConnector("tcp://127.0.0.1:61616");
        service.start();
        service.waitUntilStarted();
        broker = service;
    }

    public static synchronized void stop() throws Exception {
        if (broker != null) {
            broker.stop();
            broker.waitUntilStopped();
            broker = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        broker.waitUntilStopped();
    }
}
