/*
 * Sends one reminder message per configured user for a named reminder on a given record. It joins
 * the per-record user list to its reminder definition, builds a sys_message insert for each
 * matching user, and submits all of them together on the same connection.
 */
package beans.remind;

import common.BaseClass;
import common.YosException;
import common.data.InsertSQL;
import common.data.QuerySQL;
import common.data.Row;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.util.ArrayList;

public class Remind {

    /**
     * 按提醒设置给设置的人员生成消息
     */
    public static void autoDataRemind(String siteid, String remindname, String ownertable, long ownerid, String content) throws YosException {
        DBConnect dbConnect = new DBConnect();
        QuerySQL querySQL = SQLFactory.createQuerySQL(dbConnect, "sys_remind_configs", "userid").setTableAlias("t1");
        querySQL.addJoinTable(BaseClass.JOINTYPE.inner, "sys_remind_config", "t2", "t1.sys_remind_configid=t2.sys_remind_configid");
        // The reminder name and owner table are matched on the definition (t2); the record id and
        // site are matched on the per-record user rows (t1).
        querySQL.setWhere("t2.remindname", remindname).setWhere("t2.ownertable", ownertable).setWhere("t1.ownerid", ownerid).setWhere("t1.siteid", siteid);
        ArrayList<String> sqlist = new ArrayList<>();
        for (Row row : querySQL.query()) {
            InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "sys_message");
            insertSQL.setValue("siteid", siteid);
            insertSQL.setValue("userid", row.getLong("userid"));
            insertSQL.setValue("remindname", remindname);
            insertSQL.setValue("ownertable", ownertable);
            insertSQL.setValue("ownerid", ownerid);
            insertSQL.setValue("content", content);
            sqlist.add(insertSQL.getSQL());
        }
        // With no configured user the list stays empty and no update is issued; otherwise every
        // message goes out in one runSqlUpdate call.
        if (!sqlist.isEmpty()) {
            dbConnect.runSqlUpdate(sqlist);
        }
    }
}
