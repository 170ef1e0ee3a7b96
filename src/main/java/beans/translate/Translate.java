/*
 * Looks up a translated string in sys_translate, either by the original text or by table, record
 * id and column. When nothing usable is found, the value passed in is returned instead.
 */
package beans.translate;

import common.YosException;
import common.data.QuerySQL;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

public class Translate {

    /**
     * 按原值翻译
     */
    public static String getSimpleTranslate(String languagecode, String value) throws YosException {
        QuerySQL querySQL = SQLFactory.createQuerySQL(new DBConnect(), "sys_translate", "value_translate");
        querySQL.setWhere("languagecode", languagecode).setWhere("value_original", value);
        return firstTranslate(querySQL.query(), value);
    }

    /**
     * 按数据表、数据ID、字段翻译
     */
    public static String getTranslate(String languagecode, String tablename, long id, String columnname, String value) throws YosException {
        QuerySQL querySQL = SQLFactory.createQuerySQL(new DBConnect(), "sys_translate", "value_translate");
        // The numeric record id is turned into a string before it is used as the ownerid filter.
        querySQL.setWhere("languagecode", languagecode).setWhere("ownertable", tablename).setWhere("ownerid", String.valueOf(id)).setWhere("columnname", columnname);
        return firstTranslate(querySQL.query(), value);
    }

    //无翻译时返回原值
    private static String firstTranslate(Rows rows, String value) {
        // Only the first returned row is looked at. A blank value_translate counts the same as no
        // row, so the caller's value comes back in both cases.
        return rows.isEmpty() || rows.get(0).getString("value_translate").equals("") ? value : rows.get(0).getString("value_translate");
    }
}
