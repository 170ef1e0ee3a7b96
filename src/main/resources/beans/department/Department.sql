-- [部门层级信息创建]
update sys_department as t
inner join (
    with recursive p(departmentid, deppath) as (
        select departmentid, cast(concat('/', departmentid, '/') as char(1000)) from sys_department
        where siteid = $siteid$ and (ifnull(parentid, 0) = 0 or parentid not in (select departmentid from sys_department where siteid = $siteid$))
        union all
        select d.departmentid, concat(p.deppath, d.departmentid, '/') from sys_department as d
        inner join p on d.parentid = p.departmentid
        where d.siteid = $siteid$
    )
    select departmentid, deppath from p
) as x on t.departmentid = x.departmentid
set t.deppath = x.deppath
-- [部门人员关系查询]
select d.departmentid, h.hrid from sys_hr as h
inner join sys_department as hd on hd.departmentid = h.departmentid and hd.siteid = h.siteid
inner join sys_department as d on d.siteid = h.siteid and hd.deppath like concat(d.deppath, '%')
where h.siteid = $siteid$
-- [下级部门id获取]
select d.departmentid from sys_department as d
inner join sys_department as p on p.siteid = d.siteid and d.deppath like concat(p.deppath, '%')
where p.siteid = $siteid$ and p.departmentid = $departmentid$
