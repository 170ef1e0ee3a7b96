/*
 * Holds per-column metadata for a query result: column names, source table, precision and scale,
 * the Java type used to read values, and the longest value length seen. SQLiteMemory fills one per
 * column and updates the length row by row.
 */
package common.data;

/**
 * 查询结果字段的元数据
 */
public class FieldMeta {
    private String column_label = "";
    private String table_name = "";
    private String table_alias = "";
    private String column_name = "";
    private int precision;
    private int scale;
    private int maxValueLength;
    /**
     * Defaults to String, the same type SQLiteMemory uses for column types it does not recognise.
     */
    private Class fieldtype = String.class;

    public void setColumn_label(String column_label) {
        this.column_label = column_label;
    }

    public String getTable_name() {
        return table_name;
    }

    public void setTable_name(String table_name) {
        // A null table name is stored as empty, so getTable_name does not return null.
        this.table_name = table_name == null ? "" : table_name;
    }

    public String getTable_alias() {
        return table_alias;
    }

    public void setTable_alias(String table_alias) {
        this.table_alias = table_alias;
    }

    public String getColumn_name() {
        return column_name;
    }

    public void setColumn_name(String column_name) {
        this.column_name = column_name;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    //记录最大值长度
    public void setMaxValueLength(int length) {
        // Keeps the running maximum: lengths 3, 7, then 5 leave 7.
        this.maxValueLength = Math.max(this.maxValueLength, length);
    }

    public Class getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(Class fieldtype) {
        this.fieldtype = fieldtype;
    }
}
