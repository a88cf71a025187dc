// Stand-in for the host platform: writes rows into a table in batches.
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

public final class DataBatchWriter {

	/** Inserts the rows' values of the table's columns that the rows have. */
	public static void batchInsert(JdbcConnectionWrapper cn, Table table, List<DataRow> rows) {
		if (rows.isEmpty()) {
			return;
		}
		List<Column> columns = new ArrayList<Column>();
		for (int i = 0; i < table.getFieldCount(); i++) {
			if (rows.get(0).getFieldIndex(table.getField(i).getName()) >= 0) {
				columns.add(table.getField(i));
			}
		}
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (Column c : columns) {
			names.append(names.length() > 0 ? "," : "").append(c.getBinding());
			marks.append(marks.length() > 0 ? ",?" : "?");
		}
		String sql = "INSERT INTO " + table.getQuotedName() + "(" + names + ")VALUES(" + marks + ")";
		write(cn, sql, rows, columns);
	}

	/** Sets the given fields of the rows found by their key values. */
	public static void batchUpdate(JdbcConnectionWrapper cn, Table table, List<DataRow> rows, String[] fields, List<Column> keys, Column key) {
		if (rows.isEmpty() || fields.length == 0) {
			return;
		}
		List<Column> columns = new ArrayList<Column>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(table.getQuotedName()).append(" SET ");
		for (String field : fields) {
			Column c = table.getField(field);
			sql.append(columns.isEmpty() ? "" : ",").append(c.getBinding()).append("=?");
			columns.add(c);
		}
		sql.append(" WHERE ");
		for (int i = 0; i < keys.size(); i++) {
			sql.append(i > 0 ? " AND " : "").append(keys.get(i).getBinding()).append("=?");
			columns.add(keys.get(i));
		}
		write(cn, sql.toString(), rows, columns);
	}

	private static void write(JdbcConnectionWrapper cn, String sql, List<DataRow> rows, List<Column> columns) {
		List<Integer> types = new ArrayList<Integer>();
		for (Column c : columns) {
			types.add(c.getSqlType());
		}
		List<List<Object>> batch = new ArrayList<List<Object>>(rows.size());
		for (DataRow row : rows) {
			List<Object> values = new ArrayList<Object>(columns.size());
			for (Column c : columns) {
				values.add(c.unwrap(c.narrow(row.get(c.getName()))));
			}
			batch.add(values);
		}
		DbUtil.executeBatch(cn.getConnection(), sql, batch, types);
	}
}
