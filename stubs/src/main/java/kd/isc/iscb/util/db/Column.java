// Stand-in for the host platform: a column of a table or a result, with its JDBC type.
package kd.isc.iscb.util.db;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class Column {
	private final String name;
	private final int sqlType;
	public final String typeName;
	public final int size, scale;
	public final boolean nullable;
	boolean primaryKey;

	public Column(String name, int sqlType, String typeName, int size, int scale, boolean nullable) {
		this.name = name;
		this.sqlType = sqlType;
		this.typeName = typeName;
		this.size = size;
		this.scale = scale;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	/** The quoted name, as it stands in SQL. */
	public String getBinding() {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	public int getSqlType() {
		return sqlType;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/** The value as a JDBC parameter. */
	public Object unwrap(Object value) {
		return value;
	}

	/** A typed-in filter value as this column's value. */
	public Object toSqlParam(Object value) {
		return narrow(value);
	}

	/** The value converted to this column's Java type. */
	public Object narrow(Object v) {
		if (v == null) {
			return null;
		}
		try {
			switch (sqlType) {
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.LONGNVARCHAR:
				case Types.CLOB:
				case Types.NCLOB:
					return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v.toString();
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					return v instanceof Integer ? v : Integer.valueOf(number(v).intValue());
				case Types.BIGINT:
					return v instanceof Long ? v : Long.valueOf(number(v).longValue());
				case Types.DECIMAL:
				case Types.NUMERIC:
					return number(v);
				case Types.REAL:
					return Float.valueOf(number(v).floatValue());
				case Types.FLOAT:
				case Types.DOUBLE:
					return Double.valueOf(number(v).doubleValue());
				case Types.BOOLEAN:
				case Types.BIT:
					return v instanceof Boolean ? v : Boolean.valueOf(number(v).signum() != 0);
				case Types.DATE:
					return new java.sql.Date(millis(v));
				case Types.TIME:
					return v instanceof String ? Time.valueOf((String) v) : new Time(millis(v));
				case Types.TIMESTAMP:
					return v instanceof Timestamp ? v : new Timestamp(millis(v));
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					if (v instanceof Blob) {
						return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
					}
					return v instanceof byte[] ? v : v.toString().getBytes(StandardCharsets.UTF_8);
				default:
					return v;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return "true".equalsIgnoreCase(s) ? BigDecimal.ONE : "false".equalsIgnoreCase(s) ? BigDecimal.ZERO : new BigDecimal(s);
	}

	private static long millis(Object v) {
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v.toString().trim();
		return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s).getTime();
	}
}
