/*
 * Contract for a registered database table: an implementation supplies its comment, key column,
 * column list and a data-initialisation step. The nested column classes are convenience
 * constructors that fill the full YosObjectCol argument list. Each class fixes its ColumnType, and
 * the shorter constructors chain to the longest one. Apart from UniqueCol, the short forms default
 * to nullable, no data log, not unique, no default and sequence 0. The fifth argument carries the
 * length for varchar, the precision for decimal, and 0 for the other types.
 */
package common.data.db.initialization.base;

import common.YosException;

import java.util.ArrayList;

//数据表注册对象,DBInitialization据此创建或修改数据表并登记到sys_object/sys_objectcols
public interface YosObject {

    //表描述
    String table_comment();

    //主键字段,返回null时使用已登记的主键或 表名+id
    UniqueCol uniquecolumn();

    //字段列表
    ArrayList<YosObjectCol> table_cols();

    //表创建后的数据初始化
    void DataInit() throws YosException;

    //变更状态 C:修改 A:新增
    enum ChangeStatus {
        C, A
    }

    //字段类型,名称即数据库类型
    enum ColumnType {
        varchar, bigint, smallint, integer, decimal, date, datetime, json, text, longtext
    }

    //主键字段
    class UniqueCol extends YosObjectCol {
        public UniqueCol(String column_name) {
            // With only a name given, a fixed title is used as both title and comment.
            this(column_name, "数据ID");
        }

        public UniqueCol(String column_name, String column_title) {
            // Key columns are bigint and not nullable, not logged, not flagged unique, with no
            // default and sequence 0. The title also serves as the comment.
            super(ColumnType.bigint, column_name, column_title, column_title, 0, 0, false, false, false, "", 0);
        }
    }

    class VarcharCol extends YosObjectCol {
        public VarcharCol(String column_name, String column_title, int length) {
            // The title also serves as the comment, and the default stays empty.
            this(column_name, column_title, column_title, length, "");
        }

        public VarcharCol(String column_name, String column_title, String column_comment, int length) {
            this(column_name, column_title, column_comment, length, "");
        }

        public VarcharCol(String column_name, String column_title, int length, String column_default) {
            this(column_name, column_title, column_title, length, column_default);
        }

        public VarcharCol(String column_name, String column_title, String column_comment, int length, String column_default) {
            // Defaults to nullable, not logged, not unique and sequence 0.
            this(column_name, column_title, column_comment, length, true, false, false, column_default, 0);
        }

        public VarcharCol(String column_name, String column_title, String column_comment, int length, boolean is_nullable, boolean savedatalog, boolean uniqued, String column_default, int sequence) {
            // length goes to the length slot, and scale is always 0.
            super(ColumnType.varchar, column_name, column_title, column_comment, length, 0, is_nullable, savedatalog, uniqued, column_default, sequence);
        }
    }

    class BigIntCol extends YosObjectCol {
        public BigIntCol(String column_name, String column_title) {
            // A nullable, unlogged, non-unique bigint whose title is also its comment.
            this(column_name, column_title, column_title, true, false, false, 0);
        }

        public BigIntCol(String column_name, String column_title, String column_comment, boolean is_nullable, boolean savedatalog, boolean uniqued, int sequence) {
            // The default is always empty, so a BigIntCol never declares one.
            super(ColumnType.bigint, column_name, column_title, column_comment, 0, 0, is_nullable, savedatalog, uniqued, "", sequence);
        }
    }

    class SmallIntCol extends YosObjectCol {
        public SmallIntCol(String column_name, String column_title) {
            // This form leaves the default empty, while the other SmallIntCol constructors store
            // the given int as text (0 becomes "0").
            super(ColumnType.smallint, column_name, column_title, column_title, 0, 0, true, false, false, "", 0);
        }

        public SmallIntCol(String column_name, String column_title, int column_default) {
            this(column_name, column_title, column_title, column_default);
        }

        public SmallIntCol(String column_name, String column_title, String column_comment, int column_default) {
            this(column_name, column_title, column_comment, true, false, false, column_default, 0);
        }

        public SmallIntCol(String column_name, String column_title, String column_comment, boolean is_nullable, boolean savedatalog, boolean uniqued, int column_default, int sequence) {
            // The numeric default is passed on as its decimal text.
            super(ColumnType.smallint, column_name, column_title, column_comment, 0, 0, is_nullable, savedatalog, uniqued, String.valueOf(column_default), sequence);
        }
    }

    class IntCol extends YosObjectCol {
        public IntCol(String column_name, String column_title) {
            // Nullable, unlogged and non-unique, with an empty default.
            this(column_name, column_title, column_title, true, false, false, 0);
        }

        public IntCol(String column_name, String column_title, long column_default) {
            // Accepts a long default, which is stored as text.
            this(column_name, column_title, column_title, column_default);
        }

