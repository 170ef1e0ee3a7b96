package common;

import common.data.Rows;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;
import common.data.db.initialization.DBInitialization;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartupTest {

    @Test
    public void startOnNewDatabaseAndAgain() throws Exception {
        TestDB.reset(false);
        new InitServlet().init(null);
        DBConnect dbConnect = new DBConnect();

        //objectregister 中的表已建立并登记,视图已建立
        assertEquals(1, dbConnect.runSqlQuery("select count(*) as n from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=database() and TABLE_NAME='sys_thirdapi_reqlog'").get(0).getLong("n"));
        assertEquals("sys_thirdapi_reqlogid", dbConnect.runSqlQuery(0, "select uniquecolumnname from sys_object where table_name='sys_thirdapi_reqlog'").getString("uniquecolumnname"));
        assertTrue(dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='sys_datasource'").toArrayList("column_name").contains("isdataarchive"));
        assertEquals(1, dbConnect.runSqlQuery("select count(*) as n from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA=database() and TABLE_NAME='sys_dataauth_view'").get(0).getLong("n"));
        //四个 @API 方法进入缓存,更新日志已记录
        Rows apimethod = SQLiteMemory.runSqlQuery("select apiid,apiversion,method from apimethod order by apiid");
        assertEquals("[10011401, 10011501, 10011601, 10012301]", apimethod.toArrayList("apiid").toString());
        assertEquals(1, SQLiteMemory.runSqlQuery("select * from apiclass where classname='sysmanage.develop.hotupdate.database_contrast'").size());
        assertEquals(1, dbConnect.runSqlQuery("select * from sys_yosupdatelog").size());
        assertTrue(SQLiteMemory.runSqlQuery("select * from YOSUPDATELOG").isNotEmpty());

        //再次启动：结构与登记不变
        String before = snapshot(dbConnect);
        DBInitialization.SchemaInit();
        assertEquals(before, snapshot(dbConnect));
    }

    private String snapshot(DBConnect dbConnect) throws Exception {
        return dbConnect.runSqlQuery("select table_name,table_comment,uniquecolumnname,changedate from sys_object order by table_name").toJsonArray().toJSONString()
                + dbConnect.runSqlQuery("select * from sys_objectcols order by table_name,column_name").toJsonArray().toJSONString()
                + dbConnect.runSqlQuery("select TABLE_NAME,COLUMN_NAME,COLUMN_TYPE,IS_NULLABLE,COLUMN_DEFAULT from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() order by 1,2").toJsonArray().toJSONString()
                + dbConnect.runSqlQuery("select TABLE_NAME,INDEX_NAME,COLUMN_NAME from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA=database() order by 1,2,3").toJsonArray().toJSONString();
    }
}
