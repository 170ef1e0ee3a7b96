-- YOS 基础数据库结构：新库建立后执行一次（mysql 库名 < yos_schema.sql）
-- objectregister 中注册的表由启动时的 DBInitialization 创建；本文件建立其余基础表，
-- 以及 objectregister 中已注册、但程序还要读取未注册字段的表（只建未注册字段，其余字段启动时补齐）
set names utf8mb4;
alter database character set utf8mb4;

-- 数据表注册
create table sys_object (
    table_name varchar(100) not null primary key,
    table_comment varchar(200),
    uniquecolumnname varchar(100),
    uniquecolumnmaxid bigint not null default 0,
    contrast smallint not null default 0,
    contrast_sequence int not null default 0,
    sequence int not null default 0,
    status varchar(10),
    issystem smallint not null default 0,
    changedate datetime
) engine=InnoDB comment '数据表注册';

create table sys_objectcols (
    table_name varchar(100) not null,
    column_name varchar(100) not null,
    column_title varchar(500),
    column_type varchar(50),
    column_comment varchar(500),
    column_default varchar(500),
    is_nullable smallint not null default 1,
    numeric_precision int not null default 0,
    numeric_scale int not null default 0,
    savedatalog smallint not null default 0,
    uniqued smallint not null default 0,
    sequence int not null default 0,
    status varchar(10),
    primary key (table_name, column_name)
) engine=InnoDB comment '数据表字段注册';

-- 缓存(SQLite)表定义
create table sys_cacheobject (
    sys_cacheobjectid bigint not null primary key,
    table_name varchar(100)
) engine=InnoDB comment '缓存表';

create table sys_cacheobjectcols (
    sys_cacheobjectcolsid bigint not null primary key,
    sys_cacheobjectid bigint,
    table_name varchar(100),
    column_name varchar(100),
    column_type varchar(50),
    column_comment varchar(200)
) engine=InnoDB comment '缓存表字段';

-- 账号、人员、部门
create table sys_users (
    userid bigint not null primary key,
    accountno varchar(50),
    name varchar(50),
    password varchar(100),
    passwordchangedate datetime,
    sysadministrator smallint not null default 0,
    unique key accountno_uindex (accountno)
) engine=InnoDB comment '账号';

create table sys_usersite (
    sys_usersiteid bigint not null primary key,
    siteid varchar(50),
    userid bigint
) engine=InnoDB comment '账号站点';

create table sys_hr (
    hrid bigint not null primary key,
    siteid varchar(50),
    userid bigint,
    departmentid bigint,
    isleader smallint not null default 0,
    name varchar(50)
) engine=InnoDB comment '人员';

create table sys_department (
    departmentid bigint not null primary key,
    siteid varchar(50),
    parentid bigint default 0,
    depname varchar(100),
    deppath varchar(1000)
) engine=InnoDB comment '部门';

create table sys_departmenthrid (
    sys_departmenthridid bigint not null primary key,
    siteid varchar(50),
    departmentid bigint,
    hrid bigint
) engine=InnoDB comment '部门人员关系';

create table sys_userteam (
    sys_userteamid bigint not null primary key,
    siteid varchar(50),
    userid bigint,
    createuserid bigint,
    isproxy smallint not null default 0
) engine=InnoDB comment '账号团队';

create table sys_enterprise_hr (
    sys_enterprise_hrid bigint not null primary key,
    siteid varchar(50),
    sys_enterpriseid bigint,
    userid bigint
) engine=InnoDB comment '合作企业人员';

create table sa_salearea_hr (
    sa_salearea_hrid bigint not null primary key,
    siteid varchar(50),
    sa_saleareaid bigint,
    hrid bigint
) engine=InnoDB comment '营销区域人员';

create table sys_userrole (
    sys_userroleid bigint not null primary key,
    siteid varchar(50),
    roleid bigint,
    userid bigint
) engine=InnoDB comment '账号角色';

