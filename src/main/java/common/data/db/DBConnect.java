/*
 * Runs SQL against a data source chosen by key, borrowing a pooled connection for each call and
 * returning it afterwards. Queries turn a JDBC result set into Rows of Row maps with per-column
 * FieldMeta, lift the paging columns total, pageTotal, pageNumber and pageSize out of the data
 * into the Rows paging fields, and number each row. Updates run a list of statements on one
 * connection, commit them together or roll them all back, and translate duplicate-key messages. An
 * instance can record each call as an SQLLog, and the product name of every data source is cached
 * in a shared static map.
 */
package common.data.db;

import com.alibaba.fastjson.JSON;
import com.mysql.cj.result.Field;

import common.YosException;
import common.YosLogger;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DBConnect implements YosLogger {
    //用于记录SQL执行日志
    private boolean createsqllog=false;
    /**
     * Zero or less means queries run plainly; a positive value makes each query first set the
     * session's group_concat_max_len to it.
     */
    private Long group_concat_max_len=0L;
    /**
     * Key passed to DBConnectPool and matched against sys_datasource.datakey; "default" marks the
     * default source, compared case-insensitively in isdefaultDataSource but exactly in getDBName.
     */
    public final String databasekey;
    /**
     * Grows for the life of the instance while logging is on; only clearSqlLogList empties it.
     */
    private ArrayList<SQLLog> sqlLogList = new ArrayList<>();
    //初始化默认数据源
    public DBConnect(){databasekey="default";}
    //初始化指定数据源的连接，元数据表SYS_DATASOURCE
    public DBConnect(String databasekey){
        this.databasekey=databasekey;
    }
    //判断当前实例是否是默认数据源
    public boolean isdefaultDataSource(){return this.databasekey.equalsIgnoreCase("default");}
    //读取SYS_DATASOURCE表中当前数据源是否为归档数据源，结果只查询一次
    private int isArchiveDataSource = -1;
    public boolean isArchiveDataSource() throws YosException {
        if(isArchiveDataSource==-1){
            // The lookup always runs on the default source, where sys_datasource is read; -1 means
            // not yet read, so once a lookup succeeds its 0 or 1 result is reused by this
            // instance.
            isArchiveDataSource = !new DBConnect().runSqlQuery("select isdataarchive from sys_datasource where datakey='"+this.databasekey+"' and isdataarchive=1 ").isEmpty() ? 1 : 0;
        }
        return isArchiveDataSource==1;
    }
    //返回当前链接的数据库名称
    public String getDBName() throws YosException {
        // The exact, case-sensitive match differs from isdefaultDataSource, so a key such as
        // "DEFAULT" takes the sys_datasource branch.
        if(this.databasekey.equals("default")){
            // Takes row 0 of the result, so the call depends on the query returning at least one
            // row.
            return this.runSqlQuery(0,"select database() as dbname").getString("dbname");
        }else{
            return new DBConnect().runSqlQuery(0,"select dbname from sys_datasource where datakey='"+this.databasekey+"'").getString("dbname");
        }
    }
    //返回当前连接的数据库类型
    public String getDBProduct() throws YosException {
        // A connection is borrowed even when the product name is already cached, because the
        // getOrDefault argument is evaluated before the lookup; that evaluation also fills the
        // cache on first use.
        DBConnectPool.YosConnection yosConnection = DBConnectPool.getConnect(this.databasekey);
        String dbproduct = dbprodnamemap.getOrDefault(this.databasekey,getDBProduct(yosConnection.getConnection()));
        // With a null statement only the connection goes back to the pool.
        this.close(yosConnection, null);
        return dbproduct;
    }
    //内存中保存数据库类型,每个数据源只记录一次
    public static ConcurrentHashMap<String,String> dbprodnamemap = new ConcurrentHashMap<>();
    //返回当前连接的数据库类型
    private String getDBProduct(Connection conn) {
        try {
            // Check-then-put on the concurrent map: two threads may both read metadata for a new
            // key, but both store the name read from that source.
            if(!dbprodnamemap.containsKey(this.databasekey))
                dbprodnamemap.put(this.databasekey,conn.getMetaData().getDatabaseProductName());
            return dbprodnamemap.get(this.databasekey);
        } catch (Exception e) {
            e.printStackTrace();
            // A metadata failure yields an empty name that is not cached, so the next call
            // retries; an empty name also skips the MySQL-only branches of runSqlQuery.
            return "";
        }
    }
    //创建SQL执行日志
    public void setCreatesqllog(boolean createsqllog) {
        this.createsqllog = createsqllog;
    }
    //获取SQL操作执行日志
    public ArrayList<SQLLog> getSqlLogList() {
        return sqlLogList;
    }
    //清空SQL操作执行日志
    public void clearSqlLogList() {
        this.sqlLogList.clear();
    }
    //通过SQL查询语句取指定行的单条结果返回
    public Row runSqlQuery(int index,SQLFactory sqlFactory) throws YosException {
        // index is a zero-based position in the returned Rows, e.g. 0 for the first row.
        return this.runSqlQuery(sqlFactory).get(index);
    }
    //通过SQL查询语句取指定行的单条结果返回
    public Row runSqlQuery(int index,String SQL) throws YosException {
        return this.runSqlQuery(SQL).get(index);
    }
    //通过SQL查询语句返回结果集
    public Rows runSqlQuery(SQLFactory sqlFactory) throws YosException {
        // Passes this instance so the factory can build SQL for this data source before it runs
        // through the String overload.
        return this.runSqlQuery(sqlFactory.getSQL(this));
    }
    //通过SQL查询语句返回结果集
    public Rows runSqlQuery(String SQL) throws YosException {
        // Start time feeds the elapsed milliseconds written to the log on success.
        long starttimes = Calendar.getInstance().getTimeInMillis();
        DBConnectPool.YosConnection yosConnection = DBConnectPool.getConnect(this.databasekey);
        Connection conn = yosConnection.getConnection();
        // A missing connection is logged and reported before any statement is prepared.
        if(conn==null){
            if(this.createsqllog)sqlLogList.add(new SQLLog(SQL,this.databasekey+"数据库连接失败"));
            throw new YosException(this.databasekey+"数据库连接失败");
        }
        String DBProdName = this.getDBProduct(conn);
        Rows rows = new Rows();
        ResultSet resultSet = null;
        ResultSet found_rowsResultSet = null;
        PreparedStatement statement = null;
        // -1 means not found yet; each value is later filled from FOUND_ROWS, from the first row,
        // or from a literal in the SQL text, in that order of precedence for total.
        long total = -1,pageTotal = -1,pageNumber = -1,pageSize = -1;
        try {
            //部分查询需要大字符串结果支持
            if(this.group_concat_max_len>0){
                // The SET runs on the same pooled connection as the query so the session variable
                // applies to it.
                statement = conn.prepareStatement("SET group_concat_max_len = " + this.group_concat_max_len + ";");
                statement.executeUpdate();
                resultSet = statement.executeQuery(SQL);
            }else{
                statement = conn.prepareStatement(SQL);
                resultSet = statement.executeQuery();
            }
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int colCount = rsmd.getColumnCount();
            // With MySQL's SQL_CALC_FOUND_ROWS the full match count comes from FOUND_ROWS() on the
            // same connection right after the query; e.g. a LIMIT 20 query matching 57 rows gives
            // total 57, which then wins over any total column.
            if(DBProdName.equals("MySQL") && SQL.contains("SQL_CALC_FOUND_ROWS")){
                found_rowsResultSet = conn.prepareStatement("SELECT FOUND_ROWS()").executeQuery();
                while (found_rowsResultSet.next())
                    total = found_rowsResultSet.getLong(1);
            }
            String columnLabel;
            ArrayList<String> colNameList = new ArrayList<>();
            HashMap<String,FieldMeta> fieldMetaMap = new HashMap<>();
            boolean contains_total=false,contains_pageTotal=false,contains_pageNumber=false,contains_pageSize=false;
            // JDBC columns are 1-based, hence i+1, while the MySQL Field array below is indexed
            // from 0 by i.
            for (int i = 0; i < colCount; i++) {
                columnLabel = rsmd.getColumnLabel(i + 1);
                // The four paging labels are matched exactly and kept out of colNameList and
                // fieldMetaMap, so they never appear as row fields.
                if(columnLabel.equals("total")){
                    contains_total=true;
                }else if(columnLabel.equals("pageTotal")){
                    contains_pageTotal=true;
                }else if(columnLabel.equals("pageNumber")){
                    contains_pageNumber=true;
                }else if(columnLabel.equals("pageSize")){
                    contains_pageSize=true;
                }else{
                    colNameList.add(columnLabel);
                    FieldMeta fieldmeta = new FieldMeta();
                    fieldmeta.setColumn_label(columnLabel);
                    fieldmeta.setTable_name(rsmd.getTableName(i+1));
                    fieldmeta.setColumn_name(rsmd.getColumnName(i+1));
                    fieldmeta.setPrecision(rsmd.getPrecision(i+1));
                    fieldmeta.setScale(rsmd.getScale(i+1));
                    //获取字段所属数据表别名
                    if(DBProdName.equals("MySQL")){
                        // The cast relies on the MySQL Connector/J metadata class; the Field
                        // entry's table name is recorded as the table alias, apart from
                        // getTableName.
                        Field[] fields = ((com.mysql.cj.jdbc.result.ResultSetMetaData) rsmd).getFields();
                        if(fields.length>i) {
                            fieldmeta.setTable_alias(fields[i].getTableName());
                        }
                    }
                    // Maps the lowercased database type name to the Java class used when reading
                    // values; any unlisted type, such as varchar or tinyint, is read through
                    // getObject as the String case.
                    switch (rsmd.getColumnTypeName(i+1).toLowerCase()){
                        case "int":
                            fieldmeta.setFieldtype(Integer.class);
                            break;
                        case "smallint":
                            fieldmeta.setFieldtype(Short.class);
                            break;
                        case "bigint":
                            fieldmeta.setFieldtype(Long.class);
                            break;
                        case "float":
                        case "numeric":
                        case "decimal":
                            fieldmeta.setFieldtype(BigDecimal.class);
                            break;
                        case "date":
                        case "datetime":
                            fieldmeta.setFieldtype(java.util.Date.class);
                            break;
                        case "bit":
                        case "boolean":
                            fieldmeta.setFieldtype(Boolean.class);
                            break;
                        case "json":
                            fieldmeta.setFieldtype(JSON.class);
                            break;
                        default:
                            fieldmeta.setFieldtype(String.class);
                            break;
                    }
                    fieldMetaMap.put(columnLabel,fieldmeta);
                }
            }
            //检查是否已经存在rowindex列
            boolean addrowindex = !colNameList.contains("rowindex");
            int rowindex=1;
            Object value;
            //逐行生成Row对象并加入结果集
            while (resultSet.next()) {
                Row row = new Row();
                for (String colName : colNameList){
                    FieldMeta fieldMeta = fieldMetaMap.get(colName);
                    Class clazz = fieldMeta.getFieldtype();
                    value = null;
                    // getInt, getShort, getLong and getBoolean return 0 or false for SQL NULL, so
                    // numeric and boolean nulls arrive as those values rather than null.
                    if (clazz==Integer.class) {
                        value = resultSet.getInt(colName);
                    } else if (clazz==Short.class) {
                        value = resultSet.getShort(colName);
                    } else if (clazz==Long.class) {
                        value = resultSet.getLong(colName);
                    } else if (clazz==BigDecimal.class) {
                        value = resultSet.getBigDecimal(colName);
                    } else if (clazz==Boolean.class) {
                        value = resultSet.getBoolean(colName);
                    } else if (clazz==JSON.class) {
                        // A null JSON column parses to null.
                        value = JSON.parse(resultSet.getString(colName));
                    } else if (clazz==java.util.Date.class) {
                        //以字符串返回,去掉零点的时分秒部分
                        value = resultSet.getString(colName);
                        // Only a midnight time with fraction is stripped; a value with any other
                        // time of day keeps its full text.
                        if(value!=null)value=((String)value).replace(" 00:00:00.0","");
                    } else {
                        Object objvalue = resultSet.getObject(colName);
                        // Nulls of unlisted types become an empty string, so these fields are
                        // never null.
                        value = objvalue==null?"":objvalue;
                    }
                    row.put(colName, value);
                    // Null values are skipped, so only non-null values report a length to the
                    // field metadata.
                    if(value!=null)fieldMeta.setMaxValueLength(value.toString().length());
                }
                //获取总行数、页数等
                if(rowindex==1) {
                    if(contains_total){
                        value = resultSet.getObject("total");
                        value = value==null?0L:value;
                        // total is only taken from the column when FOUND_ROWS did not set it; the
                        // type checks cover the integer and decimal types a count expression may
                        // return.
                        if(value instanceof Integer)
                            total=total<0?((Integer) value).intValue():total;
                        else if(value instanceof Long)
                            total=total<0?((Long) value).longValue():total;
                        else if(value instanceof BigDecimal)
                            total=total<0?((BigDecimal) value).longValue():total;
                        else
                            total=total<0?Long.parseLong(value.toString()):total;
                    }
                    if(contains_pageTotal){
                        value = resultSet.getObject("pageTotal");
                        value = value==null?0L:value;
                        if(value instanceof Long)
                            pageTotal=pageTotal<0?((Long) value).longValue():pageTotal;
                        else if(value instanceof BigDecimal)
                            pageTotal=pageTotal<0?((BigDecimal) value).longValue():pageTotal;
                        else if(value instanceof Double)
                            pageTotal=pageTotal<0?((Double) value).longValue():pageTotal;
                        else if(value instanceof Float)
                            pageTotal=pageTotal<0?((Float) value).longValue():pageTotal;
                        else if(value!=null)
                            pageTotal=pageTotal<0?Long.parseLong(value.toString()):pageTotal;
                    }
                    if(contains_pageNumber){
                        value = resultSet.getObject("pageNumber");
                        value = value==null?0L:value;
                        // pageNumber and pageSize are expected to be numeric columns, since the
                        // value is cast to Number.
                        pageNumber=((Number) value).longValue();
                    }
                    if(contains_pageSize){
                        value = resultSet.getObject("pageSize");
                        value = value==null?0L:value;
                        pageSize=((Number) value).longValue();
                    }
                }
                if(addrowindex){
                    // pageNumber and pageSize were set while handling this first row, so numbering
                    // continues across pages: with pageNumber 3 and pageSize 20 the first row gets
                    // (3-1)*20+1 = 41; without both, numbering starts at 1.
                    if(pageNumber>0&&pageSize>0){
                        row.put("rowindex",((pageNumber-1)*pageSize)+rowindex);
                    }else{
                        row.put("rowindex",rowindex);
                    }
                }
                // Every row shares the same column list and metadata map objects with the Rows.
                row.setFieldList(colNameList);
                row.setFieldMetaMap(fieldMetaMap);
                rows.add(row);
                rowindex++;
            }
            if(contains_total&&total==-1){
                try {
                    // Fallback when no row supplied the value: reads the last word before " as
                    // total" in the SQL, e.g. "select 57 as total" gives "57"; anything that is
                    // not an integer literal is ignored and the value stays -1.
                    String str = SQL.substring(0, SQL.indexOf(" as total"));
                    str = str.substring(str.lastIndexOf(" ") + 1);
                    total = Integer.parseInt(str);
                } catch (Exception te) {}
            }
            if(contains_pageSize&&pageSize==-1){
                try {
                    String str = SQL.substring(0, SQL.indexOf(" as pageSize"));
                    str = str.substring(str.lastIndexOf(" ") + 1);
                    pageSize = Integer.parseInt(str);
                } catch (Exception te) {}
            }
            if(contains_pageNumber&&pageNumber==-1){
                try {
                    String str = SQL.substring(0, SQL.indexOf(" as pageNumber"));
                    str = str.substring(str.lastIndexOf(" ") + 1);
                    pageNumber = Integer.parseInt(str);
                } catch (Exception te) {}
            }
            if(contains_pageTotal&&pageTotal==-1){
                try {
                    String str = SQL.substring(0, SQL.indexOf(" as pageTotal"));
                    str = str.substring(str.lastIndexOf(" ") + 1);
                    pageTotal = Integer.parseInt(str);
                } catch (Exception te) {}
            }
            // Only positive values overwrite the Rows fields, so -1 and 0 leave their existing
            // values.
            if(total>0) rows.totalRows = total;
            if(pageSize>0) rows.pageSize = pageSize;
            if(pageNumber>0) rows.pageNumber = pageNumber;
            if(pageTotal>0) {
                rows.totalPage = pageTotal;
            }else if(pageSize>0){
                // A derived page count rounds up: total 57 with pageSize 20 gives ceil(2.85) = 3.
                rows.totalPage = (long) Math.ceil((double)total/pageSize);
            }
            //没有分页时赋值总行数
            if(rows.totalRows==0){
                // Without a total the result is treated as a single page whose total is the number
                // of rows read, replacing any page total set above.
                rows.totalRows = rows.size();
                rows.totalPage=1;
            }
            rows.setFieldList(colNameList);
            rows.setFieldMetaMap(fieldMetaMap);
        } catch (SQLException e) {
            // SQL failures are logged with the message only and rethrown with the SQL text
            // appended.
            if(this.createsqllog)sqlLogList.add(new SQLLog(SQL,this.databasekey+"查询语句执行错误："+e.getMessage()));
            throw new YosException(this.databasekey+"查询语句执行错误："+SQL + System.lineSeparator() + e.getMessage());
        } finally {
            //必须释放掉这些资源
            if(resultSet!=null)try { resultSet.close();}catch (SQLException e) {throw new YosException(e.getMessage());}
            // Closes the statement that produced FOUND_ROWS, reached only through getStatement
            // since no local variable holds it.
            if(found_rowsResultSet!=null)try { found_rowsResultSet.getStatement().close();}catch (SQLException e) {throw new YosException(e.getMessage());}
            // Returns the connection to the pool on every path, including after an exception.
            this.close(yosConnection,statement);
        }
        // Success is logged with elapsed time and row count only after resources are released.
        if(this.createsqllog)sqlLogList.add(new SQLLog(SQL,Calendar.getInstance().getTimeInMillis()-starttimes,rows.size()));
        return rows;
    }
    //通过SQL更新语句返回更新条数
    public int runSqlUpdate(SQLFactory sqlFactory) throws YosException {
        // Unlike the query path, the factory builds its SQL here without this instance.
        return this.runSqlUpdate(sqlFactory.getSQL());
    }
    //通过SQL更新语句返回更新条数
    public int runSqlUpdate(String SQL) throws YosException {
        // A single statement goes through the list overload so it gets the same commit and
        // rollback handling.
        ArrayList<String> list = new ArrayList<>();
        list.add(SQL);
        return runSqlUpdate(list);
    }
    //统一SQL事务机制,多条语句事务进行执行才操作,任何一条语句执行失败自动回滚
    public int runSqlUpdate(ArrayList<String> SQLlist) throws YosException {
        int affectedrows=0;
        boolean success=true;
        long starttimes = Calendar.getInstance().getTimeInMillis();
        DBConnectPool.YosConnection yosConnection = DBConnectPool.getConnect(this.databasekey);
        Connection conn = yosConnection.getConnection();
        if(conn==null){
            if(this.createsqllog){
                for (String SQL : SQLlist)
                    sqlLogList.add(new SQLLog(SQL,this.databasekey+"数据库连接失败"));
            }
            throw new YosException(this.databasekey+"数据库连接失败");
        }
        PreparedStatement statement = null;
        try {
            // Statements run in list order on one connection; each previous statement is closed
            // before the next is prepared, and the last one is closed in close().
            for (String sql : SQLlist){
                if(statement!=null)statement.close();
                statement = conn.prepareStatement(sql);
                affectedrows += statement.executeUpdate();
            }
            // Commit happens only after every statement succeeds; the affected count is the sum
            // over all statements, e.g. 2 + 0 + 5 = 7.
            conn.commit();          //全部执行成功时才执行提交
        } catch (SQLException e) {
            success=false;
            String errmsg = e.getMessage();
            try {
                // Undoes every statement already run in this batch; if the rollback itself fails,
                // that error is thrown instead of the original message.
                conn.rollback();        //如果任何一条语句执行过程中出错则执行全部的回滚
            } catch (SQLException e1) {
                throw new YosException(e1.getMessage());
            }
            if(this.createsqllog){
                // A batch is logged as one entry whose SQL is the JSON array of all statements; an
                // empty list logs nothing.
                if(SQLlist.size()==1) {
                    sqlLogList.add(new SQLLog(SQLlist.get(0),this.databasekey+"更新语句执行错误："+e.getMessage()));
                }else if(SQLlist.size()>1){
                    sqlLogList.add(new SQLLog(JSON.toJSON(SQLlist).toString(),this.databasekey+"更新语句执行错误："+e.getMessage()));
                }
            }
            //统一处理数据库提示信息,转换为可读的异常信息抛出
            if(errmsg.startsWith("Duplicate entry") && errmsg.endsWith(".PRIMARY'")){
                // Turns MySQL's "Duplicate entry 'v' for key 't.PRIMARY'" into "v,t", so s[0] is
                // the key value and s[1] the table name.
                errmsg = errmsg.replace("Duplicate entry '","").replace("' for key '",",").replace(".PRIMARY'","");
                String [] s = errmsg.split(",");
                throw new YosException("表"+s[1]+"主键 ID【"+s[0]+"】重复！");
            }else if(errmsg.startsWith("Duplicate entry")){
                // For other unique keys all quotes are removed, so "Duplicate entry 'v' for key
                // 'idx'" yields value v and index name idx.
                errmsg = errmsg.replace("Duplicate entry '","").replace("' for key '",",").replace("'","");
                String [] s = errmsg.split(",");
                throw new YosException("数据【"+s[0]+"】触发了唯一索引"+s[1]);
            }else if(errmsg.startsWith("DataVersion conflict")){
                // Passed through unchanged so callers can recognise a version conflict by its
                // message.
                throw new YosException("DataVersion conflict");
            }else{
                // Unrecognised errors carry the data source key, the JSON array of all statements
                // and the database message.
                throw new YosException(this.databasekey+"更新语句执行错误："+JSON.toJSON(SQLlist) + System.lineSeparator() + errmsg);
            }
        } finally {
            this.close(yosConnection,statement);
        }
        // Only successful batches reach here; a failed one has already thrown.
        if(success&&this.createsqllog)
        {
            if(SQLlist.size()==1) {
                sqlLogList.add(new SQLLog(SQLlist.get(0),Calendar.getInstance().getTimeInMillis()-starttimes,affectedrows));
            }else if(SQLlist.size()>1){
                sqlLogList.add(new SQLLog(JSON.toJSON(SQLlist).toString(),Calendar.getInstance().getTimeInMillis()-starttimes,affectedrows));
            }
        }
        return affectedrows;
    }
    //释放语句并归还连接池连接
    private void close(DBConnectPool.YosConnection yosConnection,PreparedStatement statement){
        // Statement closing errors are printed and do not stop the connection from being returned.
        if(statement!= null)
            try { statement.close();statement=null;} catch (SQLException e) {e.printStackTrace();}
        DBConnectPool.close(yosConnection);
    }
    //设置group_concat拼接结果的最大长度
    public void setGroup_concat_max_len(Long group_concat_max_len) {
        // Applies to every later query on this instance until changed; zero turns the SET step off
        // again.
        this.group_concat_max_len = group_concat_max_len;
    }

}
