-- [数据表ID值查询]
select t.table_name, t.table_comment, t.uniquecolumnname, t.uniquecolumnmaxid,
    concat('select ''', t.table_name, ''' as table_name,ifnull(max(', t.uniquecolumnname, '),0) as maxid,count(0) as datacount from ', t.table_name) as tabledatasql
from sys_object t
where ifnull(t.uniquecolumnname, '') != ''
    and exists(select 1 from INFORMATION_SCHEMA.COLUMNS c where c.TABLE_SCHEMA = database() and c.TABLE_NAME = t.table_name and c.COLUMN_NAME = t.uniquecolumnname)
order by t.table_name
