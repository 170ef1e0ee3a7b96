/*
 * In-memory SQLite cache database held on one shared connection with autocommit off. Each list of
 * update statements runs as a single transaction, and queries are converted to Rows with a
 * FieldMeta per column. execute and runSqlQuery both synchronize on the class, so statements never
 * interleave. SQLiteTable and SQLiteTableData build their DDL and inserts and pass them to
 * execute.
 */
package common.data.db;

import com.alibaba.fastjson.JSON;

import common.YosException;
import common.YosLogger;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * 内存SQLite缓存库，进程内共用一个连接
 */
public class SQLiteMemory implements YosLogger {
    /**
     * The database lives only as long as this connection. If it closes, every cached table is lost
     * and getConnection opens a fresh, empty one.
     */
    private static Connection connection;

    /**
     * Not synchronized itself; it is only called from the synchronized methods below, which guard
     * the lazy creation.
     */
    private static Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new Properties());
            // Autocommit is off so that execute can commit or roll back a whole list at once.
            connection.setAutoCommit(false);
        }
        return connection;
    }

    //执行更新语句，出错时记录日志
    public static int runSqlUpdate(ArrayList<String> SQLlist) {
        try {
            return execute(SQLlist);
        } catch (YosException e) {
            logger.error(e.getMessage());
            return 0;
        }
    }

    //多条语句同一事务执行，任何一条失败全部回滚
    static synchronized int execute(ArrayList<String> SQLlist) throws YosException {
        int affectedrows = 0;
        try {
            Connection conn = getConnection();
            try (Statement statement = conn.createStatement()) {
                for (String sql : SQLlist) {
                    // Affected rows are summed across statements: two updates touching 3 and 2
                    // rows return 5.
                    affectedrows += statement.executeUpdate(sql);
                }
                conn.commit();
            } catch (SQLException e) {
                // Rolling back before rethrowing leaves the shared connection without half-applied
                // changes for the next caller.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new YosException("缓存更新语句执行错误：" + JSON.toJSON(SQLlist) + System.lineSeparator() + e.getMessage());
        }
        return affectedrows;
    }

    //通过SQL查询语句返回结果集
    public static synchronized Rows runSqlQuery(String SQL) throws YosException {
        Rows rows = new Rows();
        try (Statement statement = getConnection().createStatement(); ResultSet resultSet = statement.executeQuery(SQL)) {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            ArrayList<String> colNameList = new ArrayList<>();
            ArrayList<Integer> colIndexList = new ArrayList<>();
            HashMap<String, FieldMeta> fieldMetaMap = new HashMap<>();
            // Columns labelled pageNumber and pageSize carry paging information, not data. Their
            // indexes are remembered and they are left out of the row fields.
            int pageNumberIndex = 0, pageSizeIndex = 0;
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String columnLabel = rsmd.getColumnLabel(i);
                if (columnLabel.equals("pageNumber")) {
                    pageNumberIndex = i;
                } else if (columnLabel.equals("pageSize")) {
                    pageSizeIndex = i;
                } else {
                    FieldMeta fieldMeta = new FieldMeta();
                    fieldMeta.setColumn_label(columnLabel);
                    fieldMeta.setColumn_name(rsmd.getColumnName(i));
                    fieldMeta.setTable_name(rsmd.getTableName(i));
                    fieldMeta.setFieldtype(getFieldtype(rsmd.getColumnTypeName(i)));
                    colNameList.add(columnLabel);
                    colIndexList.add(i);
                    fieldMetaMap.put(columnLabel, fieldMeta);
                }
            }
            // A rowindex value is generated only when the query does not already return that
            // column.
            boolean addrowindex = !colNameList.contains("rowindex");
            int rowindex = 1;
            while (resultSet.next()) {
                if (rowindex == 1) {
                    // Paging values are read from the first row only.
                    if (pageNumberIndex > 0) rows.pageNumber = resultSet.getLong(pageNumberIndex);
                    if (pageSizeIndex > 0) rows.pageSize = resultSet.getLong(pageSizeIndex);
                }
                Row row = new Row();
                for (int n = 0; n < colNameList.size(); n++) {
                    FieldMeta fieldMeta = fieldMetaMap.get(colNameList.get(n));
                    Object value = getValue(resultSet, colIndexList.get(n), fieldMeta.getFieldtype());
                    row.put(colNameList.get(n), value);
                    if (value != null) fieldMeta.setMaxValueLength(value.toString().length());
                }
                if (addrowindex) {
                    // With paging, the index continues across pages: pageNumber 3 and pageSize 20
                    // give the first row index 41. Without paging, rows count from 1.
                    row.put("rowindex", rows.pageNumber > 0 && rows.pageSize > 0 ? (rows.pageNumber - 1) * rows.pageSize + rowindex : rowindex);
                }
                // Each row is handed the same list and map objects that the Rows receives.
                row.setFieldList(colNameList);
                row.setFieldMetaMap(fieldMetaMap);
                rows.add(row);
                rowindex++;
            }
            // The result is treated as a single page, so totalRows is the row count and totalPage
            // is 1.
            rows.totalRows = rows.size();
            rows.totalPage = 1;
            rows.setFieldList(colNameList);
            rows.setFieldMetaMap(fieldMetaMap);
        } catch (SQLException e) {
            throw new YosException("缓存查询语句执行错误：" + SQL + System.lineSeparator() + e.getMessage());
        }
        return rows;
    }

    //SQLite声明类型对应的值类型
    private static Class getFieldtype(String typename) {
        // String.valueOf sends a null type name to the String default. Matching uses the
        // lowercased declared name, so "INTEGER" maps to Long and "varchar(20)" maps to String.
        switch (String.valueOf(typename).toLowerCase()) {
            case "int":
                return Integer.class;
            case "bigint":
            case "integer":
                return Long.class;
            case "float":
            case "real":
            case "double":
            case "numeric":
            case "decimal":
                return BigDecimal.class;
            case "date":
            case "datetime":
                return java.util.Date.class;
            default:
                return String.class;
        }
    }

    private static Object getValue(ResultSet resultSet, int index, Class clazz) throws SQLException {
        if (clazz == Integer.class) {
            return resultSet.getInt(index);
        } else if (clazz == Long.class) {
            return resultSet.getLong(index);
        } else if (clazz == BigDecimal.class) {
            return resultSet.getBigDecimal(index);
        } else if (clazz == java.util.Date.class) {
            // Date columns are returned as their stored text and are not parsed.
            return resultSet.getString(index);
        }
        Object value = resultSet.getObject(index);
        // Untyped columns give "" instead of null. By standard JDBC behaviour, getInt and getLong
        // above give 0 for SQL NULL, while getBigDecimal gives null.
        return value == null ? "" : value;
    }
}