create table sys_role_datalimit (
    sys_role_datalimitid bigint not null primary key,
    roleid bigint,
    table_name varchar(100),
    sqlstr varchar(2000)
) engine=InnoDB comment '角色数据权限';

-- 提醒与消息
create table sys_remind_config (
    sys_remind_configid bigint not null primary key,
    remindname varchar(100),
    ownertable varchar(100),
    changeuserid bigint,
    wechatservice_content longtext
) engine=InnoDB comment '提醒设置';

create table sys_remind_configs (
    sys_remind_configsid bigint not null primary key,
    siteid varchar(50),
    sys_remind_configid bigint,
    ownerid bigint,
    isrepeat smallint not null default 0,
    userid bigint
) engine=InnoDB comment '提醒人员设置';

create table sys_message (
    sys_messageid bigint not null primary key,
    siteid varchar(50),
    userid bigint,
    remindname varchar(100),
    ownertable varchar(100),
    ownerid bigint,
    content longtext,
    createdate datetime
) engine=InnoDB comment '消息';

-- 数据函数
create table sys_datafunction (
    sys_datafunctionid bigint not null primary key,
    functionname varchar(100),
    status varchar(20),
    classname varchar(100),
    datakey varchar(100),
    type varchar(50),
    sqlstr longtext,
    queryforpage smallint not null default 0,
    isused smallint not null default 0,
    createdate datetime
) engine=InnoDB comment '数据函数';

create table sys_datafunction_params (
    sys_datafunction_paramsid bigint not null primary key,
    sys_datafunctionid bigint,
    param varchar(100),
    value varchar(2000)
) engine=InnoDB comment '数据函数参数';

-- 接口与应用
create table sys_api (
    sys_apiid bigint not null primary key,
    apiid bigint,
    apiversion int,
    conditionfields longtext
) engine=InnoDB comment '接口设置';

create table sys_apiapps (
    sys_apiappsid bigint not null primary key,
    systemappid bigint,
    apiid bigint,
    apiversion int
) engine=InnoDB comment '应用接口';

create table sys_apidoc (
    sys_apidocid bigint not null primary key,
    apiid bigint
) engine=InnoDB comment '接口文档';

create table sys_listsortscheme (
    sys_listsortschemeid bigint not null primary key,
    methodpath varchar(500),
    apiid bigint,
    apiversion int
) engine=InnoDB comment '列表排序方案';

create table sys_objectapps (
    sys_objectappsid bigint not null primary key,
    systemappid bigint,
    table_name varchar(100)
) engine=InnoDB comment '数据表所属应用';

create table sys_system (
    systemid bigint not null primary key,
    `system` varchar(50),
    sequence int not null default 0,
    iconurl varchar(500)
) engine=InnoDB comment '系统';

create table sys_systemclient (
    systemclientid bigint not null primary key,
    systemclient varchar(50),
    iconurl varchar(500)
) engine=InnoDB comment '操作端';

create table sys_systemmodule (
    systemmoduleid bigint not null primary key,
    systemmodule varchar(100),
    iconurl varchar(500),
    iconurl_mainnav varchar(500),
    sequence int not null default 0
) engine=InnoDB comment '系统模块';

create table sys_systemapp_options (
    optionid bigint not null primary key,
    systemappid bigint,
    `option` varchar(100),
    siteids varchar(2000)
) engine=InnoDB comment '应用选项';

create table sys_systemapp_hiddenfield (
    hiddenfieldid bigint not null primary key,
    systemappid bigint,
    field varchar(100)
) engine=InnoDB comment '应用隐藏字段';

create table sys_systemapp_wedgits (
    wedgitid bigint not null primary key,
    systemappid bigint,
    wedgit varchar(100)
) engine=InnoDB comment '应用控件';

-- 其他系统设置
create table sys_services (
    serviceid bigint not null primary key,
    classname varchar(200),
    lastruntime datetime,
    successed smallint not null default 0,
    timelong bigint not null default 0
) engine=InnoDB comment '系统服务';

