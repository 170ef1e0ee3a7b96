/*
 * Builds a SELECT statement step by step and runs it, with optional joins, keyword search,
 * client-side table filters, grouping, ordering, paging and per-role row limits. Callers add
 * columns per table alias, joins, conditions and paging through chained setters that return the
 * same instance, then call getSQL or query; getSQL fills in default columns, rewrites join
 * conditions to qualified names, adds search, soft-delete and role-limit clauses, and hands off to
 * addPageAndSortSQLStr for ORDER BY and paging. getSQL also changes instance state (columns,
 * group-by list, sort list, conditions), so what was set before the call shapes each later call.
 * Several static maps are shared across all instances and requests: condition fields per API,
 * column metadata per API, cached row counts, role limit fragments per access token, and paged
 * queries kept for later lookup.
 */
package common.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import restcontroller.sysmanage.develop.appregistry.appregistry_table;

import utility.tools.Encryption;

/**
 * Fluent builder: every public setter returns this so calls can be chained before getSQL or query.
 */
public class QuerySQL extends BaseSQL<QuerySQL> implements Cloneable, Serializable{

    /**
     * When false and the main table has a deleted column, getSQL adds alias.deleted=0 to the where
     * clause.
     */
    private boolean withdeletedata = false;          

    /**
     * Paging applies only when both pageSize and pageNumber are greater than zero; otherwise no
     * LIMIT or row-number wrapping is added.
     */
    private int pageSize = 0;//paging size

    private int pageNumber = 0;//paging index

    /**
     * Set only by setPage and copied by clone; query(int) overwrites pageSize but not this field,
     * so it keeps the size last passed to setPage.
     */
    public int pageSize_s = 0; //paging size backup

    //table alias -> query column names
    private HashMap<String, ArrayList<String>> queryfieldnames = new HashMap<>();

    /**
     * May be cleared and replaced by clientFieldFilterAndSort when the request carries a page sort
     * or a simple sort.
     */
    private ArrayList<String> orderbylist = new ArrayList<>();//order by expression list

    /**
     * Each entry is emitted as "(formula) as column" after the plain columns; being a HashMap,
     * formulas come out in hash order, not insertion order.
     */
    private HashMap<String, String> formulafieldMap = new HashMap<>();//calculated field map column name -> formula

    private boolean distinct = false;

    /**
     * Every constructor registers an empty column list under the default alias, so addQueryFields
     * can always find it and getSQL can treat an empty list as "select all known columns".
     */
    protected QuerySQL(Controller controller, String tablename) throws YosException {
        super(controller, tablename);

        queryfieldnames.put(table_alias, new ArrayList<String>());
    }

    protected QuerySQL(Controller controller, String tablename, String... fieldnames) throws YosException {
        super(controller, tablename);
        queryfieldnames.put(table_alias, new ArrayList<String>());
        addQueryFields(fieldnames);
    }

    protected QuerySQL(DBConnect dbConnect, String tablename) throws YosException {
        super(dbConnect, tablename);
        queryfieldnames.put(table_alias, new ArrayList<String>());
    }

    protected QuerySQL(DBConnect dbConnect, String tablename, String... fieldnames) throws YosException {
        super(dbConnect, tablename);
        queryfieldnames.put(table_alias, new ArrayList<String>());
        addQueryFields(fieldnames);
    }

    /**
     * Lets a query include rows whose deleted column is non-zero; has no effect on tables without
     * that column.
     */
    public QuerySQL withDeleteData(boolean withdeletedata) {
        this.withdeletedata = withdeletedata;
        return this;
    }

    /**
     * Moves the already collected column list from the old alias key to the new one; joins and
     * where text already written with the old alias are left as they are.
     */
    public QuerySQL setTableAlias(String table_alias) {
        ArrayList<String> list = queryfieldnames.get(this.table_alias);
        queryfieldnames.remove(this.table_alias);
        queryfieldnames.put(table_alias, list);
        this.table_alias = table_alias;
        return this;
    }

    public QuerySQL setDistinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    /**
     * Default is true; the role limit is only applied when a controller is present and its access
     * token is non-empty.
     */
    public QuerySQL setRoleDataLimit(boolean withroledatalimit) {
        this.withroledatalimit = withroledatalimit;
        return this;
    }

    /**
     * Cleared after the data-auth join is added, so repeated setDataAuth(true) calls join
     * sys_dataauth_view only once per instance.
     */
    boolean dataAuthFlag = true;

    /**
     * Inner joins sys_dataauth_view on owner table name, owner id equal to the main unique column,
     * and the controller's user id; the siteid match is added only when the main table has a
     * siteid column. Requires column names for tablename to be loaded.
     */
    public QuerySQL setDataAuth(boolean withdataauth) throws YosException {
        if (withdataauth && controller != null && dataAuthFlag) {
            if (tableColumnNames.get(tablename).contains("siteid")) {
                addJoinTable(BaseClass.JOINTYPE.inner, "sys_dataauth_view", "sys_dataauth_view", "sys_dataauth_view.siteid= " + table_alias + ".siteid and sys_dataauth_view.ownertable='" + tablename + "' and sys_dataauth_view.ownerid=" + table_alias + "." + uniquecolumnname + " and sys_dataauth_view.userid=" + controller.userid);
            } else {
                addJoinTable(BaseClass.JOINTYPE.inner, "sys_dataauth_view", "sys_dataauth_view", "sys_dataauth_view.ownertable='" + tablename + "' and sys_dataauth_view.ownerid=" + table_alias + "." + uniquecolumnname + " and sys_dataauth_view.userid=" + controller.userid);
            }
            dataAuthFlag = false;
        }
        return this;
    }


