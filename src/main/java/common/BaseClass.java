/*
 * Base for database-backed classes. Each instance opens its own DBConnect, while the static caches
 * of table ids and key-column names are shared by every instance. createTableID seeds its cache
 * from sys_object and the table's current maximum key, and writes each new high-water mark back to
 * sys_object; it relies on getuniquecolumnname for the key column. The class also offers date
 * strings and lookups of column titles and names.
 */
package common;

import common.data.Row;
import common.data.Rows;
import common.data.db.DBConnect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BaseClass implements YosLogger {

    /**
     * Created in the constructor, so every subclass instance runs its helper queries on its own
     * connection.
     */
    public DBConnect dbConnect;

    public BaseClass() {
        dbConnect = new DBConnect();
    }

    //关联类型,直接拼入SQL
    public enum JOINTYPE {
        inner, left, right
    }

    //Excel读取时的单元格类型
    public enum FieldType {
        Boolean, Smallint, Int, BigInt, Decimal, JSON
    }

    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getDateTime_Str() {
        return getDateTime_Str(new Date());
    }

    /**
     * Builds a new formatter on each call with a 24-hour HH pattern.
     */
    public static String getDateTime_Str(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String getDate_Str() {
        return getDate_Str(new Date());
    }

    public static String getDate_Str(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    //表ID缓存 table_name -> 最近一次分配的ID
    protected static HashMap<String, Long> tableidmap = new HashMap<>();
    //表主键缓存 table_name -> uniquecolumnname
    protected static HashMap<String, String> uniquecolumnnamemap = new HashMap<>();

    /**
     * 获取表的下一个ID（sys_object.uniquecolumnmaxid，不小于表中当前最大ID）
     */
    public long createTableID(String tablename) throws YosException {
        return createTableID(tablename, 1)[0];
    }

    /**
     * The lock on the class keeps callers in this process from ever receiving overlapping ranges.
     * On first use the cache is seeded with the larger of the stored uniquecolumnmaxid and the
     * table's max key. Example: stored 100, table max 120 and count 3 yield 121, 122, 123, and 123
     * is saved.
     */
    public long[] createTableID(String tablename, int count) throws YosException {
        synchronized (BaseClass.class) {
            // Lowercasing lets callers that use different casing share one cache entry and one
            // sys_object row.
            tablename = tablename.toLowerCase();
            if (!tableidmap.containsKey(tablename)) {
                long maxid = 0;
                Rows rows = dbConnect.runSqlQuery("select uniquecolumnmaxid from sys_object where table_name='" + tablename + "'");
                if (rows.isNotEmpty()) {
                    maxid = rows.get(0).getLong("uniquecolumnmaxid");
                }
                // ifnull makes an empty table count as 0. The key column may be the table name +
                // id fallback from getuniquecolumnname.
                Row row = dbConnect.runSqlQuery(0, "select ifnull(max(" + getuniquecolumnname(tablename) + "),0) as maxid from " + tablename);
                tableidmap.put(tablename, Math.max(maxid, row.getLong("maxid")));
            }
            long[] ids = new long[count];
            long id = tableidmap.get(tablename);
            for (int i = 0; i < count; i++) {
                ids[i] = ++id;
            }
            tableidmap.put(tablename, id);
            // The high-water mark is persisted after every reservation, so a cleared cache or a
            // restarted process reseeds from at least this value.
            dbConnect.runSqlUpdate("update sys_object set uniquecolumnmaxid=" + id + " where table_name='" + tablename + "'");
            return ids;
        }
    }

    //清除表ID缓存,下次从数据库重新读取
    public void tableidmapClean(String tablename) {
        synchronized (BaseClass.class) {
            // Lowercased to match the keys that createTableID stores.
            tableidmap.remove(tablename.toLowerCase());
        }
    }

    //获取表的主键字段名
    public String getuniquecolumnname(String tablename) throws YosException {
        tablename = tablename.toLowerCase();
        if (!uniquecolumnnamemap.containsKey(tablename)) {
            Rows rows = dbConnect.runSqlQuery("select uniquecolumnname from sys_object where table_name='" + tablename + "'");
            // A missing or blank registration falls back to the table name + "id" (orders gives
            // ordersid). This fallback is not cached, so it is looked up again on the next call.
            if (rows.isEmpty() || rows.get(0).getString("uniquecolumnname").equals("")) {
                return tablename + "id";
            }
            uniquecolumnnamemap.put(tablename, rows.get(0).getString("uniquecolumnname").toLowerCase());
        }
        return uniquecolumnnamemap.get(tablename);
    }

    //获取字段标题
    public String getTableColumnTitle(String tablename, String columnname) throws YosException {
        Rows rows = dbConnect.runSqlQuery("select column_title from sys_objectcols where table_name='" + tablename + "' and column_name='" + columnname + "'");
        // Returns an empty string when the column has no registered title.
        return rows.isEmpty() ? "" : rows.get(0).getString("column_title");
    }

    //获取表的字段名列表
    public ArrayList<String> getTableColumnNames(String tablename) throws YosException {
        // Column names come from the current schema, lowercased and in table order.
        Rows rows = dbConnect.runSqlQuery("select lower(column_name) as column_name from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() and TABLE_NAME='" + tablename + "' order by ORDINAL_POSITION");
        return rows.toArrayList("column_name");
    }

    //判断字段名是否为某个表的主键字段
    public static boolean isTableUniqueColumnName(String column_name) throws YosException {
        // True when any registered table uses this name as its key column.
        return new DBConnect().runSqlQuery("select 1 from sys_object where uniquecolumnname='" + column_name + "'").isNotEmpty();
    }
}
