/*
 * Describes one cache table in the in-memory SQLite database by its name and ordered columns, with
 * one shared instance per name. create issues CREATE TABLE IF NOT EXISTS from the columns added so
 * far, and makeData starts a row insert for the same table.
 */
package common.data.db;

import common.YosException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存SQLite缓存表定义，按表名缓存
 */
public class SQLiteTable {
    public enum FieldType {DATETIME, DATE, BIGINT, INT, VARCHAR}

    /**
     * Instances are shared, so columns added by one caller remain for every later caller using the
     * same name.
     */
    private static final HashMap<String, SQLiteTable> tableMap = new HashMap<>();

    private final String tablename;
    private final LinkedHashMap<String, FieldType> columnMap = new LinkedHashMap<>();

    private SQLiteTable(String tablename) {
        this.tablename = tablename;
    }

    public static synchronized SQLiteTable getTable(String tablename) {
        return tableMap.computeIfAbsent(tablename, SQLiteTable::new);
    }

    //缓存库中是否还没有该表
    public boolean dosNotExist() throws YosException {
        // Single quotes in the name are doubled for the SQL literal, and the name match ignores
        // case.
        return SQLiteMemory.runSqlQuery("select name from sqlite_master where type='table' and lower(name)=lower('" + tablename.replace("'", "''") + "')").isEmpty();
    }

    public SQLiteTable addColumn(String columnname, FieldType fieldType) {
        columnMap.put(columnname, fieldType);
        return this;
    }

    public void create() throws YosException {
        StringBuilder columns = new StringBuilder();
        for (Map.Entry<String, FieldType> entry : columnMap.entrySet()) {
            if (columns.length() > 0) columns.append(",");
            // Each column name is double-quoted and followed by the enum name as its type, for
            // example "created" DATETIME.
            columns.append('"').append(entry.getKey()).append("\" ").append(entry.getValue());
        }
        ArrayList<String> sqlist = new ArrayList<>();
        sqlist.add("create table if not exists \"" + tablename + "\" (" + columns + ")");
        SQLiteMemory.execute(sqlist);
    }

    public SQLiteTableData makeData() {
        return new SQLiteTableData(tablename);
    }
}
