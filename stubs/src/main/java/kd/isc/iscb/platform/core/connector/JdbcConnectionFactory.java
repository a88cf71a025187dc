// Stand-in for the host platform: lists tables and tells the database type of a JDBC connection.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.db.DbType;

public class JdbcConnectionFactory {
	private final DbType type;

	JdbcConnectionFactory(DbType type) {
		this.type = type;
	}

	/** The user tables of the connection's current schema. */
	public List<String> getTables(ConnectionWrapper cn) {
		Connection c = ((JdbcConnectionWrapper) cn).getConnection();
		List<String> tables = new ArrayList<String>();
		try (ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return tables;
	}

	public DbType getDatabaseType() {
		return type;
	}
}
