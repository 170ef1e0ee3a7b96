/*
 * Holds one table column's definition as values fixed at construction, which concrete column types
 * supply through the protected constructor. All fields are final except the change status, which
 * callers set afterwards with setColstatus; the getters simply return what was stored.
 */
package common.data.db.initialization.base;

//数据表字段定义,各字段类型的公共父类
public abstract class YosObjectCol {
    private final YosObject.ColumnType column_type;
    private final String column_name;
    private final String column_title;
    private final String column_comment;
    private final int numeric_precision;
    private final int numeric_scale;
    private final boolean is_nullable;
    private final boolean savedatalog;
    private final boolean uniqued;
    private final String column_default;
    private final int sequence;
    /**
     * The only mutable field; the constructor leaves it null, so getColstatus returns null until
     * setColstatus has been called.
     */
    private YosObject.ChangeStatus colstatus;

    /**
     * Every argument except the default is stored exactly as passed, with no null or range checks.
     */
    protected YosObjectCol(YosObject.ColumnType column_type, String column_name, String column_title, String column_comment,
                           int numeric_precision, int numeric_scale, boolean is_nullable, boolean savedatalog, boolean uniqued,
                           String column_default, int sequence) {
        this.column_type = column_type;
        this.column_name = column_name;
        this.column_title = column_title;
        this.column_comment = column_comment;
        this.numeric_precision = numeric_precision;
        this.numeric_scale = numeric_scale;
        this.is_nullable = is_nullable;
        this.savedatalog = savedatalog;
        this.uniqued = uniqued;
        //默认值为空字符串表示无默认值
        this.column_default = column_default == null ? "" : column_default;
        this.sequence = sequence;
    }

    public YosObject.ColumnType getColumn_type() {
        return column_type;
    }

    public String getColumn_name() {
        return column_name;
    }

    public String getColumn_title() {
        return column_title;
    }

    public String getColumn_comment() {
        return column_comment;
    }

    public int getNumeric_precision() {
        return numeric_precision;
    }

    public int getNumeric_scale() {
        return numeric_scale;
    }

    public boolean getIs_nullable() {
        return is_nullable;
    }

    public boolean getSavedatalog() {
        return savedatalog;
    }

    public boolean getUniqued() {
        return uniqued;
    }

    public String getColumn_default() {
        return column_default;
    }

    public int getSequence() {
        return sequence;
    }

    public YosObject.ChangeStatus getColstatus() {
        return colstatus;
    }

    public void setColstatus(YosObject.ChangeStatus colstatus) {
        this.colstatus = colstatus;
    }
}
