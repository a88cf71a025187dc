// Stand-in for the host platform: JDBC statements with bound values, rows read as DataRow.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.io.ObjectReader;

public final class DbUtil {

	public static int executeUpdate(Connection cn, String sql, List<Object> values, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, values, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static int executeUpdate(JdbcConnectionWrapper cn, String sql) {
		return executeUpdate(cn.getConnection(), sql, Collections.emptyList(), Collections.<Integer> emptyList());
	}

	public static void executeBatch(Connection cn, String sql, List<List<Object>> rows, List<Integer> types) {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (List<Object> row : rows) {
				bind(ps, row, types);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The first value of the first row, or null when there is no row. */
	public static Object executeScalar(Connection cn, String sql, List<Object> values, List<Integer> types) {
		DataRow row = executeRow(cn, sql, values, types);
		return row == null ? null : row.getValue(0);
	}

	public static Object executeScalar(JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
		return executeScalar(cn.getConnection(), sql, values, types);
	}

	public static Object executeScalar(JdbcConnectionWrapper cn, String sql) {
		return executeScalar(cn.getConnection(), sql, Collections.emptyList(), Collections.<Integer> emptyList());
	}

	public static DataRow executeRow(Connection cn, String sql, List<Object> values, List<Integer> types) {
		try (ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types)) {
			return reader.read();
		}
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<Object> values, List<Integer> types) {
		List<DataRow> list = new ArrayList<DataRow>();
		try (ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types)) {
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				list.add(row);
			}
		}
		return list;
	}

	public static List<DataRow> executeList(JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
		return executeList(cn.getConnection(), sql, values, types);
	}

	public static ObjectReader<DataRow> executeQuery(JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
		return executeQuery(cn.getConnection(), sql, values, types);
	}

	/** Reads the rows one at a time as they are asked for. */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> values, List<Integer> types) {
		try {
			final PreparedStatement ps = prepare(cn, sql, values, types);
			final ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			final Column[] fields = new Column[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = new Column(md.getColumnLabel(i + 1), md.getColumnType(i + 1), md.getColumnTypeName(i + 1), md.getPrecision(i + 1), md.getScale(i + 1), true);
			}
			return new ObjectReader<DataRow>() {
				public DataRow read() {
					try {
						if (!rs.next()) {
							return null;
						}
						Object[] row = new Object[fields.length];
						for (int i = 0; i < row.length; i++) {
							row[i] = fields[i].narrow(rs.getObject(i + 1));
						}
						return new DataRow(fields, row);
					} catch (SQLException e) {
						throw new IllegalStateException(e.getMessage(), e);
					}
				}

				public void close() {
					try {
						ps.close();
					} catch (SQLException e) {
						throw new IllegalStateException(e.getMessage(), e);
					}
				}
			};
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void close(Connection cn, boolean quietly) {
		try {
			if (cn != null) {
				cn.close();
			}
		} catch (SQLException e) {
			if (!quietly) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	/** About the bytes the row's values take. */
	public static int calcBytes(DataRow row) {
		int bytes = 0;
		for (int i = 0; i < row.size(); i++) {
			Object v = row.getValue(i);
			bytes += v instanceof String ? 2 * ((String) v).length() : v instanceof byte[] ? ((byte[]) v).length : 8;
		}
		return bytes;
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<Object> values, List<Integer> types) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		bind(ps, values, types);
		return ps;
	}

	private static void bind(PreparedStatement ps, List<Object> values, List<Integer> types) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null) {
				ps.setNull(i + 1, types.get(i));
			} else {
				ps.setObject(i + 1, values.get(i));
			}
		}
	}
}
