// Stand-in for the host platform: entities stored in the system database, as the metadata files
// iscb-entities.properties (the host's) and entities.properties (this application's) describe them.
// Entity x: table <x.table>, key fid; property p: column fp; reference <x.ref.p>: column fp_id;
// entry <x.entry.p>: rows of that entity keyed fentryid, parent fid, order fseq.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

public final class ORM {
	private static final Properties META = new Properties();

	static {
		for (String name : new String[] { "iscb-entities.properties", "entities.properties" }) {
			try (InputStream in = ORM.class.getClassLoader().getResourceAsStream(name)) {
				META.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException(name, e);
			}
		}
	}

	/** A value of the metadata, such as x.plugin. */
	public static String meta(String key) {
		return META.getProperty(key);
	}

	public static String reference(String entity, String property) {
		return META.getProperty(entity + ".ref." + property);
	}

	public static String entry(String entity, String property) {
		return META.getProperty(entity + ".entry." + property);
	}

	private static String table(String entity) {
		String table = META.getProperty(entity + ".table");
		if (table == null) {
			throw new IllegalArgumentException(entity);
		}
		return table;
	}

	private static String key(String entity) {
		return isEntry(entity) ? "fentryid" : "fid";
	}

	private static boolean isEntry(String entity) {
		for (String name : META.stringPropertyNames()) {
			if (name.contains(".entry.") && entity.equals(META.getProperty(name))) {
				return true;
			}
		}
		return false;
	}

	public static String column(String entity, String property) {
		if ("id".equals(property)) {
			return key(entity);
		}
		return "f" + property + (reference(entity, property) != null ? "_id" : "");
	}

	/** The property of a column of a table keyed by key. */
	private static String property(String key, String column) {
		column = column.toLowerCase(Locale.ENGLISH);
		return column.equals(key) ? "id" : column.substring(1);
	}

	/** The record of that key, with only the selected properties and the key when a selector is given. */
	public static DynamicObject load(Object pk, String entity, String selector) {
		return load(entity, selector, new QFilter[] { new QFilter("id", "=", pk) });
	}

	public static DynamicObject load(String entity, String selector, QFilter[] filters) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder where = new StringBuilder();
		for (QFilter filter : filters) {
			where.append(where.length() > 0 ? " AND " : "").append(filter.toSQL(entity, values));
		}
		List<DynamicObject> list = query(entity, selector, where.toString(), values);
		return list.isEmpty() ? null : list.get(0);
	}

	public static DynamicObjectCollection loadEntry(DynamicObject parent, String property) {
		List<Object> values = new ArrayList<Object>();
		values.add(parent.getPkValue());
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.addAll(query(entry(parent.getEntityName(), property), null, "fid = ? ORDER BY fseq", values));
		return rows;
	}

	private static List<DynamicObject> query(String entity, String selector, String where, List<Object> values) {
		String key = key(entity);
		String columns = "*";
		if (selector != null) {
			Set<String> names = new LinkedHashSet<String>();
			names.add(key);
			for (String property : selector.split(",")) {
				names.add(column(entity, property.trim()));
			}
			columns = String.join(",", names);
		}
		String sql = "SELECT " + columns + " FROM " + table(entity) + " WHERE " + where;
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		Connection cn = TX.getConnection("ISCB", true);
		try {
			for (DataRow row : DbUtil.executeList(cn, sql, values, Collections.nCopies(values.size(), Types.NULL))) {
				DynamicObject o = new DynamicObject(entity);
				for (int i = 0; i < row.size(); i++) {
					o.getValues().put(property(key, row.getKey(i)), row.getValue(i));
				}
				list.add(o);
			}
		} finally {
			DbUtil.close(cn, true);
		}
		return list;
	}

	/** Inserts or updates the record's loaded or set properties, stamping modifytime. */
	public static void save(DynamicObject o) {
		String table = table(o.getEntityName());
		String key = key(o.getEntityName());
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		Connection cn = TX.getConnection("ISCB", false);
		try {
			try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1=0")) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String property = property(key, md.getColumnLabel(i));
					if ("modifytime".equals(property)) {
						o.getValues().put(property, new Timestamp(System.currentTimeMillis()));
					}
					if (o.getValues().containsKey(property)) {
						columns.add(md.getColumnLabel(i));
						values.add(o.getValues().get(property));
					}
				}
			}
			String marks = String.join(",", Collections.nCopies(values.size(), "?"));
			String sql = "MERGE INTO " + table + "(" + String.join(",", columns) + ") KEY(" + key + ") VALUES(" + marks + ")";
			DbUtil.executeUpdate(cn, sql, values, Collections.nCopies(values.size(), Types.NULL));
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
