/*
 * Loads each property set from the classpath on first request and caches it in a static field; the
 * synchronized getters make concurrent first calls load it only once.
 */
package common.parameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 读取配置文件 yos.properties、log4j.properties（类路径下）；
 * 系统属性 yos.properties 指定的文件中的配置覆盖 yos.properties 中的同名项
 */
public class properties {
    private static Properties yosProperties;
    private static Properties log4jProperties;

    public static synchronized Properties getYosProperties() {
        if (yosProperties == null) {
            yosProperties = load("yos.properties");
            // An absent or empty setting skips the local file; keys found only in that file are
            // added to the cached set as well.
            String localfile = System.getProperty("yos.properties", "");
            if (!localfile.equals("")) {
                try (InputStream inputStream = new FileInputStream(localfile)) {
                    yosProperties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return yosProperties;
    }

    public static synchronized Properties getLog4jProperties() {
        if (log4jProperties == null) {
            log4jProperties = load("log4j.properties");
        }
        return log4jProperties;
    }

    private static Properties load(String name) {
        Properties p = new Properties();
        try (InputStream inputStream = properties.class.getClassLoader().getResourceAsStream(name)) {
            // A missing resource leaves the Properties empty rather than null, so callers always
            // get an object back, and that empty set is cached too.
            if (inputStream != null) {
                p.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p;
    }
}
