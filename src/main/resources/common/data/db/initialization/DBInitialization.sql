-- [表修改]
update sys_object set table_comment=$table_comment$,status='C' where table_name=$table_name$

-- [字段修改]
update sys_objectcols set column_title=$column_title$,column_default=$column_default$,numeric_precision=$numeric_precision$,numeric_scale=$numeric_scale$,
column_comment=$column_comment$,is_nullable=$is_nullable$,savedatalog=$savedatalog$,uniqued=$uniqued$,status='C'
where table_name=$table_name$ and column_name=$column_name$

-- [字段新增]
insert into sys_objectcols(table_name,column_name,column_title,column_type,column_comment,column_default,is_nullable,numeric_precision,numeric_scale,savedatalog,uniqued,sequence,status)
values ($table_name$,$column_name$,$column_title$,$column_type$,$column_comment$,$column_default$,$is_nullable$,$numeric_precision$,$numeric_scale$,$savedatalog$,$uniqued$,$sequence$,'A')

-- [表新增]
insert into sys_object(table_name,table_comment,uniquecolumnname,uniquecolumnmaxid,status,changedate)
values ($table_name$,$table_comment$,$uniquecolumnname$,0,'A',now())
