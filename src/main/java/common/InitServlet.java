/*
 * Runs the application's one-time startup when the servlet container initializes this servlet. It
 * configures logging, builds SQLite cache tables from the column metadata in sys_cacheobjectcols,
 * and loads the API registry. It then scans the restcontroller classes for @API methods and writes
 * one apimethod row per method, plus one apiclass row per class, through SQLiteMemory. Using those
 * rows, it deletes database rows that point to APIs that no longer exist. It then schedules
 * InitService, starts the MQTT subscription and loads the update log. The order of the steps in
 * init matters, and the only state held between calls is the scheduler that init creates and
 * destroy stops.
 */
package common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.annotation.API;
import common.annotation.CACHEING;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.api.YOSAPI;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;
import common.data.db.SQLiteTable;
import common.data.db.SQLiteTableData;
import common.data.db.initialization.DBInitialization;
import common.mq.ClientMQTT;
import common.parameter.properties;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.PropertyConfigurator;
import org.reflections.Reflections;

import utility.sysmsg;

import utility.tools.MessageMonitoringStation;

/**
 * Acts both as a servlet, where init does the work and destroy stops the scheduler, and as a
 * context listener, where only the shutdown message is sent.
 */
public class InitServlet extends HttpServlet implements ServletContextListener, YosLogger {
    private static final long serialVersionUID = 1L;
    /**
     * Single-thread scheduler that runs InitService; it stays null until init reaches the try
     * block, which is why destroy checks for null.
     */
    private ScheduledExecutorService service;