    /**
     * add query column names
     *
     * @param fieldnames
     * @return
     */
    public QuerySQL addQueryFields(String... fieldnames) {
        // Splits comma lists recursively, puts "t.f" under alias t and bare names under the
        // current alias, trimming each piece and skipping duplicates. Example: "a.id, name"
        // becomes "a.id" under a and "name" under table_alias.
        for (String fieldname : fieldnames) {
            fieldname = fieldname.trim();
            if (!fieldname.equals("")) {
                if (fieldname.contains(",")) {
                    addQueryFields(fieldname.split(","));
                } else if (fieldname.contains(".")) {

                    // Only the first two dot-separated parts are used: the prefix becomes the
                    // alias key and the second part the column.
                    String[] c = fieldname.split("\\.");
                    String t = c[0];
                    String f = c[1];

                    if (!queryfieldnames.containsKey(t)) {
                        queryfieldnames.put(t, new ArrayList<String>());
                    }
                    if (!queryfieldnames.get(t).contains(f)) {
                        queryfieldnames.get(t).add(f);
                    }
                } else if (!queryfieldnames.get(table_alias).contains(fieldname)) {
                    queryfieldnames.get(table_alias).add(fieldname);
                }
            }
        }
        return this;
    }

    /**
     * Converts the list to an array and uses the varargs overload, so the same splitting and
     * de-duplication rules apply.
     */
    public QuerySQL addQueryFields(ArrayList<String> fieldnames) {
        return addQueryFields(fieldnames.toArray(new String[]{}));
    }

    /**
     * add query calculated fields
     *
     * @param column_name
     * @param formula
     */
    public QuerySQL addQueryFields(String column_name, String formula) {
        // Stores a computed column; the same column_name given twice keeps only the last formula.
        formulafieldMap.put(column_name, formula);
        return this;
    }

    /**
     * join table list
     */
    private ArrayList<String> joinlist = new ArrayList<>();

    /**
     * alias corresponding to join table join type
     */
    private HashMap<String, BaseClass.JOINTYPE> linkjointypeMap = new HashMap<>();

    /**
     * alias corresponding to join table name
     */
    private HashMap<String, String> linktablenameMap = new HashMap<>();

    /**
     * alias corresponding to join table contact condition
     */
    private HashMap<String, String> linkconditionMap = new HashMap<>();

