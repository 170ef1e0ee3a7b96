/*
 * Collects the column values for one row of an in-memory cache table and inserts it in its own
 * transaction through SQLiteMemory.execute. Instances come from SQLiteTable.makeData.
 */
package common.data.db;

import common.YosException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存SQLite缓存表的一行数据
 */
public class SQLiteTableData {
    private final String tablename;
    /**
     * The order of set calls decides the column order, and setting a column again replaces its
     * value.
     */
    private final LinkedHashMap<String, Object> valueMap = new LinkedHashMap<>();

    SQLiteTableData(String tablename) {
        this.tablename = tablename;
    }

    public SQLiteTableData set(String columnname, Object value) {
        valueMap.put(columnname, value);
        return this;
    }

    public void insert() throws YosException {
        StringBuilder columns = new StringBuilder(), values = new StringBuilder();
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            if (columns.length() > 0) {
                columns.append(",");
                values.append(",");
            }
            columns.append('"').append(entry.getKey()).append('"');
            // Every value is written as a quoted string with single quotes doubled, and null as
            // NULL; for example it's becomes 'it''s'.
            values.append(entry.getValue() == null ? "NULL" : "'" + entry.getValue().toString().replace("'", "''") + "'");
        }
        ArrayList<String> sqlist = new ArrayList<>();
        sqlist.add("insert into \"" + tablename + "\" (" + columns + ") values (" + values + ")");
        SQLiteMemory.execute(sqlist);
    }
}
