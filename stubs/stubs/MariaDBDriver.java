// 替身：在 MariaDB 上代替 MySQL 8 的 JDBC 驱动（本机运行与测试用）。
// 地址 jdbc:yosmariadb://host:port/db?... 改写为 jdbc:mysql://... 交给 MySQL Connector/J，
// 并把 SQL 中 MySQL 8 的 INNODB_INDEXES / INNODB_TABLES 换成 MariaDB 的 INNODB_SYS_INDEXES / INNODB_SYS_TABLES。
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Registers itself with DriverManager when the class loads, then passes each accepted URL to the
 * wrapped Connector/J driver and wraps the returned Connection in a dynamic proxy. The proxy
 * rewrites the SQL first argument of the listed methods and re-wraps every Statement or ResultSet
 * it returns, so the rewrite reaches each object derived from a connection. Unlike Connector/J,
 * getObject here turns any Integer into a Long.
 */
public class MariaDBDriver implements Driver {
    private static final String PREFIX = "jdbc:yosmariadb:";
    private static final Pattern INNODB = Pattern.compile("(?i)\\bINNODB_(INDEXES|TABLES)\\b");
    //第一个参数是SQL的方法
    private static final Set<String> SQL_METHODS = new HashSet<>(Arrays.asList(
            "prepareStatement", "prepareCall", "nativeSQL", "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch"));
    private final Driver mysql;

    static {
        try {
            DriverManager.registerDriver(new MariaDBDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public MariaDBDriver() throws SQLException {
        mysql = new com.mysql.cj.jdbc.Driver();
    }

    private static String rewrite(String sql) {
        return INNODB.matcher(sql).replaceAll("INNODB_SYS_$1");
    }

    private static String mysqlURL(String url) {
        return "jdbc:mysql:" + url.substring(PREFIX.length());
    }

    //包装Connection/Statement/ResultSet，改写经过的SQL；ResultSetMetaData等其余返回值原样返回
    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(MariaDBDriver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(method.getName())) {
                args[0] = rewrite((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof ResultSet) {
                return wrap(result, ResultSet.class);
            } else if (target instanceof ResultSet && result instanceof Integer && method.getName().equals("getObject")) {
                //MySQL 8 中整数常量列为BIGINT（Long），MariaDB 为INT
                return ((Integer) result).longValue();
            } else if (result instanceof CallableStatement) {
                return wrap(result, CallableStatement.class);
            } else if (result instanceof PreparedStatement) {
                return wrap(result, PreparedStatement.class);
            } else if (result instanceof Statement) {
                return wrap(result, Statement.class);
            }
            return result;
        });
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return (Connection) wrap(mysql.connect(mysqlURL(url), info), Connection.class);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return mysql.getPropertyInfo(mysqlURL(url), info);
    }

    @Override
    public int getMajorVersion() {
        return mysql.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return mysql.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return mysql.getParentLogger();
    }
}
