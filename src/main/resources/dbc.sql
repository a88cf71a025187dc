-- The schema of the database copy tool in the host's system database.
CREATE TABLE IF NOT EXISTS t_dbc_database (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fdblink_id BIGINT);

CREATE TABLE IF NOT EXISTS t_dbc_database_copy (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255),
	fsrc_db_id BIGINT, ftar_db_id BIGINT, fbatch_size INT DEFAULT 1000, fmax_threads INT DEFAULT 1,
	fauto_create_table BOOLEAN DEFAULT FALSE, finclusive_tab_patterns VARCHAR(2000), fexclusive_tab_patterns VARCHAR(2000),
	flog_tab_patterns VARCHAR(2000), fstate VARCHAR(20), fstart_time TIMESTAMP, fend_time TIMESTAMP, felapsed_time DECIMAL(19,1),
	ftable_count INT DEFAULT 0, fsuccess_count INT DEFAULT 0, fomitted_count INT DEFAULT 0, ffailed_count INT DEFAULT 0,
	fbytes_count INT DEFAULT 0, fremark VARCHAR(255), fremark_tag CLOB);
CREATE TABLE IF NOT EXISTS t_dbc_database_copy_items (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, ftable_name VARCHAR(255),
	frow_count BIGINT, fcomplete_count BIGINT, fbytes_count BIGINT, fstate VARCHAR(20), fremark VARCHAR(4000), fremark_tag CLOB,
	fstart_time TIMESTAMP, fend_time TIMESTAMP, felapsed_time DECIMAL(19,1));

CREATE TABLE IF NOT EXISTS t_dbc_database_comp (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255),
	fsrc_db_id BIGINT, ftar_db_id BIGINT, fbatch_size INT DEFAULT 1000, fmax_threads INT DEFAULT 1,
	finclusive_tab_patterns VARCHAR(2000), fexclusive_tab_patterns VARCHAR(2000), flog_tab_patterns VARCHAR(2000),
	fstate VARCHAR(20), fstart_time TIMESTAMP, fend_time TIMESTAMP, felapsed_time DECIMAL(19,1), ftable_count INT DEFAULT 0,
	fequiv_count INT DEFAULT 0, fdiff_count INT DEFAULT 0, fomitted_count INT DEFAULT 0, ffailed_count INT DEFAULT 0,
	fbytes_count INT DEFAULT 0, fremark VARCHAR(255), fremark_tag CLOB);
CREATE TABLE IF NOT EXISTS t_dbc_database_comp_items (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, ftable_name VARCHAR(255),
	frow_count BIGINT, fcomp_count BIGINT, fbytes_count BIGINT, fstate VARCHAR(20), fremark VARCHAR(4000), fremark_tag CLOB,
	fstart_time TIMESTAMP, fend_time TIMESTAMP, felapsed_time DECIMAL(19,1));

CREATE TABLE IF NOT EXISTS t_dbc_schema (fid BIGINT PRIMARY KEY, ftable_name VARCHAR(255));

CREATE TABLE IF NOT EXISTS t_dbc_table_copy (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255),
	fsrc_db_id BIGINT, ftar_db_id BIGINT, fbatch_size INT DEFAULT 1000, fauto_create_table BOOLEAN DEFAULT FALSE,
	ftrigger_type VARCHAR(20), fschedule VARCHAR(100), finterval VARCHAR(20), fvalidated_time TIMESTAMP, fexpired_time TIMESTAMP,
	ftrigged_time TIMESTAMP, ftrigged_count INT DEFAULT 0 NOT NULL);
CREATE TABLE IF NOT EXISTS t_dbc_table_copy_tables (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fschema_id BIGINT,
	ffilter VARCHAR(4000), fdefine_condition VARCHAR(2000), flink VARCHAR(10));

CREATE TABLE IF NOT EXISTS t_dbc_table_copy_log (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstate VARCHAR(20), fhost VARCHAR(255),
	fsuccess_count INT, ffailed_count INT, fomitted_count INT, ftotal_bytes_count BIGINT, ftable_count INT, fcreator BIGINT,
	fstart_time TIMESTAMP, fend_time TIMESTAMP, fmodifytime TIMESTAMP, fsrc_db_id BIGINT, ftar_db_id BIGINT, ftable_copy_id BIGINT,
	fbatch_size INT, fauto_create_table BOOLEAN, ftotal_elapsed_time DECIMAL(19,1));
CREATE TABLE IF NOT EXISTS t_dbc_tc_log_items (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, ftable_name VARCHAR(255),
	ffilter VARCHAR(4000), fdefine_condition VARCHAR(2000), flink VARCHAR(10), frow_count BIGINT, fcomplete_count BIGINT,
	fbytes_count BIGINT, fstate VARCHAR(20), ftable_remark VARCHAR(4000), ftable_remark_tag CLOB, ftable_start_time TIMESTAMP,
	ftable_end_time TIMESTAMP, felapsed_time DECIMAL(19,1));
