-- Stand-in for the host database's tables, in MariaDB's dialect: only the columns the code uses,
-- and a small sample dictionary and events. The tm_ tables stand for the global temporary tables
-- that tmpTableList describes, which MariaDB can't create: here they are plain tables.

create table dd_objects_t (obj_id0 int primary key, name varchar(255), residency_type int);
create table dd_objects_fields_t (obj_id0 int, rec_id int, parent_element_id int,
  sm_item_name varchar(255), field_name varchar(255), field_type int);
create table event_t (poid_db int, poid_id0 bigint primary key, poid_type varchar(255),
  poid_rev int, compact_string longtext);
create table tm_event_t like event_t;
create table tm_event_totals_t (obj_id0 bigint, rec_id int, amount decimal(18,6), resource_id int);
create table tm_event_session_info_t (obj_id0 bigint, caller_obj_db int, caller_obj_type varchar(255),
  caller_obj_id0 bigint, caller_obj_rev int, descr varchar(255), digest blob);
create table tm_event_telco_calls_t (obj_id0 bigint, rec_id int, called_number varchar(255));

insert into dd_objects_t values
  (1, '/event', 1), (2, '/event/session', 1), (3, '/event/session/telco', 301), (4, '/event/notification', 5);

-- (obj_id0, rec_id, parent_element_id, sm_item_name, field_name, field_type)
insert into dd_objects_fields_t values
  (1, 1, 0, 'event_bal_impacts_t', 'bal_impacts', 9),
  (1, 2, 0, 'event_essentials_t', 'essentials', 9),
  (1, 3, 0, 'event_totals_t', 'totals', 9),
  (1, 4, 3, 'Aamount', 'amount', 14),
  (1, 5, 3, 'Iresource_id', 'resource_id', 1),
  (2, 6, 0, 'event_session_info_t', 'session_info', 10),
  (2, 7, 6, 'Pcaller_obj', 'caller_obj', 7),
  (2, 8, 6, 'Sdescr', 'descr', 5),
  (2, 9, 6, 'Bdigest', 'digest', 12),
  (3, 10, 0, 'event_telco_calls_t', 'calls', 9),
  (3, 11, 10, 'Scalled_number', 'called_number', 5),
  (4, 12, 0, 'event_notify_t', 'notify', 9);

-- blocks in the order of TemplateOfEventType: essentials, totals, session_info, calls
insert into event_t values
  (1, 101, '/event/session', 0, '<|0#1><|0#12.5#840|1#0.25#null><|1 /account 55 0#Bob''s call#abc>'),
  (1, 102, '/event/session/telco', 1, '<||><|0#3#978><|1 /account 56 2#roaming#xyz><|0#555-0100|1#555-0101>'),
  (1, 103, '/event/session', 2, '<||><||><|1 /account 57 0#short#q>');