create table sys_adspace (
    sys_adspaceid bigint not null primary key,
    location varchar(100),
    systemclient varchar(50)
) engine=InnoDB comment '广告位';

create table sys_optiontype (
    optiontypeid bigint not null primary key,
    typename varchar(100)
) engine=InnoDB comment '选项分类';

create table sys_systemtag (
    sys_systemtagid bigint not null primary key,
    ownertable varchar(100)
) engine=InnoDB comment '系统标签';

create table sys_msgprotocol (
    sys_msgprotocolid bigint not null primary key,
    protocoltype varchar(50),
    issystem smallint not null default 0,
    jarpath varchar(500)
) engine=InnoDB comment '设备消息协议';

-- 设备
create table w_device (
    w_deviceid bigint not null primary key,
    siteid varchar(50),
    serialnumber varchar(100),
    w_productid bigint,
    sys_msgprotocolid bigint,
    isused smallint not null default 0,
    isfeedback smallint not null default 0,
    status varchar(20),
    lastconnecttime datetime,
    key serialnumber_index (serialnumber)
) engine=InnoDB comment '设备';

create table w_device_topics (
    w_device_topicsid bigint not null primary key,
    siteid varchar(50),
    w_deviceid bigint,
    topic varchar(200),
    key topic_index (topic)
) engine=InnoDB comment '设备主题';

create table w_device_topics_log (
    w_device_topics_logid bigint not null primary key,
    topic varchar(200),
    content longtext,
    createdate datetime,
    key topic_index (topic)
) engine=InnoDB comment '设备主题日志';

create table w_topics_statistics (
    w_topics_statisticsid bigint not null primary key,
    topic varchar(200),
    `date` date,
    times bigint not null default 0,
    lasttime datetime,
    key topic_index (topic, `date`)
) engine=InnoDB comment '主题统计';

-- lastvaluetime 为数据时间戳（毫秒）
create table w_dataparam (
    w_dataparamid bigint not null primary key,
    siteid varchar(50),
    ownertable varchar(50),
    ownerid bigint,
    param varchar(100),
    paramname varchar(100),
    datatype varchar(50),
    rwtype smallint not null default 0,
    lastvalue varchar(500),
    lastvaluetime bigint
) engine=InnoDB comment '设备参数';

create table w_event (
    w_eventid bigint not null primary key,
    siteid varchar(50),
    eventname varchar(100),
    ownertable varchar(50),
    ownerid bigint,
    deleted smallint not null default 0
) engine=InnoDB comment '告警事件';

create table w_event_rule (
    w_event_ruleid bigint not null primary key,
    siteid varchar(50),
    w_eventid bigint,
    level int not null default 0
) engine=InnoDB comment '告警规则';

create table w_event_rulemx (
    w_event_rulemxid bigint not null primary key,
    siteid varchar(50),
    w_event_ruleid bigint,
    w_dataparamid bigint,
    symbol varchar(20),
    value varchar(100)
) engine=InnoDB comment '告警规则明细';

create table w_event_log (
    w_event_logid bigint not null primary key,
    siteid varchar(50),
    w_deviceid bigint,
    w_eventid bigint,
    buildtype smallint not null default 0,
    lasteventtime datetime,
    lasteventparamvalues longtext,
    lasteventlevel int not null default 0,
    status varchar(20)
) engine=InnoDB comment '告警记录';

create table w_event_logmx (
    w_event_logmxid bigint not null primary key,
    siteid varchar(50),
    w_event_logid bigint,
    w_event_ruleid bigint,
    level int not null default 0,
    paramvalues longtext,
    eventtime datetime
) engine=InnoDB comment '告警记录明细';

