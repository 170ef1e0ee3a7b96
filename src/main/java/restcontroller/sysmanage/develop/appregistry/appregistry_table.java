/*
 * Reads display settings of one column of an app table. Each public method runs its own query on
 * sys_systemapp_tablecols through the controller's connection and picks one field from the row
 * getTableCol returns.
 */
package restcontroller.sysmanage.develop.appregistry;

import com.alibaba.fastjson.JSONObject;
import common.Controller;
import common.YosException;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

public class appregistry_table {

    /**
     * 列筛选方式：0 不筛选，1 精确，2 范围/模糊
     */
    public static int getTableColFilter(Controller controller, long tableid, String columnname) throws YosException {
        return getTableCol(controller, tableid, columnname).getInteger("filtertype");
    }

    /**
     * 按数据转换设置把显示值换回存储值，无对应时返回原值
     */
    public static String getTableColMapping(Controller controller, long tableid, String columnname, String value) throws YosException {
        JSONObject dataformat = getTableCol(controller, tableid, columnname).getJSONObject("dataformat");
        // Walks the stored-to-shown mapping and returns the first key whose shown text equals
        // value; e.g. with {"1":"on","0":"off"}, value "off" gives "0", while "maybe" is returned
        // unchanged.
        for (String key : dataformat.keySet()) {
            if (value.equals(dataformat.getString(key))) {
                return key;
            }
        }
        return value;
    }

    /**
     * 列是否可排序
     */
    public static boolean getTableColSortable(Controller controller, long tableid, String columnname) throws YosException {
        return getTableCol(controller, tableid, columnname).getBoolean("sortable");
    }

    private static Row getTableCol(Controller controller, long tableid, String columnname) throws YosException {
        Rows rows = SQLFactory.createQuerySQL(controller.dbConnect, "sys_systemapp_tablecols", "filtertype", "sortable", "dataformat")
                .setWhere("tableid", tableid).setWhere("columnname", columnname).query();
        // No matching row gives an empty Row instead of an error, and when several rows match only
        // the first is used.
        return rows.isEmpty() ? new Row() : rows.get(0);
    }
}
