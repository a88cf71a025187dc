-- Stand-in for the host platform: the host's connection records, each a JDBC URL, user and password.
CREATE TABLE IF NOT EXISTS t_isc_database_link (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255),
	furl VARCHAR(1000), fuser VARCHAR(100), fpassword VARCHAR(100));
