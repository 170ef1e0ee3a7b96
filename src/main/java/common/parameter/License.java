/*
 * Hands out one shared instance whose maximum database connection count is 0, since no code
 * changes that field.
 */
package common.parameter;

/**
 * 授权信息。本程序不附带授权，始终为未授权状态：连接池不保留数据库连接
 */
public class License {
    private static final License license = new License();
    private int maxDBConCount = 0;

    public static License get() {
        return license;
    }

    public int getMaxDBConCount() {
        return maxDBConCount;
    }
}