    /**
     * The steps run in a fixed order, and each depends on the ones before it. YOSAPI.initialize
     * must come before ApiMonitorInit, whose YOSAPI.getApi lookups resolve the cache-clean
     * targets. ApiMonitorInit must come before ApiClean, which reads the rows it writes.
     */
    public void init(ServletConfig config) {
        logger.info("\n" +
                " ____  ____                  _____      _                    ____  ____   ___     ______   \n" +
                "|_  _||_  _|                |_   _|    (_)                  |_  _||_  _|.'   `. .' ____ \\  \n" +
                "  \\ \\  / /__   _   _ .--.     | |      __   ,--.   _ .--.     \\ \\  / / /  .-.  \\| (___ \\_| \n" +
                "   \\ \\/ /[  | | | [ `.-. |    | |   _ [  | `'_\\ : [ `.-. |     \\ \\/ /  | |   | | _.____`.  \n" +
                "   _|  |_ | \\_/ |, | | | |   _| |__/ | | | // | |, | | | |     _|  |_  \\  `-'  /| \\____) | \n" +
                "  |______|'.__.'_/[___||__] |________|[___]\\'-;__/[___||__]   |______|  `.___.'  \\______.' \n" +
                "                                                                                           "
        );
        logger.info("===========init Yos config============");
        // Wrapped so that a failed status message does not stop startup.
        try {
            MessageMonitoringStation.send("正在加载...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Installs a JVM-wide default CookieManager, so HTTP requests made later through java.net
        // URL connections keep cookies between calls.
        CookieHandler.setDefault(new CookieManager());

        //启动log
        PropertyConfigurator.configure(properties.getLog4jProperties());

        //缓存数据库结构初始化
        SQLiteInit();

        //DBInit
        DBInitialization.SchemaInit();

        //api 缓存
        YOSAPI.initialize();

        //api方法状态初始化
        ApiMonitorInit();

        // Must stay after ApiMonitorInit. If the apimethod table were empty here, both lookup
        // lists would be empty, and every row of sys_listsortscheme, sys_apiapps and sys_apidoc
        // would be queued for deletion.
        ApiClean();

        // The scheduler is created before the class lookup. If loading or instantiating
        // InitService fails, or it is not a Runnable (a ClassCastException), the error is printed,
        // no task is scheduled, and startup continues with an idle scheduler.
        try {
            super.init();
            service = Executors.newScheduledThreadPool(1);
            Class<?> clz = Class.forName("common.InitService");
            Constructor<?> cla = clz.getDeclaredConstructor();
            Object obj = cla.newInstance();
            // The first run comes 5 seconds after init, and each later run starts 600 seconds (10
            // minutes) after the previous one ends. A slow run pushes later runs back, and a run
            // that throws cancels all later runs.
            service.scheduleWithFixedDelay((Runnable) obj, 5, 600, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //启动订阅
        ClientMQTT.MQinit();

        // Unlike the first message, this call is not inside a try. An unchecked exception here
        // leaves init before the heartbeat, the started log line and the update-log load.
        MessageMonitoringStation.send("启动完成!");
        MessageMonitoringStation.heartBeat();
        logger.info("===========YOS Successfully Started============");
        // Runs last, so a failure while loading the update log cannot affect anything set up
        // above.
        getYosUpdateLog();

    }

    /**
     * Works in two phases. First it makes sure six column definitions exist in
     * sys_cacheobjectcols. Then, for each table named in sys_cacheobject, it creates a SQLite
     * table from those definitions if the table does not exist yet. A table that already exists is
     * left as it is, so a column definition added later only takes effect for tables created after
     * that.
     */
    private void SQLiteInit() {
        try {
            // One connection serves all six guarded inserts and both metadata queries.
            DBConnect dbConnect = new DBConnect();
            InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
            insertSQL.setValue("sys_cacheobjectcolsid", insertSQL.createTableID("sys_cacheobjectcols"));
            insertSQL.setValue("table_name", "apirequestsqllog");
            insertSQL.setValue("column_type", "int");
            insertSQL.setValue("column_name", "numofaffectedrows");
            insertSQL.setValue("column_comment", "影响行数");
            // The NOT EXISTS guard on table_name plus column_name makes the insert idempotent, so
            // repeated startups add this definition only once. The five inserts below use the same
            // pattern.
            insertSQL.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='numofaffectedrows' )");
            insertSQL.insert();

            InsertSQL insertSQL1 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
            insertSQL1.setValue("sys_cacheobjectcolsid", insertSQL1.createTableID("sys_cacheobjectcols"));
            insertSQL1.setValue("table_name", "apirequestsqllog");
            insertSQL1.setValue("column_type", "varchar");
            insertSQL1.setValue("column_name", "classname");
            insertSQL1.setValue("column_comment", "接口类名");
            insertSQL1.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='classname' )");
            insertSQL1.insert();

            InsertSQL insertSQL2 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
            insertSQL2.setValue("sys_cacheobjectcolsid", insertSQL2.createTableID("sys_cacheobjectcols"));
            insertSQL2.setValue("table_name", "apirequestsqllog");
            insertSQL2.setValue("column_type", "varchar");
            insertSQL2.setValue("column_name", "method");
            insertSQL2.setValue("column_comment", "接口方法名");
            insertSQL2.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='method' )");
            insertSQL2.insert();

            // Unlike the three above, this definition and the two after it target the
            // apirequestlog and apimethod tables.
            InsertSQL insertSQL3 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
            insertSQL3.setValue("sys_cacheobjectcolsid", insertSQL3.createTableID("sys_cacheobjectcols"));
            insertSQL3.setValue("table_name", "apirequestlog");
            insertSQL3.setValue("column_type", "bigint");
            insertSQL3.setValue("column_name", "runtime");
            insertSQL3.setValue("column_comment", "接口执行时长");
            insertSQL3.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestlog' and column_name='runtime' )");
            insertSQL3.insert();

            InsertSQL insertSQL4 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
            insertSQL4.setValue("sys_cacheobjectcolsid", insertSQL4.createTableID("sys_cacheobjectcols"));
            insertSQL4.setValue("table_name", "apimethod");
            insertSQL4.setValue("column_type", "bigint");
            insertSQL4.setValue("column_name", "readcachetimes");
            insertSQL4.setValue("column_comment", "缓存读取次数");
            insertSQL4.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apimethod' and column_name='readcachetimes' )");
            insertSQL4.insert();

            InsertSQL insertSQL5 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
            insertSQL5.setValue("sys_cacheobjectcolsid", insertSQL5.createTableID("sys_cacheobjectcols"));
            insertSQL5.setValue("table_name", "apimethod");
            insertSQL5.setValue("column_type", "bigint");
            insertSQL5.setValue("column_name", "requesttimelong_last");
            insertSQL5.setValue("column_comment", "接口执行时长");
            insertSQL5.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apimethod' and column_name='requesttimelong_last' )");
            insertSQL5.insert();

            //检查缓存变化
            Rows sys_cacheobjectRows = dbConnect.runSqlQuery("select table_name from sys_cacheobject");
            // Groups every column definition by table_name, so each cached table's columns are
            // fetched with one lookup instead of one query per table.
            RowsMap sys_cacheobjectcolsRowsMap = dbConnect.runSqlQuery("select table_name,column_name,column_type from sys_cacheobjectcols").toRowsMap("table_name");
            for (Row sys_cacheobjectRow : sys_cacheobjectRows) {
                String table_name = sys_cacheobjectRow.getString("table_name");
                Rows sys_cacheobjectcolsRows = sys_cacheobjectcolsRowsMap.get(table_name);
                // Tables with no column definitions are skipped, because a table cannot be created
                // without columns.
                if (!sys_cacheobjectcolsRows.isEmpty()) {
                    // This line is logged for every table that has columns, including tables that
                    // already exist and are not rebuilt.
                    logger.info("创建缓存数据表：" + table_name);
                    SQLiteTable sqLiteTable = SQLiteTable.getTable(table_name);
                    // Only a missing table is built, so an existing table keeps its current column
                    // set.
                    if (sqLiteTable.dosNotExist()) {
                        for (Row sys_cacheobjectcolsRow : sys_cacheobjectcolsRows) {
                            // Names and types are lowercased, so type matching ignores case. For
                            // example, BIGINT in the metadata maps to FieldType.BIGINT, and the
                            // column is named in lowercase.
                            String column_name = sys_cacheobjectcolsRow.getString("column_name").toLowerCase();
                            String column_type = sys_cacheobjectcolsRow.getString("column_type").toLowerCase();
                            switch (column_type) {
                                case "datetime":
                                    sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.DATETIME);
                                    break;
                                case "date":
                                    sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.DATE);
                                    break;
                                case "bigint":
                                    sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.BIGINT);
                                    break;
                                case "int":
                                    sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.INT);
                                    break;
                                // Both varchar and any type not listed above, such as text or
                                // decimal, become VARCHAR columns.
                                case "varchar":
                                default:
                                    sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.VARCHAR);
                                    break;
                            }
                        }
                        // Called only after every column has been added, so the table is created
                        // with its full column list at once.
                        sqLiteTable.create();
                    }
                }
            }
        } catch (YosException e) {
            e.printStackTrace();
        }
    }


    private void ApiMonitorInit() {
        ArrayList<String> SQLlist = new ArrayList<>();
        Reflections reflections = new Reflections("restcontroller");
        Set<Class<? extends Controller>> subTypes = reflections.getSubTypesOf(Controller.class);
        for (Class<? extends Controller> clazz : subTypes) {
            // Removes the package prefix, so restcontroller.sys.Orders is stored as sys.Orders.
            // ApiClean adds the prefix back when it builds method paths.
            String classname = clazz.getName().replace("restcontroller.", "");
            // A class without @API keeps an empty title and empty notes, but it is still recorded
            // if any of its methods carry @API.
            String classtitle = "";
            String classnotes = "";
            boolean isapiclass = false;
            if (clazz.isAnnotationPresent(API.class)) {
                API classapi = clazz.getAnnotation(API.class);
                classtitle = classapi.title();
                classnotes = classapi.notes();
            }

            Method[] methods = clazz.getDeclaredMethods();

            for (Method method : methods) {
                if (!method.isAnnotationPresent(API.class)) {
                    continue;
                }
                boolean iscacheing = method.isAnnotationPresent(CACHEING.class);
                // A method without CACHEING is stored with a cache life of 0.
                int cacheinglife = iscacheing ? method.getAnnotation(CACHEING.class).life() : 0;


                boolean iscacheingclean = method.isAnnotationPresent(CACHEING_CLEAN.class);
                // Collects the API methods whose cached results should be cleared when this method
                // runs, taken from five sources in CACHEING_CLEAN. Duplicates are not removed, so
                // a method named by two sources appears twice.
                JSONArray cacheingcleanArray = new JSONArray();
                if (iscacheingclean) {
                    CACHEING_CLEAN cacheing_clean = method.getAnnotation(CACHEING_CLEAN.class);
                    //指定方法
                    cm[] cms = cacheing_clean.cms();
                    for (cm cm1 : cms) {
                        String[] mds = cm1.method();
                        for (String md : mds) {
                            try {
                                // getMethod finds only a public method with no parameters and the
                                // given name. Any other match throws NoSuchMethodException, which
                                // is printed, and that name is skipped. Entries from this source
                                // have no id or version.
                                Method m = cm1.clazz().getMethod(md);
                                if (m.isAnnotationPresent(API.class)) {
                                    API a = m.getAnnotation(API.class);
                                    // Passing true makes fastjson keep the keys in insertion
                                    // order, so the stored JSON always lists classname, method,
                                    // title and notes in that order.
                                    JSONObject cacheingcleanObject = new JSONObject(true);
                                    cacheingcleanObject.put("classname", cm1.clazz().getName().replace("restcontroller.", ""));
                                    cacheingcleanObject.put("method", m.getName());
                                    cacheingcleanObject.put("title", a.title());
                                    cacheingcleanObject.put("notes", a.notes());
                                    cacheingcleanArray.add(cacheingcleanObject);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    //指定的API版本
                    Class[] apiversionclasses = cacheing_clean.apiversions();
                    for (Class apiversionclass : apiversionclasses) {
                        try {
                            // The version class is looked up in the registry that
                            // YOSAPI.initialize built. A null result means no API is registered
                            // for it, and the entry is skipped.
                            YOSAPI yosapi = YOSAPI.getApi(apiversionclass);
                            if (yosapi != null) {
                                Method m = yosapi.getMethod();
                                API a = yosapi.getMethod().getAnnotation(API.class);
                                JSONObject cacheingcleanObject = new JSONObject(true);
                                cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                                cacheingcleanObject.put("method", m.getName());
                                cacheingcleanObject.put("title", a.title());
                                cacheingcleanObject.put("notes", a.notes());
                                cacheingcleanObject.put("id", yosapi.getId());
                                cacheingcleanObject.put("version", yosapi.getVersion());
                                cacheingcleanArray.add(cacheingcleanObject);
                            }
                        } catch (YosException e) {
                            e.printStackTrace();
                        }
                    }

                    //指定的Controller的方法
                    Class[] apiClasses = cacheing_clean.apiClass();
                    for (Class apiClass : apiClasses) {
                        try {
                            // getMethods includes inherited public methods. Only those carrying
                            // both API and CACHEING are added. The classname comes from the
                            // registered API, while the method name comes from the reflected
                            // method.
                            Method[] methods1 = apiClass.getMethods();
                            for (Method method1 : methods1) {
                                if (method1.isAnnotationPresent(API.class) && method1.isAnnotationPresent(CACHEING.class)) {
                                    YOSAPI yosapi = YOSAPI.getApi(method1.getAnnotation(API.class).apiversion());
                                    if (yosapi != null) {
                                        API a = yosapi.getMethod().getAnnotation(API.class);
                                        JSONObject cacheingcleanObject = new JSONObject(true);
                                        cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                                        cacheingcleanObject.put("method", method1.getName());
                                        cacheingcleanObject.put("title", a.title());
                                        cacheingcleanObject.put("notes", a.notes());
                                        cacheingcleanObject.put("id", yosapi.getId());
                                        cacheingcleanObject.put("version", yosapi.getVersion());
                                        cacheingcleanArray.add(cacheingcleanObject);
                                    }
                                }
                            }
                        } catch (YosException e) {
                            e.printStackTrace();
                        }
                    }

                    //知道数据表就可以清理的API
                    String[] tablenames = cacheing_clean.tablename();
                    for (String tablename : tablenames) {
                        try {
                            DBConnect dbConnect = new DBConnect();
                            // Finds every distinct API id and version that is linked, through its
                            // app in sys_apiapps, to an app that uses this table in
                            // sys_objectapps. A YosException skips only the rest of this table
                            // name.
                            Rows rows = dbConnect.runSqlQuery("select distinct t2.apiid,t2.apiversion from sys_objectapps t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.table_name='" + tablename + "'");
                            for (Row row : rows) {
                                YOSAPI yosapi = YOSAPI.getApi(row.getLong("apiid"), row.getInteger("apiversion"));
                                if (yosapi != null) {
                                    Method m = yosapi.getMethod();
                                    API a = yosapi.getMethod().getAnnotation(API.class);
                                    JSONObject cacheingcleanObject = new JSONObject(true);
                                    cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                                    cacheingcleanObject.put("method", m.getName());
                                    cacheingcleanObject.put("title", a.title());
                                    cacheingcleanObject.put("notes", a.notes());
                                    cacheingcleanObject.put("id", yosapi.getId());
                                    cacheingcleanObject.put("version", yosapi.getVersion());
                                    cacheingcleanArray.add(cacheingcleanObject);
                                }
                            }
                        } catch (YosException e) {
                            e.printStackTrace();
                        }
                    }

                    //指定在某个应用中的API
                    String[] systemapps = cacheing_clean.systemapp();
                    for (String systemapp : systemapps) {
                        try {
                            DBConnect dbConnect = new DBConnect();
                            // Works like the table-name source, but selects the API ids and
                            // versions linked to the app with this name in sys_systemapp.
                            Rows rows = dbConnect.runSqlQuery("select distinct t2.apiid,t2.apiversion from sys_systemapp t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.systemapp='" + systemapp + "'");
                            for (Row row : rows) {
                                YOSAPI yosapi = YOSAPI.getApi(row.getLong("apiid"), row.getInteger("apiversion"));
                                if (yosapi != null) {
                                    Method m = yosapi.getMethod();
                                    API a = yosapi.getMethod().getAnnotation(API.class);
                                    JSONObject cacheingcleanObject = new JSONObject(true);
                                    cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                                    cacheingcleanObject.put("method", m.getName());
                                    cacheingcleanObject.put("title", a.title());
                                    cacheingcleanObject.put("notes", a.notes());
                                    cacheingcleanObject.put("id", yosapi.getId());
                                    cacheingcleanObject.put("version", yosapi.getVersion());
                                    cacheingcleanArray.add(cacheingcleanObject);
                                }
                            }
                        } catch (YosException e) {
                            e.printStackTrace();
                        }
                    }

                }


                API methdapi = method.getAnnotation(API.class);
                Class apiversionClass = methdapi.apiversion();
                // Version classes follow a naming pattern. For example, a class with binary name
                // restcontroller.R$ID1001$v2 and simple name v2 lowercases to
                // restcontroller.r$id1001$v2. The version is 2. Removing the prefix and the $v2
                // part leaves 1001 as the apiid.
                String apiversion = apiversionClass.getName().toLowerCase();
                int deprecated = methdapi.deprecated() ? 1 : 0;
                if (apiversion.startsWith("restcontroller.r$id") && apiversion.contains("$v")) {
                    int version = Integer.parseInt(apiversionClass.getSimpleName().replace("v", ""));
                    long apiid = Long.parseLong(apiversion.replace("restcontroller.r$id", "").replace("$v" + version, ""));
                    // Any single quote in the title, notes or cleandatas JSON is doubled, so a
                    // title such as it's becomes it''s inside the SQL literal. The numeric fields
                    // are written as quoted strings, and deprecated is written unquoted.
                    SQLlist.add("insert into apimethod(classname,method,title,notes,cacheinglife,iscacheing,iscacheingclean,cleandatas,intervaltime,accesstoken,apiid,apiversion,deprecated) values ('"
                            + classname + "','" + method.getName() + "','" + methdapi.title().replace("'", "''") + "','" + methdapi.notes().replace("'", "''") + "','" + cacheinglife + "','"
                            + (iscacheing ? 1 : 0) + "','" + (iscacheingclean ? 1 : 0) + "','"
                            + cacheingcleanArray.toJSONString().replace("'", "''") + "','" + methdapi.intervaltime() + "','" + (methdapi.accesstoken() ? "1" : "0") + "','"
                            + apiid + "','" + version + "'," + deprecated + ");");
                } else {
                    // Methods whose version class does not follow the R$ID...$v pattern are stored
                    // with empty apiid and apiversion.
                    SQLlist.add("insert into apimethod(classname,method,title,notes,cacheinglife,iscacheing,iscacheingclean,cleandatas,intervaltime,accesstoken,apiid,apiversion,deprecated) values ('"
                            + classname + "','" + method.getName() + "','" + methdapi.title().replace("'", "''") + "','" + methdapi.notes().replace("'", "''") + "','" + cacheinglife + "','"
                            + (iscacheing ? 1 : 0) + "','" + (iscacheingclean ? 1 : 0) + "','"
                            + cacheingcleanArray.toJSONString().replace("'", "''") + "','" + methdapi.intervaltime() + "','" + (methdapi.accesstoken() ? "1" : "0") + "','','',"
                            + deprecated + ");");
                }
                // Set once any @API method of the class has been recorded, which makes the class
                // itself get an apiclass row.
                isapiclass = true;
            }
            if (isapiclass) {
                SQLlist.add("insert into apiclass(classname,title,notes) values ('" + classname + "','" + classtitle.replace("'", "''") + "','" + classnotes.replace("'", "''") + "' );");
            }
        }
        // Everything is written in one call after the scan ends, so an exception thrown during the
        // scan leaves both tables without any of the new rows.
        SQLiteMemory.runSqlUpdate(SQLlist);
    }

    /**
     * Deletes rows in sys_listsortscheme, sys_apiapps and sys_apidoc that no longer match a method
     * recorded by ApiMonitorInit, then removes sort-scheme detail rows that have lost their parent
     * scheme. All delete statements are collected first and run together in one update at the end.
     */
    public void ApiClean() {
        try {
            Rows apimethodRows = SQLiteMemory.runSqlQuery("select classname,method,apiid,apiversion from apimethod");
            ArrayList<String> methodpathList = new ArrayList<>();
            for (Row apimethodRow : apimethodRows) {
                // Rebuilds the fully qualified method path, for example
                // restcontroller.sys.Orders.list, to match the methodpath format stored in
                // sys_listsortscheme.
                methodpathList.add("restcontroller." + apimethodRow.getString("classname") + "." + apimethodRow.getString("method"));
            }
            // Ids are compared as strings with contains, so a stored apiid must match the text
            // form of the current one exactly.
            ArrayList<String> apiidList = apimethodRows.toArrayList("apiid");
            ArrayList<String> sqlist = new ArrayList<>();

            DBConnect dbConnect = new DBConnect();
            //sys_listsortscheme
            Rows sys_listsortschemeRows = dbConnect.runSqlQuery("select * from sys_listsortscheme");
            for (Row sys_listsortschemeRow : sys_listsortschemeRows) {
                long sys_listsortschemeid = sys_listsortschemeRow.getLong("sys_listsortschemeid");
                String methodpath = sys_listsortschemeRow.getString("methodpath");
                String apiid = sys_listsortschemeRow.getString("apiid");
                // A sort scheme is kept if either its method path or its API id still exists. The
                // empty branch means keep, and only rows that match neither are queued for
                // deletion.
                if (methodpathList.contains(methodpath) || apiidList.contains(apiid)) {

                } else {
                    sqlist.add("delete from sys_listsortscheme where sys_listsortschemeid=" + sys_listsortschemeid);
                }
            }

            //sys_apiapps

            Rows sys_apiappsRows = dbConnect.runSqlQuery("select * from sys_apiapps");
            for (Row sys_apiappsRow : sys_apiappsRows) {
                long sys_apiappsid = sys_apiappsRow.getLong("sys_apiappsid");
                String apiid = sys_apiappsRow.getString("apiid");
                // API-to-app links are kept only by API id, because this table has no method path
                // to compare.
                if (apiidList.contains(apiid)) {

                } else {
                    sqlist.add("delete from sys_apiapps where sys_apiappsid=" + sys_apiappsid);
                }
            }

            //sys_apidoc
            Rows sys_apidocRows = dbConnect.runSqlQuery("select * from sys_apidoc");
            for (Row sys_apidocRow : sys_apidocRows) {
                long sys_apidocid = sys_apidocRow.getLong("sys_apidocid");
                String apiid = sys_apidocRow.getString("apiid");
                // Documentation rows follow the same rule: they are kept only if their API id
                // still exists.
                if (apiidList.contains(apiid)) {

                } else {
                    sqlist.add("delete from sys_apidoc where sys_apidocid=" + sys_apidocid);
                }
            }
            // Queued after the sort-scheme deletions, so it also removes detail rows whose parent
            // scheme was deleted by statements earlier in this list.
            sqlist.add("delete from sys_listsortschememx where not exists (select *from sys_listsortscheme where sys_listsortscheme.sys_listsortschemeid=sys_listsortschememx.sys_listsortschemeid)");
            // A YosException from any of the three queries above skips every deletion, because
            // nothing runs before this call.
            dbConnect.runSqlUpdate(sqlist);
        } catch (YosException e) {
            e.printStackTrace();
        }

    }

    /**
     * shutdownNow interrupts an InitService run that is in progress and drops all pending runs.
     */
    @Override
    public void destroy() {
        if (service != null) {
            service.shutdownNow();
        }
    }

    /**
     * Left empty on purpose, because all startup work happens in init.
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {

    }

    /**
     * Only sends the closing message; the scheduler is stopped by destroy, not here.
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        try {
            MessageMonitoringStation.send("正在关闭！");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads update.json from the classpath, which should hold a JSON array of objects, each with
     * version, date and log fields. For each version it inserts one guarded row into
     * sys_yosupdatelog, then one SQLite YOSUPDATELOG row per log entry. For example, an entry with
     * version 1.2 and two log lines adds at most one database row and exactly two SQLite rows.
     */
    public void getYosUpdateLog(){
        Scanner scanner = null;
        try {
            // Defines a three-column table for the update-log entries before any rows are written
            // to it.
            SQLiteTable sqLiteTable = SQLiteTable.getTable("YOSUPDATELOG");
            sqLiteTable.addColumn("VERSION", SQLiteTable.FieldType.VARCHAR);
            sqLiteTable.addColumn("RESOLVETIME",SQLiteTable.FieldType.DATE);
            sqLiteTable.addColumn("LOG",SQLiteTable.FieldType.VARCHAR);
            sqLiteTable.create();
            StringBuilder log = new StringBuilder();
            // Uses the class loader of sysmsg. If update.json is missing, requireNonNull throws,
            // the catch below prints the error, and nothing is loaded.
            scanner = new Scanner(Objects.requireNonNull(sysmsg.class.getClassLoader().getResourceAsStream("update.json")));
            // Rebuilds the whole file line by line, so the JSON is parsed once as a complete text.
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                log.append(line).append("\n");
            }
            JSONArray yoslog = JSONArray.parseArray(log.toString());
            for (int i = 0; i < yoslog.size(); i++) {
                JSONObject logObject = yoslog.getJSONObject(i);
                String version = logObject.getString("version");
                InsertSQL insertSQL = SQLFactory.createInsertSQL(new DBConnect(),"sys_yosupdatelog");
                insertSQL.setValue("version",version);
                insertSQL.setDateValue("updatetime");
                // The version guard means a version already recorded in an earlier startup is not
                // inserted again.
                insertSQL.setWhere("not exists(select * from sys_yosupdatelog  where version='"+version+"')");
                insertSQL.insert();

                String date = logObject.getString("date");
                JSONArray logarray = logObject.getJSONArray("log");
                for (int n=0;n<logarray.size();n++){
                    // The date is stored as the same string the JSON holds, and each entry in the
                    // log array becomes its own row.
                    SQLiteTableData sqLiteTableData = SQLiteTable.getTable("YOSUPDATELOG").makeData();
                    sqLiteTableData.set("VERSION",version);
                    sqLiteTableData.set("RESOLVETIME",date);
                    sqLiteTableData.set("LOG",logarray.getString(n));
                    sqLiteTableData.insert();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (scanner!=null){
                scanner.close();
            }
        }
    }
}
