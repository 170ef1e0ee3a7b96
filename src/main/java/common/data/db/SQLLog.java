/*
 * Records one SQL run: either the statement with its error message, or the statement with its
 * elapsed time and row count.
 */
package common.data.db;

/**
 * SQL执行日志
 */
public class SQLLog {
    public String sql;
    public String errormessage = "";
    public long timelong;
    public int rowcount;

    public SQLLog(String sql, String errormessage) {
        this.sql = sql;
        this.errormessage = errormessage;
    }

    public SQLLog(String sql, long timelong, int rowcount) {
        this.sql = sql;
        this.timelong = timelong;
        this.rowcount = rowcount;
    }
}