-- receivetime 为设备反馈时间戳（毫秒）
create table w_function_queue (
    w_function_queueid bigint not null primary key,
    siteid varchar(50),
    w_deviceid bigint,
    topic varchar(200),
    params longtext,
    msgid varchar(100),
    deleted smallint not null default 0,
    invalid smallint not null default 0,
    issend smallint not null default 0,
    sendcount int not null default 0,
    lastsendtime datetime,
    isreceive smallint not null default 0,
    receivetime bigint
) engine=InnoDB comment '设备指令队列';

-- objectregister 已注册的表：此处只建程序读取而类中未注册的字段，其余字段启动时由 DBInitialization 补齐
create table sys_parameter (
    sys_parameterid bigint not null primary key comment '数据ID',
    paramname varchar(100),
    paramvalue varchar(2000),
    sequence int not null default 0
) engine=InnoDB comment '系统参数设置';

create table sys_datasource (
    datasourceid bigint not null primary key comment '数据ID',
    datakey varchar(100),
    dbname varchar(100),
    driver varchar(200),
    username varchar(100),
    password varchar(200),
    url varchar(500)
) engine=InnoDB comment '三方数据源设置表';

create table sys_site_parameter (
    sys_site_parameterid bigint not null primary key comment '数据ID',
    siteid varchar(50),
    password_default varchar(100)
) engine=InnoDB comment '站点参数设置';

create table sys_coderule (
    sys_coderuleid bigint not null primary key comment '编码规则ID',
    coderuletype varchar(100)
) engine=InnoDB comment '编码规则';

create table sys_listsortschememx (
    sortid bigint not null primary key comment '排序ID',
    sys_listsortschemeid bigint
) engine=InnoDB comment '列表排序方案明细 ';

create table sys_systemapp (
    systemappid bigint not null primary key comment '数据ID',
    systemapp varchar(100),
    systemappname varchar(100),
    systemmoduleid bigint,
    iconurl varchar(500),
    sequence int not null default 0,
    siteids varchar(2000)
) engine=InnoDB comment '系统应用注册表';

create table sys_systemapp_tables (
    tableid bigint not null primary key comment '数据ID',
    systemappid bigint,
    `table` varchar(100),
    siteids varchar(2000)
) engine=InnoDB comment '系统应用列表注册表';

create table sys_systemapp_forms (
    formid bigint not null primary key comment '数据ID',
    siteids varchar(2000)
) engine=InnoDB comment '系统应用表单注册表';

-- filtertype 0 不筛选，1 精确，2 范围/模糊
create table sys_systemapp_tablecols (
    tablecolid bigint not null primary key comment '数据ID',
    tableid bigint,
    columnname varchar(100),
    width int not null default 0,
    sequence int not null default 0,
    filtertype smallint not null default 0,
    sortable smallint not null default 0
) engine=InnoDB comment '系统应用列表栏位设置表';

create table sys_systemapp_tablecols_site (
    sys_systemapp_tablecols_siteid bigint not null primary key comment '数据ID',
    siteid varchar(50),
    tablecolid bigint,
    width int not null default 0
) engine=InnoDB comment '系统应用列表栏位设置站点表';

-- 登记以上各表及字段：主键字段（以id结尾）为表的ID字段，ID计数从0开始
insert into sys_object (table_name, table_comment, uniquecolumnname, uniquecolumnmaxid, changedate)
select t.table_name, t.table_comment, ifnull(k.column_name, ''), 0, now()
from information_schema.tables t
left join information_schema.key_column_usage k on k.table_schema = t.table_schema and k.table_name = t.table_name
    and k.constraint_name = 'PRIMARY' and k.column_name like '%id'
where t.table_schema = database() and t.table_type = 'BASE TABLE';

insert into sys_objectcols (table_name, column_name, column_title, column_type, column_comment, column_default,
    is_nullable, numeric_precision, numeric_scale, sequence)
