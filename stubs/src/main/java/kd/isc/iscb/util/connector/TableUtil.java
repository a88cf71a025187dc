// Stand-in for the host platform: the DDL that creates a copy of a table's structure.
package kd.isc.iscb.util.connector;

import java.sql.Types;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public final class TableUtil {

	public static String createTableSQL(Table table, DbType dbType) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ");
		sql.append('"').append(dbType.qualifyTableName(table.getName())).append("\"(");
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			sql.append(i > 0 ? ", " : "").append(c.getBinding()).append(' ').append(typeOf(c));
		}
		if (!table.getPrimaryKeys().isEmpty()) {
			sql.append(", PRIMARY KEY(");
			for (int i = 0; i < table.getPrimaryKeys().size(); i++) {
				sql.append(i > 0 ? ", " : "").append(table.getPrimaryKeys().get(i).getBinding());
			}
			sql.append(')');
		}
		return sql.append(')').toString();
	}

	/** The column's type name, with its length or precision where the type takes one. */
	private static String typeOf(Column c) {
		String type = c.typeName;
		switch (c.getSqlType()) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
				type += "(" + c.size + ")";
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				type += "(" + c.size + "," + c.scale + ")";
				break;
			default:
		}
		return c.nullable ? type : type + " NOT NULL";
	}
}
