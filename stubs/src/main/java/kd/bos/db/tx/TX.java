// Stand-in for the host platform: connections to the host's system database, whose JDBC URL is
// the setting iscb.url.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class TX {
	public static final String DEFAULT_URL = "jdbc:h2:./data/iscb";

	public static Connection getConnection(String route, boolean readOnly) {
		if (!"ISCB".equals(route)) {
			throw new IllegalArgumentException(route);
		}
		try {
			return DriverManager.getConnection(System.getProperty("iscb.url", DEFAULT_URL), "sa", "");
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** A connection of its own, outside any transaction of the caller. */
	public static Connection __getAloneConnection(String route, boolean readOnly, String table, String... tables) {
		return getConnection(route, readOnly);
	}
}