select c.table_name, c.column_name, if(c.column_comment = '', c.column_name, c.column_comment), c.data_type, c.column_comment,
    nullif(trim(both '''' from c.column_default), 'NULL'), if(c.is_nullable = 'YES', 1, 0),
    case c.data_type when 'varchar' then c.character_maximum_length when 'decimal' then c.numeric_precision else 0 end,
    if(c.data_type = 'decimal', c.numeric_scale, 0), c.ordinal_position
from information_schema.columns c
inner join information_schema.tables t on t.table_schema = c.table_schema and t.table_name = c.table_name and t.table_type = 'BASE TABLE'
where c.table_schema = database();

-- 数据库差异对比的表（database_contrast 中按表名处理的表）
update sys_object set contrast_sequence = field(table_name, 'sys_object', 'sys_objectcols', 'sys_cacheobject', 'sys_cacheobjectcols',
    'sys_parameter', 'sys_datafunction', 'sys_remind_config', 'sys_services', 'sys_adspace', 'sys_coderule', 'sys_optiontype',
    'sys_systemtag', 'sys_system', 'sys_systemclient', 'sys_systemmodule', 'sys_systemapp', 'sys_systemapp_options',
    'sys_systemapp_tables', 'sys_systemapp_tablecols', 'sys_systemapp_forms', 'sys_systemapp_hiddenfield', 'sys_systemapp_wedgits');
update sys_object set contrast = 1 where contrast_sequence > 0;

-- 启动时建立的 SQLite 缓存表
insert into sys_cacheobject (sys_cacheobjectid, table_name) values
    (1, 'apimethod'), (2, 'apiclass'), (3, 'apirequestlog'), (4, 'apirequestsqllog');

insert into sys_cacheobjectcols (sys_cacheobjectcolsid, sys_cacheobjectid, table_name, column_name, column_type, column_comment) values
    (1, 1, 'apimethod', 'classname', 'varchar', '接口类名'),
    (2, 1, 'apimethod', 'method', 'varchar', '接口方法名'),
    (3, 1, 'apimethod', 'title', 'varchar', '接口标题'),
    (4, 1, 'apimethod', 'notes', 'varchar', '接口说明'),
    (5, 1, 'apimethod', 'cacheinglife', 'int', '缓存时长'),
    (6, 1, 'apimethod', 'iscacheing', 'int', '是否缓存'),
    (7, 1, 'apimethod', 'iscacheingclean', 'int', '是否清理缓存'),
    (8, 1, 'apimethod', 'cleandatas', 'varchar', '清理的接口缓存'),
    (9, 1, 'apimethod', 'intervaltime', 'bigint', '请求间隔时间'),
    (10, 1, 'apimethod', 'accesstoken', 'int', '是否校验令牌'),
    (11, 1, 'apimethod', 'apiid', 'bigint', '接口ID'),
    (12, 1, 'apimethod', 'apiversion', 'int', '接口版本'),
    (13, 1, 'apimethod', 'deprecated', 'int', '是否弃用'),
    (14, 2, 'apiclass', 'classname', 'varchar', '接口类名'),
    (15, 2, 'apiclass', 'title', 'varchar', '接口类标题'),
    (16, 2, 'apiclass', 'notes', 'varchar', '接口类说明'),
    (17, 3, 'apirequestlog', 'apiid', 'bigint', '接口ID'),
    (18, 3, 'apirequestlog', 'apiversion', 'int', '接口版本'),
    (19, 3, 'apirequestlog', 'createdate', 'datetime', '请求时间'),
    (20, 4, 'apirequestsqllog', 'sqlstr', 'varchar', '执行语句'),
    (21, 4, 'apirequestsqllog', 'createdate', 'datetime', '执行时间');

-- 程序读取的系统参数（值为空表示未设置）
insert into sys_parameter (sys_parameterid, paramname, paramvalue) values
    (1, 'system_topic_log', ''),
    (2, 'topics_log_savecount', ''),
    (3, 'system_excelexport_path', ''),
    (4, 'system_db_contrast_url', ''),
    (5, 'system_db_contrast_token', ''),
    (6, 'system_db_backupswitch', ''),
    (7, 'system_db_backuppath', '');
