// Stand-in for the host platform: a table's columns and primary key, read from the database.
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;

public class Table implements Schema {
	private final String name;
	private final List<Column> fields;
	private final List<Column> primaryKeys = new ArrayList<Column>();

	public Table(String name, List<Column> fields, List<String> keys) {
		this.name = name;
		this.fields = fields;
		for (String key : keys) {
			Column c = getField(key);
			c.primaryKey = true;
			primaryKeys.add(c);
		}
	}

	public String getName() {
		return name;
	}

	public String getQuotedName() {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	public int getFieldCount() {
		return fields.size();
	}

	public Column getField(int index) {
		return fields.get(index);
	}

	@Override
	public Column getField(String name) {
		for (Column c : fields) {
			if (c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	public boolean hasField(String name) {
		return getField(name) != null;
	}

	/** The key columns in key order; empty for a table without a primary key. */
	public List<Column> getPrimaryKeys() {
		return primaryKeys;
	}

	/** The key column of a single-column key, else null. */
	public Column getPrimaryKey() {
		return primaryKeys.size() == 1 ? primaryKeys.get(0) : null;
	}
}
