// Stand-in for the host platform: an open JDBC connection of a connection record.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

public class JdbcConnectionWrapper extends ConnectionWrapper {
	private final Connection connection;
	private final JdbcConnectionFactory factory;

	JdbcConnectionWrapper(Connection connection, JdbcConnectionFactory factory) {
		this.connection = connection;
		this.factory = factory;
	}

	public Connection getConnection() {
		return connection;
	}

	@Override
	public Object getFactory() {
		return factory;
	}

	public JdbcConnectionFactory getJdbcConnectionFactory() {
		return factory;
	}

	/** The columns and primary key of the table of that name, ignoring case. */
	public Table getTable(String name) {
		try {
			String schema = connection.getSchema();
			for (String table : factory.getTables(this)) {
				if (table.equalsIgnoreCase(name)) {
					DatabaseMetaData md = connection.getMetaData();
					List<Column> fields = new ArrayList<Column>();
					try (ResultSet rs = md.getColumns(null, schema, table, null)) {
						while (rs.next()) {
							fields.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
						}
					}
					TreeMap<Integer, String> keys = new TreeMap<Integer, String>();
					try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
						while (rs.next()) {
							keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
						}
					}
					return new Table(table, fields, new ArrayList<String>(keys.values()));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据表不存在：%s", "JdbcConnectionWrapper_0", "isc-iscb-platform-core", new Object[0]), name));
	}

	@Override
	public void close() {
		DbUtil.close(connection, false);
	}
}
