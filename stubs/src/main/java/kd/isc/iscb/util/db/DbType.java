// Stand-in for the host platform: what differs between database products.
package kd.isc.iscb.util.db;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;

public class DbType {
	private final String product;

	public DbType(String product) {
		this.product = product;
	}

	/** A query that gives one row for a table with rows and none for an empty table. */
	public String emtpyTableTestSQL(Table table) {
		return "SELECT 1 FROM " + table.getQuotedName() + " FETCH FIRST 1 ROWS ONLY";
	}

	/** The table name as this database stores it. */
	public String qualifyTableName(String name) {
		return name;
	}

	/** Makes the connection stream the rows of its next query instead of holding them all. */
	public void setBigQuery(JdbcConnectionWrapper cn) {
		lazy(cn, "TRUE");
	}

	public void unsetBigQuery(JdbcConnectionWrapper cn) {
		lazy(cn, "FALSE");
	}

	private void lazy(JdbcConnectionWrapper cn, String on) {
		if ("H2".equals(product)) {
			DbUtil.executeUpdate(cn, "SET LAZY_QUERY_EXECUTION " + on);
		}
	}
}
