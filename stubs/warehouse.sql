-- Stand-in for the Hive warehouse that TimeWindowOnlineProfileApp reads and writes: the tables and
-- columns that its SQL names, with a few rows dated around 20261201 and 20261202.
-- Load it with stubs/spark-sql -f stubs/warehouse.sql; loading it again gives the same warehouse.
drop database if exists rp_mobdi_app cascade;
drop database if exists dm_mobdi_master cascade;
drop database if exists dm_sdk_mapping cascade;
create database rp_mobdi_app;
create database dm_mobdi_master;
create database dm_sdk_mapping;
set hive.exec.dynamic.partition.mode=nonstrict;

create table dm_sdk_mapping.app_pkg_mapping_par (pkg string, apppkg string)
partitioned by (version string) stored as orc;
insert into dm_sdk_mapping.app_pkg_mapping_par partition (version) values
  ('com.a.lite', 'com.a', '1000'),
  ('com.c', 'com.c.old', '999');

create table dm_sdk_mapping.app_category_mapping_par
  (apppkg string, cate_l1_id string, cate_l2_id string, cate_l1 string, cate_l2 string)
partitioned by (version string) stored as orc;
insert into dm_sdk_mapping.app_category_mapping_par partition (version) values
  ('com.a', '7001', '7001_001', 'game', 'puzzle', '1000'),
  ('com.c', '7001', '7001_002', 'game', 'card', '1000'),
  ('com.d', '7001', '7001_002', 'game', 'card', '1000'),
  ('com.b', '7002', '7002_001', 'tool', 'camera', '1000'),
  ('com.a', '9001', '9001_001', 'old', 'older', '999');

-- a custom category table, for the fields pkg,cat and pkg,cat,cate_id
create table dm_sdk_mapping.custom_app_category (pkg string, cat string, cate_id string) stored as orc;
insert into dm_sdk_mapping.custom_app_category values
  ('com.b', 'tool', 't_01'),
  ('com.a.lite', 'game', 'g_01'),
  ('com.c', 'game', 'g_01');

create table rp_mobdi_app.app_active_weekly (device string, apppkg string, days int, day_list string)
partitioned by (par_time string) stored as orc;
insert into rp_mobdi_app.app_active_weekly partition (par_time) values
  ('dev1', 'com.a', 2, '20261201,20261202', '20261202'),
  ('dev1', 'com.c', 1, '20261202', '20261202'),
  ('dev1', 'com.a', 1, '20261201', '20261201'),
  ('dev1', 'com.a', 1, '20261125', '20261125'),
  ('dev1', 'com.c', 1, '20261118', '20261118');

create table rp_mobdi_app.app_active_daily (device string, apppkg string)
partitioned by (day string) stored as orc;
insert into rp_mobdi_app.app_active_daily partition (day) values
  ('dev1', 'com.c', '20261110'),
  ('dev1', 'com.d', '20261010');

create table dm_mobdi_master.master_reserved (device string, pkg string, refine_final_flag int)
partitioned by (day string) stored as orc;
insert into dm_mobdi_master.master_reserved partition (day) values
  ('dev1', 'com.a.lite', 1, '20261201'),
  ('dev1', 'com.a.lite', -1, '20261202'),
  ('dev1', 'com.c', -1, '20261128'),
  ('dev1', 'com.c', 1, '20261023'),
  ('dev1', 'com.d', -1, '20261013'),
  ('dev1', 'com.d', 1, '20260824');

-- the destination; Hive format, so that a later day's insert overwrite keeps the earlier days
create table rp_mobdi_app.timewindow_online_profile (device string, feature string, cat string, cnt bigint)
partitioned by (flag int, day string, timewindow int) stored as orc;