    /**
     * add joins
     *
     * @param jointype   join type
     * @param tablename
     * @param condition
     * @param fieldnames
     */
    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, String tablename, String linkname, String condition, String... fieldnames) throws YosException {
        // joinlist keeps the order joins are added, which is the order they appear in the FROM
        // clause; the maps are keyed by linkname, which is also the SQL alias.
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        // The condition is space-padded by conditionHander so getSQL can find column names as "
        // name " tokens.
        linkconditionMap.put(linkname, conditionHander(condition));
        // Bare field names are prefixed with the link alias; this writes into the caller's varargs
        // array.
        for (int i = 0; i < fieldnames.length; i++) {
            if (!fieldnames[i].contains(".")) {
                fieldnames[i] = linkname + "." + fieldnames[i];
            }
        }

        addQueryFields(fieldnames);
        // For a "db.table" name, the default source is detected by comparing the db part with the
        // default database name, and the archive source through a DBConnect for that db.
        boolean isdefaultDataSource = dbConnect.isdefaultDataSource();
        boolean isArchiveDataSource = dbConnect.isArchiveDataSource();
        String newtablename = tablename;
        if (tablename.contains(".")) {
            newtablename = tablename.split("\\.")[1];
            isdefaultDataSource = new DBConnect().getDBName().equalsIgnoreCase(tablename.split("\\.")[0]);
            isArchiveDataSource = new DBConnect(tablename.split("\\.")[0]).isArchiveDataSource();
        }
        // Column names are loaded only for default or archive sources; others get an empty list so
        // getSQL's lookup by link table name still finds an entry. The list is stored under the
        // full name, which is the key getSQL reads through linktablenameMap.
        if (isdefaultDataSource || isArchiveDataSource) {
            if (!tableColumnNames.containsKey(newtablename)) {
                tableColumnNames.put(tablename, new BaseClass().getTableColumnNames(newtablename));
            }
        } else {
            tableColumnNames.put(tablename, new ArrayList<>());
        }
        return this;
    }

    /**
     * add joins
     *
     * @param jointype   join type
     * @param querySQL
     * @param condition
     * @param fieldnames
     */
    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, QuerySQL querySQL, String linkname, String condition, String... fieldnames) throws YosException {
        // Marks the passed subquery as having no ORDER BY or paging (this changes that object) and
        // wraps its SQL in parentheses; the bracketed text serves as both join target and
        // tableColumnNames key.
        String tablename = "(" + querySQL.setWithOutOrderBy().getSQL() + ")";

        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));
        for (int i = 0; i < fieldnames.length; i++) {
            if (!fieldnames[i].contains(".")) {
                fieldnames[i] = linkname + "." + fieldnames[i];
            }
        }
        addQueryFields(fieldnames);
        try {
            // Column names are found by running a clone of the subquery restricted by 1=2, which
            // returns only the field list; on any error the list is left empty and the error is
            // printed.
            if (!tableColumnNames.containsKey(tablename)) {
                tableColumnNames.put(tablename, querySQL.clone().setWhere(" 1=2 ").query().getFieldList());
            }
        } catch (Exception e) {
            e.printStackTrace();
            tableColumnNames.put(tablename, new ArrayList<>());
        }
        return this;
    }

    /**
     * add joins
     *
     * @param jointype   join type
     * @param sqlFactory
     * @param condition
     * @param fieldnames
     */
    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, SQLFactory sqlFactory, String linkname, String condition, String... fieldnames) throws YosException {
        // For an SQLFactory join the column list is always empty, so bare names in its condition
        // are never qualified with linkname in getSQL.
        String tablename = "(" + sqlFactory.getSQL() + ")";

        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));
        for (int i = 0; i < fieldnames.length; i++) {
            if (!fieldnames[i].contains(".")) {
                fieldnames[i] = linkname + "." + fieldnames[i];
            }
        }
        addQueryFields(fieldnames);
        try {
            if (!tableColumnNames.containsKey(tablename)) {
                tableColumnNames.put(tablename, new ArrayList<>());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Keyword search conditions; getSQL ORs them together inside one parenthesized group.
     */
    protected ArrayList<String> conditionwherelist = new ArrayList<>();

    /**
     * An empty value adds nothing; backslashes and single quotes are doubled before embedding.
     * Example: value "O'Neil", key "name", vague gives "t.name like '%O''Neil%'"; a key with a dot
     * is used as given, a bare key gets the current alias. Identical conditions are added once.
     */
    public QuerySQL setCondition(String value, boolean isvague, String... keys) {
        if (!value.equals("")) {
            value = value.replace("\\", "\\\\").replace("'", "''");
            for (String key : keys) {
                String condition = "";
                if (key.contains(".")) {
                    if (isvague)
                        condition = key + " like '%" + value + "%'";
                    else
                        condition = key + " = '" + value + "'";
                } else {
                    if (isvague)
                        condition = table_alias + "." + key + " like '%" + value + "%'";
                    else
                        condition = table_alias + "." + key + " = '" + value + "'";
                }
                if (!conditionwherelist.contains(condition))
                    conditionwherelist.add(condition);
            }
        }
        return this;
    }

    /**
     * Reads where.condition from the request content; a missing value becomes "" and so adds
     * nothing.
     */
    public QuerySQL setCondition(boolean isvague, String... keys) throws YosException {
        if (controller != null && controller.content.containsKey("where")) {
            JSONObject whereObject = controller.content.getJSONObject("where");
            setCondition(Objects.toString(whereObject.getString("condition"), ""), isvague, keys);
        }
        return this;
    }

    /**
     * Uses vague (like) matching by default.
     */
    public QuerySQL setCondition(String... keys) throws YosException {
        setCondition(true, keys);
        return this;
    }

    /**
     * Makes setDefaultCondition run once per instance even if getSQL is called again; clone does
     * not copy it, but setCondition skips conditions already present.
     */
    private boolean isDefaultConditionFieldadd = false;
    /**
     * Static cache keyed by API id, then version, holding the configured search fields as a JSON
     * array.
     */
    public static ConcurrentHashMap<Long, HashMap<Integer, JSONArray>> defaultconditionfieldsMap = new ConcurrentHashMap<>();

    private void setDefaultCondition() {
        if (!isDefaultConditionFieldadd) {
            try {
                // Any exception is printed and swallowed, and the flag below is still set, so a
                // failed lookup is not retried on this instance.
                if (controller != null && controller.content.containsKey("where") && controller.content.getJSONObject("where").containsKey("condition")) {
                    String condition = controller.content.getJSONObject("where").getString("condition");
                    if (!condition.equals("")) {
                        JSONArray conditionfieldsArray;
                        long apiid = controller.requestAPI.getId();
                        int version = controller.requestAPI.getVersion();

                        if (defaultconditionfieldsMap.containsKey(apiid) && defaultconditionfieldsMap.get(apiid).containsKey(version)) {
                            conditionfieldsArray = defaultconditionfieldsMap.get(apiid).get(version);
                        } else {
                            // Loads the configured conditionfields for this API id and version;
                            // when none exist an empty array is cached, so that API version is not
                            // queried again.
                            Rows sys_apiRows = dbConnect.runSqlQuery("select conditionfields from sys_api where ifnull(conditionfields,'')!='' and apiid='" + controller.requestAPI.getId() + "' and apiversion='" + controller.requestAPI.getVersion() + "'");
                            conditionfieldsArray = new JSONArray();
                            if (sys_apiRows.isNotEmpty()) {
                                conditionfieldsArray = sys_apiRows.get(0).getJSONArray("conditionfields");
                            }
                            // A fresh inner map replaces any existing one for the id, so only the
                            // last loaded version per API id stays cached; switching versions
                            // reloads from the database.
                            HashMap<Integer, JSONArray> map = new HashMap<>();
                            map.put(version, conditionfieldsArray);
                            defaultconditionfieldsMap.put(apiid, map);
                        }

                        // Each configured entry supplies a fieldname and an isvague flag, and the
                        // request's search text is applied to it through setCondition.
                        for (int i = 0; i < conditionfieldsArray.size(); i++) {
                            JSONObject conditionfieldObject = conditionfieldsArray.getJSONObject(i);
                            setCondition(condition, conditionfieldObject.getBooleanValue("isvague"), Objects.toString(conditionfieldObject.getString("fieldname"), ""));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isDefaultConditionFieldadd = true;
        }
    }

    private ArrayList<String> groupbyList = new ArrayList<>();

    /**
     * Set by addGroupBy; it stops getSQL from adding default and data-version columns and switches
     * the default sort to "1".
     */
    private boolean isgroupby = false;

    /**
     * Calling it with no arguments still turns grouping on; getSQL then groups by every selected
     * plain column.
     */
    public QuerySQL addGroupBy(String... groupformulas) {
        isgroupby = true;
        groupbyList.addAll(Arrays.asList(groupformulas));
        return this;
    }

    /**
     * Appends to any existing sort expressions rather than replacing them.
     */
    public QuerySQL setOrderBy(String... orderbys) {
        orderbylist.addAll(Arrays.asList(orderbys));
        return this;
    }

    /**
     * pageNumber counts from 1; page 1 with size 20 covers rows 1 to 20.
     */
    public QuerySQL setPage(int pageSize, int pageNumber) {
        this.pageSize = pageSize;
        this.pageSize_s = pageSize;
        this.pageNumber = pageNumber;
        return this;
    }

    /**
     * Count query built by getSQL only when there is no group by; left empty, it makes the MySQL
     * paging path use SQL_CALC_FOUND_ROWS instead.
     */
    private String rowcountsql = "";

    public String getSQL() throws YosException {
        rowcountsql = "";
        String fields_str = "";
        StringBuilder jointable_str = new StringBuilder();
        StringBuilder where_str = new StringBuilder(" where (1=1) ");
        // With no columns chosen for the main alias and no grouping, every known column of the
        // main table is selected.
        if (!isgroupby && queryfieldnames.containsKey(table_alias) && queryfieldnames.get(table_alias).isEmpty()) {

            addQueryFields(tableColumnNames.get(tablename));
        }
        // The table's data version column, named by getdataversioncolumnname, is always selected
        // when present, unless grouping is on.
        if (!isgroupby && tableColumnNames.get(tablename).contains(getdataversioncolumnname(tablename))) {
            addQueryFields(getdataversioncolumnname(tablename));
        }
        // Columns are emitted as alias.column in HashMap key order, so the column order across
        // aliases is not fixed.
        for (String tablekey : queryfieldnames.keySet()) {
            for (String fieldname : queryfieldnames.get(tablekey)) {
                fields_str = fields_str.equals("") ? tablekey + "." + fieldname : fields_str + "," + tablekey + "." + fieldname;
            }
        }
        // For each join, ":col" for main-table columns becomes alias.col and " col " tokens for
        // link-table columns become link.col. Example: " id = :orderid " with main column orderid
        // and link column id becomes " link.id = t.orderid ".
        for (String linkname : joinlist) {
            String linktablename = linktablenameMap.get(linkname);
            String linkcondition = parameterDo(linkconditionMap.getOrDefault(linkname, ""));
            BaseClass.JOINTYPE jointype = linkjointypeMap.get(linkname);
            for (String tablefield : tableColumnNames.get(tablename)) {
                linkcondition = linkcondition.replaceAll(":" + tablefield, table_alias + "." + tablefield);
            }
            for (String linktablefield : tableColumnNames.get(linktablename)) {
                if (linkcondition.contains(" " + linktablefield + " ")) {
                    linkcondition = linkcondition.replaceAll(" " + linktablefield + " ", " " + linkname + "." + linktablefield + " ");
                }
            }
            // Appends text such as " inner join tbl as link on cond", using the jointype's
            // toString.
            jointable_str.append(" ").append(jointype.toString()).append(" join ").append(linktablename).append(" as ").append(linkname).append(" on ").append(linkcondition);
        }

        for (String column_name : formulafieldMap.keySet()) {
            fields_str = fields_str.equals("") ? "(" + formulafieldMap.get(column_name) + ") as " + column_name : fields_str + ",(" + formulafieldMap.get(column_name) + ") as " + column_name;
        }
        // When nothing was selected at all, the query selects "*".
        fields_str = fields_str.equals("") ? "*" : fields_str;
        StringBuilder groupby_str = new StringBuilder();
        if (isgroupby) {
            // With no explicit group expressions, every selected plain column is added to
            // groupbyList; the list is stored, so later calls reuse it.
            if (groupbyList.isEmpty()) {
                for (String tkey : queryfieldnames.keySet()) {
                    for (String f : queryfieldnames.get(tkey)) {
                        groupbyList.add(tkey + "." + f);
                    }
                }
            }
            for (String groupby : groupbyList) {
                (groupby_str.toString().equals("") ? groupby_str.append(" group by ") : groupby_str.append(", ")).append(groupby);
            }
        }
        // Runs before the where clause and paging are built, since it may add conditions through
        // setWhere and replace orderbylist.
        clientFieldFilterAndSort(fields_str, jointable_str.toString(), groupby_str.toString());

        for (String where : wherelist) {
            where_str.append(" and ").append("(").append(parameterDo(where)).append(")");
        }

        setDefaultCondition();

        // Two search keys give " and (t.a like '%x%' or t.b like '%x%' ) ".
        if (!conditionwherelist.isEmpty()) {
            where_str.append(" and (");
            boolean isfirst = true;
            for (String conditionwhere : conditionwherelist) {
                if (!isfirst)
                    where_str.append(" or ");
                where_str.append(conditionwhere);
                isfirst = false;
            }
            where_str.append(" ) ");
        }
        if (tableColumnNames.get(tablename).contains("deleted") && !withdeletedata) {

            where_str.append(" and " + table_alias + ".deleted=0 ");
        }

        String sql_str = "";
        // With a role limit, the FROM target is whatever addRoleDataLimit returns, either the
        // plain table or a filtered subquery.
        if (withroledatalimit && controller != null && !controller.getAccesstoken().equals("")) {
            sql_str = "select " + fields_str + " from " + addRoleDataLimit() + jointable_str + where_str + groupby_str;
            if (groupby_str.toString().equals("")) {
                // pagecount is ceiling(count / (pageSize*1.0)); 45 rows with pageSize 20 gives 3.
                // With distinct, the selected columns are counted distinctly instead of count(0).
                rowcountsql = "select count(" + (distinct ? " distinct " + fields_str : "0") + ") as rowscount, CEILING(count(" + (distinct ? " distinct " + fields_str : "0") + ")/(" + pageSize + "*1.0)) pagecount from " + addRoleDataLimit() + jointable_str + where_str;
            }
        } else {
            sql_str = "select " + fields_str + " from " + tablename + " as " + table_alias + jointable_str + where_str + groupby_str;
            if (groupby_str.toString().equals("")) {
                rowcountsql = "select count(" + (distinct ? " distinct " + fields_str : "0") + ") as rowscount, CEILING(count(" + (distinct ? " distinct " + fields_str : "0") + ")/(" + pageSize + "*1.0)) pagecount from " + tablename + " as " + table_alias + jointable_str + where_str + groupby_str;
            }
        }
        return addPageAndSortSQLStr(sql_str);
    }


    /**
     * Static cache of column metadata keyed "apiid-version", built once from a 1=2 query with the
     * current columns and joins and reused by later requests to that API.
     */
    private static ConcurrentHashMap<String, HashMap<String, FieldMeta>> FieldsMetaMap = new ConcurrentHashMap<>();

    /**
     * Acts only on paged queries with a controller. A non-empty page sort replaces the sort list;
     * column filters and simple sorts need a tableid above zero and columns present in the cached
     * metadata.
     */
    private void clientFieldFilterAndSort(String fields_str, String jointable_str, String groupby_str) throws YosException {
        if (pageNumber > 0 && pageSize > 0 && controller != null) {
            if (controller.pageSorting != null && !controller.pageSorting.equals("") && !controller.pageSorting.equals("''")) {
                orderbylist.clear();
                orderbylist.add(controller.pageSorting);
            }
            long tableid = controller.content.getLongValue("tableid");
            if (tableid > 0) {
                String FieldsMetaMapKey = controller.requestAPI.getId() + "-" + controller.requestAPI.getVersion();
                if (!FieldsMetaMap.containsKey(FieldsMetaMapKey)) {
                    FieldsMetaMap.put(FieldsMetaMapKey, controller.dbConnect.runSqlQuery("select " + fields_str + " from " + tablename + " as " + table_alias + jointable_str + " where 1=2 " + groupby_str).getFieldMetaMap());
                }
                if (controller.content.containsKey("where") && controller.content.getJSONObject("where").containsKey("tablefilter")) {
                    JSONObject tablefilter = controller.content.getJSONObject("where").getJSONObject("tablefilter");
                    for (String columnname : tablefilter.keySet()) {
                        // Filter text has backslashes and quotes doubled; empty text is skipped.
                        String filtervalue = Objects.toString(tablefilter.getString(columnname), "").replace("\\", "\\\\").replace("'", "''");
                        if (!filtervalue.equals("") && FieldsMetaMap.get(FieldsMetaMapKey).containsKey(columnname)) {
                            int filter = appregistry_table.getTableColFilter(controller, tableid, columnname);
                            // getTableColFilter decides the mode: 1 for exact match, 2 for
                            // comparison or like; 0 or less skips the column.
                            if (filter > 0) {
                                String table_alias = FieldsMetaMap.get(FieldsMetaMapKey).get(columnname).getTable_alias();
                                Class fieldclazztype = FieldsMetaMap.get(FieldsMetaMapKey).get(columnname).getFieldtype();
                                // Numeric columns: mode 1 matches the mapped value; mode 2 reads a
                                // leading operator. ">=" and "<=" are tested before ">" and "<",
                                // so ">=5" yields col>='5' rather than col>'=5'.
                                if (fieldclazztype == Integer.class || fieldclazztype == Long.class || fieldclazztype == Float.class || fieldclazztype == Double.class) {
                                    if (filter == 1) {
                                        setWhere(table_alias + "." + columnname + "='" + appregistry_table.getTableColMapping(controller, tableid, columnname, filtervalue.replaceFirst("=", "")) + "'");
                                    } else if (filter == 2) {
                                        if (filtervalue.startsWith(">=")) {
                                            setWhere(table_alias + "." + columnname + ">='" + filtervalue.replaceFirst(">=", "") + "'");
                                        } else if (filtervalue.startsWith("<=")) {
                                            setWhere(table_alias + "." + columnname + "<='" + filtervalue.replaceFirst("<=", "") + "'");
                                        } else if (filtervalue.startsWith(">")) {
                                            setWhere(table_alias + "." + columnname + ">'" + filtervalue.replaceFirst(">", "") + "'");
                                        } else if (filtervalue.startsWith("<")) {
                                            setWhere(table_alias + "." + columnname + "<'" + filtervalue.replaceFirst("<", "") + "'");
                                        } else {
                                            setWhere(table_alias + "." + columnname + "='" + filtervalue.replaceFirst("=", "") + "'");
                                        }
                                    }
                                } else if (fieldclazztype == Date.class) {
                                    if (filter == 1) {
                                        setWhere(table_alias + "." + columnname + "='" + filtervalue.replaceFirst("=", "") + "'");
                                    } else if (filter == 2) {
                                        if (filtervalue.startsWith(">=")) {
                                            setWhere(table_alias + "." + columnname + ">='" + filtervalue.replaceFirst(">=", "") + "'");
                                        } else if (filtervalue.startsWith("<=")) {
                                            setWhere(table_alias + "." + columnname + "<='" + filtervalue.replaceFirst("<=", "") + "'");
                                        } else if (filtervalue.startsWith(">")) {
                                            setWhere(table_alias + "." + columnname + ">'" + filtervalue.replaceFirst(">", "") + "'");
                                        } else if (filtervalue.startsWith("<")) {
                                            setWhere(table_alias + "." + columnname + "<'" + filtervalue.replaceFirst("<", "") + "'");
                                        } else if (filtervalue.equalsIgnoreCase("td")) {
                                            setWhere("convert(" + table_alias + "." + columnname + ",date)=convert(now(),date)");
                                        } else if (filtervalue.equalsIgnoreCase("tw")) {
                                            setWhere(table_alias + "." + columnname + ">='" + getWeekFirstDay() + "' and " + table_alias + "." + columnname + "<='" + getWeekLastDay() + "'");
                                        } else if (filtervalue.equalsIgnoreCase("tm")) {
                                            setWhere(table_alias + "." + columnname + ">='" + getMonthFirstDay() + "' and " + table_alias + "." + columnname + "<='" + getMonthLastDay() + "'");
                                        } else if (filtervalue.equalsIgnoreCase("ty")) {
                                            setWhere("convert(" + table_alias + "." + columnname + ",year)=convert(now(),year)");
                                        } else {
                                            setWhere(table_alias + "." + columnname + "='" + filtervalue.replaceFirst("=", "") + "'");
                                        }
                                    }
                                } else {
                                    // Other column types: mode 1 is an exact match on the mapped
                                    // value, mode 2 a like '%text%' match.
                                    if (filter == 1) {
                                        setWhere(table_alias + "." + columnname + "='" + appregistry_table.getTableColMapping(controller, tableid, columnname, filtervalue.replaceFirst("=", "")) + "'");
                                    } else if (filter == 2) {
                                        setWhere(table_alias + "." + columnname + " like '%" + filtervalue + "%'");
                                    }
                                }
                            }
                        }
                    }
                }
                // Each sortable known field clears the list first, so only the last qualifying key
                // in iteration order remains; true sorts ascending, false descending.
                if (controller.content.containsKey("simplesort")) {
                    JSONObject simplesortObject = controller.content.getJSONObject("simplesort");
                    for (String fieldname : simplesortObject.keySet()) {
                        if (FieldsMetaMap.get(FieldsMetaMapKey).containsKey(fieldname) && appregistry_table.getTableColSortable(controller, tableid, fieldname)) {
                            orderbylist.clear();

                            String table_alias = FieldsMetaMap.get(FieldsMetaMapKey).get(fieldname).getTable_alias();
                            orderbylist.add(table_alias + "." + fieldname + (simplesortObject.getBooleanValue(fieldname) ? " asc" : " desc"));
                        }
                    }
                }
            }
        }
    }


    /**
     * Role limit fragments for the user are cached per access token; those for this table are ORed
     * after "1=2". Example: fragments "a>1" and "b=2" give "(select * from t where 1=2 or (a>1) or
     * (b=2)) as alias". With no fragments, the plain table is returned.
     */
    private String addRoleDataLimit() throws YosException {
        String where_str = "1=2";

        RowsMap rowsMap = tokendatalimitRowsMap.get(controller.getAccesstoken());
        if (rowsMap == null) {
            rowsMap = controller.dbConnect.runSqlQuery("select distinct t2.sqlstr,t2.table_name from sys_userrole t1 inner join sys_role_datalimit t2 on t1.roleid=t2.roleid where t1.siteid='" + controller.siteid + "' and t1.userid='" + controller.userid + "'").toRowsMap("table_name");
            tokendatalimitRowsMap.put(controller.getAccesstoken(), rowsMap);
        }
        Rows limitSqlRows = rowsMap.get(this.tablename);
        for (Row limitSqlRow : limitSqlRows) {
            String sqlstr = limitSqlRow.getString("sqlstr").trim();
            if (!sqlstr.equals("")) {
                // System parameters in the fragment are filled in by the controller before it is
                // ORed in.
                sqlstr = controller.SQLSystemParamHandle(sqlstr);
                where_str += " or (" + sqlstr + ")";
            }
        }

        if (where_str.equals("1=2")) {
            if (tablename.equals(table_alias))
                return tablename;
            else
                return tablename + " as " + table_alias;
        } else {
            return "(select * from " + tablename + " where " + where_str + ") as " + table_alias;
        }
    }

    /**
     * Row-count cache keyed by access token plus count SQL; it is cleared on first use after the
     * hour of day changes.
     */
    private static ConcurrentHashMap<String, Row> queryCountMap = new ConcurrentHashMap<>();
    private static int queryCountHour = 0;

    /**
     * Adds ORDER BY and paging unless withoutorderby is set. With no sort given, it orders by "1"
     * when grouped or distinct, and otherwise by the main unique column.
     */
    private String addPageAndSortSQLStr(String sql_str) throws YosException {
        if (!withoutorderby) {
            String orderby_str = "";
            for (String orderby : orderbylist) {
                orderby_str = orderby_str.equals("") ? orderby : orderby_str + "," + orderby;
            }
            orderby_str = orderby_str.equals("") ? (isgroupby || distinct ? "1" : table_alias + "." + uniquecolumnname) : orderby_str;

            if (pageNumber > 0 && pageSize > 0) {
                // MySQL with a count query: the count is reused from cache or run, and cached only
                // above 10000 rows with a controller. total, pageTotal, pageNumber and pageSize
                // columns go after the first select. Page 3 of size 20 gives "limit 40,20".
                if (dbConnect.getDBProduct().equals("MySQL")) {
                    if (!rowcountsql.equals("")) {
                        if (queryCountHour != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                            queryCountHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            queryCountMap.clear();
                        }
                        String queryCountKey = (controller != null ? controller.getAccesstoken() : "") + rowcountsql;
                        Row countrow = controller != null ? queryCountMap.get(queryCountKey) : null;
                        if (countrow == null) {
                            countrow = dbConnect.runSqlQuery(0, rowcountsql);
                        }
                        long rowscount = countrow.getLong("rowscount");
                        long pagecount = countrow.getBigDecimal("pagecount").longValue();
                        if (rowscount > 10000 && controller != null && !queryCountMap.containsKey(queryCountKey)) {
                            queryCountMap.put(queryCountKey, countrow);
                        }
                        sql_str = sql_str.replaceFirst("(?i)select", "select " + (distinct ? "distinct" : "") + " " + rowscount + " as total, " + pagecount + " as pageTotal, " + pageNumber + " as pageNumber, " + pageSize + " as pageSize,");
                        sql_str = sql_str + " order by " + orderby_str + " limit " + (pageNumber - 1) * pageSize + "," + pageSize;
                    } else {
                        // Grouped queries have no count query, so SQL_CALC_FOUND_ROWS is added
                        // with pageNumber and pageSize columns instead.
                        sql_str = sql_str.replaceFirst("(?i)select", "select " + (distinct ? "distinct" : "") + " SQL_CALC_FOUND_ROWS " + pageNumber + " as pageNumber, " + pageSize + " as pageSize,");
                        sql_str = sql_str + " order by " + orderby_str + " limit " + (pageNumber - 1) * pageSize + "," + pageSize;
                    }
                    return sql_str;
                } else {
                    // Other databases: rows are numbered with ROW_NUMBER in a CTE, joined to one
                    // total/pageTotal row, and limited to (page-1)*size < rowindex <= page*size;
                    // page 2 of size 10 keeps rows 11 to 20. A distinct query is wrapped first so
                    // numbering applies to distinct rows.
                    if (distinct) {
                        sql_str = "select * from (" + sql_str.replaceFirst("(?i)select", "select distinct") + ") as " + table_alias;
                    }
                    sql_str = sql_str.replaceFirst("(?i)select", "with p2dbconnectstring as (select ROW_NUMBER()over(order by " + orderby_str + " )rowindex,");
                    sql_str = sql_str + " )select * from p2dbconnectstring t1 inner join (select count(0)total,CEILING(count(0)/(" + pageSize + "*1.0)) pageTotal from p2dbconnectstring) t2 on 1=1 where rowindex>(" + pageNumber + "-1)*" + pageSize + " and rowindex<=" + pageNumber + "*" + pageSize;
                    return sql_str;
                }
            } else if (!isgroupby && !distinct) {
                sql_str = sql_str + " order by " + orderby_str;
            }
        }
        // DISTINCT is added here for the unpaged paths; the paged paths have already returned with
        // it in place.
        if (distinct) {
            sql_str = sql_str.replaceFirst("(?i)select", "select distinct");
        }
        return sql_str;
    }

    private boolean withroledatalimit = true;

    /**
     * Static day of month used to clear QuerySQLMap once a day.
     */
    private static int day = 0;

    /**
     * For paged queries with a controller, this instance is stored in QuerySQLMap under an MD5 of
     * a random UUID plus the current time, and that id is attached to the rows. The assignment
     * inside the comparison both updates day and clears the map when the day changes.
     */
    public Rows query() throws YosException {
        Rows rows = dbConnect.runSqlQuery(getSQL());
        if (controller != null && pageSize > 0 && pageNumber > 0) {
            if (day != (day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) {
                QuerySQL.QuerySQLMap.clear();
            }
            String uuid = UUID.randomUUID().toString();
            String listqueryid = Encryption.Encode_MD5(uuid + "-" + Calendar.getInstance().getTimeInMillis());
            QuerySQLMap.put(listqueryid, this);
            rows.listqueryid = listqueryid;
        }

        temporaryTableClean();
        return rows;
    }

    /**
     * Fetches the single row at rowindex by setting page size 1 and page number rowindex; these
     * values stay on the instance afterwards. Without a controller it returns an empty Rows.
     */
    public Rows query(int rowindex) throws YosException {
        Rows rows = new Rows();
        if (controller != null) {
            pageSize = 1;
            pageNumber = rowindex;
            rows = query();


            if (rows.isNotEmpty()) {
                // The row's position is added to it so the caller can tell which row it got.
                rows.get(0).put("rowindex", rowindex);
            }
        }

        temporaryTableClean();
        return rows;
    }


    /**
     * Public static registry of paged queries by listqueryid, filled by query and cleared daily.
     */
    public static ConcurrentHashMap<String, QuerySQL> QuerySQLMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, RowsMap> tokendatalimitRowsMap = new ConcurrentHashMap<>();

    /**
     * Removes the cached role limits for the token, so the next role-limited query reloads them
     * from the database.
     */
    public static void cleanDataLimitRowsMapPool(String accesstoken) throws YosException {
        tokendatalimitRowsMap.remove(accesstoken);
    }

    private String conditionHander(String condition) {
        // Pads - + = > < ( ) with spaces unless preceded by "." or ":" or followed by ".", then
        // rejoins split compound operators. Example: "x>=1" becomes "x > = 1", then "x >= 1",
        // returned as " x >= 1 ".
        condition = condition.replaceAll("(?<![.:])\\s*([-+=><()])\\s*(?![.])", " $1 ").replace("  ", " ");
        condition = condition.replace("! =", " !=");
        condition = condition.replace("> =", ">=");
        condition = condition.replace("< =", "<=");
        condition = condition.replace("< >", "<>");
        return " " + condition + " ";
    }

    private boolean withoutorderby = false;

    /**
     * Skips ORDER BY and paging in addPageAndSortSQLStr; DISTINCT is still applied.
     */
    protected QuerySQL setWithOutOrderBy() {
        withoutorderby = true;
        return this;
    }

    /**
     * Builds a new instance through the constructor and copies settings and collections one level
     * deep; dataAuthFlag, isDefaultConditionFieldadd, rowcountsql and temporaryTable are not
     * copied and start fresh. Returns null if the constructor throws.
     */
    @Override
    public QuerySQL clone() {
        try {
            QuerySQL clone_QuerySQL;
            if (controller != null) {

                clone_QuerySQL = new QuerySQL(controller, String.valueOf(tablename));
            } else {
                clone_QuerySQL = new QuerySQL(dbConnect, String.valueOf(tablename));
            }
            clone_QuerySQL.table_alias = String.valueOf(table_alias);
            clone_QuerySQL.withdeletedata = withdeletedata;
            clone_QuerySQL.pageSize = pageSize;
            clone_QuerySQL.pageSize_s = pageSize_s;
            clone_QuerySQL.pageNumber = pageNumber;
            clone_QuerySQL.isgroupby = isgroupby;
            clone_QuerySQL.withroledatalimit = withroledatalimit;
            clone_QuerySQL.distinct = distinct;

            clone_QuerySQL.withoutorderby = withoutorderby;

            clone_QuerySQL.queryfieldnames = new HashMap<>();
            for (String t : queryfieldnames.keySet()) {
                clone_QuerySQL.queryfieldnames.put(t, new ArrayList<>(queryfieldnames.get(t)));
            }
            clone_QuerySQL.formulafieldMap = new HashMap<>(formulafieldMap);
            clone_QuerySQL.parametermap = new HashMap<>(parametermap);
            clone_QuerySQL.parametermap_array = new HashMap<>(parametermap_array);

            // The map is new, but the column lists inside it are the same objects as in the
            // source.
            clone_QuerySQL.tableColumnNames = new ConcurrentHashMap<>(tableColumnNames);
            clone_QuerySQL.wherelist = new ArrayList<>(wherelist);
            clone_QuerySQL.orderbylist = new ArrayList<>(orderbylist);
            clone_QuerySQL.joinlist = new ArrayList<>(joinlist);
            clone_QuerySQL.linkjointypeMap = new HashMap<>(linkjointypeMap);
            clone_QuerySQL.linktablenameMap = new HashMap<>(linktablenameMap);
            clone_QuerySQL.linkconditionMap = new HashMap<>(linkconditionMap);
            clone_QuerySQL.conditionwherelist = new ArrayList<>(conditionwherelist);

            clone_QuerySQL.groupbyList = new ArrayList<>(groupbyList);
            return clone_QuerySQL;

        } catch (YosException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For each temporary table, a new thread waits two seconds, then deletes its rows and drops
     * it; errors are printed.
     */
    private void temporaryTableClean() {
        for (String t : temporaryTable) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(2000);

                        dbConnect.runSqlUpdate("delete from " + t + ";");
                        dbConnect.runSqlUpdate("DROP TABLE " + t + ";");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
    }

    private ArrayList<String> temporaryTable = new ArrayList<>();

    @Override
    public QuerySQL setWhere(String key, Object[] value) {
        if (value.length <= 4000) {
            return super.setWhere(key, value);
        } else {
            String temporaryTableName = key.replace(".", "") + Calendar.getInstance().getTimeInMillis();
            temporaryTable.add(temporaryTableName);
            try {
                // Construct creation statement and insertion statement strings
                ArrayList<String> sqlist = new ArrayList<>();

                // Check the type of value to determine the data type of the value column
                if (value[0] instanceof Short || value[0] instanceof Integer || value[0] instanceof Long) {
                    sqlist.add("create table " + temporaryTableName + "(value BIGINT) ENGINE=MEMORY;");
                } else {
                    sqlist.add("create table " + temporaryTableName + "(value varchar(200)) ENGINE=MEMORY;");
                }
                StringBuilder sqlBuilder = new StringBuilder();
                int batchSize = 1000;
                for (int i = 0; i < value.length; i++) {
                    // Inserts are batched 1000 rows per statement; 2500 values give three inserts
                    // of 1000, 1000 and 500 rows.
                    if (i % batchSize == 0) {
                        sqlBuilder.append("insert into ").append(temporaryTableName).append("(value) values ");
                    }

                    sqlBuilder.append("('").append(value[i].toString().replace("\\", "\\\\").replace("'", "''")).append("'),");

                    if ((i + 1) % batchSize == 0 || i + 1 == value.length) {
                        // Cuts the trailing comma left after the last "(...)," of each batch.
                        sqlist.add(sqlBuilder.substring(0, sqlBuilder.lastIndexOf(",")));
                        sqlBuilder = new StringBuilder();
                    }
                }
                // Creation and inserts run through a new default DBConnect, not this instance's
                // dbConnect.
                new DBConnect().runSqlUpdate(sqlist);

                addJoinTable(BaseClass.JOINTYPE.inner, temporaryTableName, temporaryTableName, key + "=" + temporaryTableName + ".value");
                return this;
            } catch (Exception e) {
                return super.setWhere(key, value);
            }

        }
    }
}
