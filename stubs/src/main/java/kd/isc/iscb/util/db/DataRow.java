// Stand-in for the host platform: one row of a result, each value with its column.
package kd.isc.iscb.util.db;

public class DataRow {
	private final Column[] fields;
	private final Object[] values;

	public DataRow(Column[] fields, Object[] values) {
		this.fields = fields;
		this.values = values;
	}

	/** The value of the named field, ignoring case, or null when there is none. */
	public Object get(String name) {
		int i = getFieldIndex(name);
		return i < 0 ? null : values[i];
	}

	public int getFieldCount() {
		return fields.length;
	}

	public int size() {
		return values.length;
	}

	public String getKey(int index) {
		return fields[index].getName();
	}

	/** The index of the named field, ignoring case, or -1. */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public Object getValue(int index) {
		return values[index];
	}

	public void setValue(int index, Object value) {
		values[index] = value;
	}

	public Column getField(int index) {
		return fields[index];
	}
}