        public IntCol(String column_name, String column_title, String column_comment, long column_default) {
            this(column_name, column_title, column_comment, true, false, false, column_default, 0);
        }

        public IntCol(String column_name, String column_title, String column_comment, boolean is_nullable, boolean savedatalog, boolean uniqued, int sequence) {
            // This overload keeps the default empty; the next one differs only by its added long
            // default.
            super(ColumnType.integer, column_name, column_title, column_comment, 0, 0, is_nullable, savedatalog, uniqued, "", sequence);
        }

        public IntCol(String column_name, String column_title, String column_comment, boolean is_nullable, boolean savedatalog, boolean uniqued, long column_default, int sequence) {
            // The default is stored as its decimal text; for example 100 becomes "100".
            super(ColumnType.integer, column_name, column_title, column_comment, 0, 0, is_nullable, savedatalog, uniqued, String.valueOf(column_default), sequence);
        }
    }

    class DecimalCol extends YosObjectCol {
        public DecimalCol(String column_name, String column_title, int precision, int scale) {
            // Nullable, unlogged, sequence 0 and no default. precision and scale go to the length
            // and scale slots.
            this(column_name, column_title, column_title, precision, scale, true, false, 0);
        }

        public DecimalCol(String column_name, String column_title, String column_comment, int precision, int scale, boolean is_nullable, boolean savedatalog, int sequence) {
            // Decimal columns are never flagged unique by these constructors.
            super(ColumnType.decimal, column_name, column_title, column_comment, precision, scale, is_nullable, savedatalog, false, "", sequence);
        }

        public DecimalCol(String column_name, String column_title, String column_comment, int precision, int scale, boolean is_nullable, boolean savedatalog, long column_default, int sequence) {
            // Because the default is a long, only whole-number defaults can be given here.
            super(ColumnType.decimal, column_name, column_title, column_comment, precision, scale, is_nullable, savedatalog, false, String.valueOf(column_default), sequence);
        }
    }

    class DateCol extends YosObjectCol {
        public DateCol(String column_name, String column_title) {
            // Nullable and unlogged, with no default and sequence 0.
            this(column_name, column_title, column_title, true, false, "", 0);
        }

        public DateCol(String column_name, String column_title, String column_comment, boolean is_nullable, boolean savedatalog, String column_default, int sequence) {
            // Date columns pass 0 for length and scale and are never flagged unique.
            super(ColumnType.date, column_name, column_title, column_comment, 0, 0, is_nullable, savedatalog, false, column_default, sequence);
        }
    }

    class DateTimeCol extends YosObjectCol {
        public DateTimeCol(String column_name, String column_title) {
            // Same defaults as DateCol, but with the datetime type.
            this(column_name, column_title, column_title, true, false, "", 0);
        }

        public DateTimeCol(String column_name, String column_title, String column_comment, boolean is_nullable, boolean savedatalog, String column_default, int sequence) {
            // The default is passed through as given, so its text must suit a datetime column.
            super(ColumnType.datetime, column_name, column_title, column_comment, 0, 0, is_nullable, savedatalog, false, column_default, sequence);
        }
    }

    class JsonCol extends YosObjectCol {
        public JsonCol(String column_name, String column_title) {
            // The title also serves as the comment.
            this(column_name, column_title, column_title);
        }

        public JsonCol(String column_name, String column_title, String column_comment) {
            // JSON columns here are always nullable, unlogged and non-unique, with no default and
            // sequence 0.
            super(ColumnType.json, column_name, column_title, column_comment, 0, 0, true, false, false, "", 0);
        }
    }

    class LongTextCol extends YosObjectCol {
        public LongTextCol(String column_name, String column_title) {
            // The title also serves as the comment.
            this(column_name, column_title, column_title);
        }

        public LongTextCol(String column_name, String column_title, String column_comment) {
            // Nullable and unlogged, with no default and sequence 0.
            this(column_name, column_title, column_comment, true, false, "", 0);
        }

        public LongTextCol(String column_name, String column_title, String column_comment, boolean is_nullable, boolean savedatalog, String column_default, int sequence) {
            // Length and scale are 0, and the column is never flagged unique.
            super(ColumnType.longtext, column_name, column_title, column_comment, 0, 0, is_nullable, savedatalog, false, column_default, sequence);
        }
    }

    class TextCol extends YosObjectCol {
        public TextCol(String column_name, String column_title) {
            // Nullable and unlogged; the title also serves as the comment, with no default.
            this(column_name, column_title, column_title, true, false, "", 0);
        }

        public TextCol(String column_name, String column_title, String column_comment, boolean is_nullable, boolean savedatalog, String column_default, int sequence) {
            // Length and scale are 0, and the column is never flagged unique.
            super(ColumnType.text, column_name, column_title, column_comment, 0, 0, is_nullable, savedatalog, false, column_default, sequence);
        }
    }
}
