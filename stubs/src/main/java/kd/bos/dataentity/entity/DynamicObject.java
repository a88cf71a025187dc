// Stand-in for the host platform: a record of an entity; references and entries load when first read.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.ORM;
import kd.isc.iscb.util.dt.D;

public class DynamicObject {
	private final String entity;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public DynamicObject(String entity) {
		this.entity = entity;
	}

	public String getEntityName() {
		return entity;
	}

	/** The loaded values by property; a reference p is kept as its key p_id. */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object get(String property) {
		if (!values.containsKey(property)) {
			String ref = ORM.reference(entity, property);
			if (ref != null) {
				long key = D.l(values.get(property + "_id"));
				values.put(property, key == 0 ? null : ORM.load(key, ref, null));
			} else if (ORM.entry(entity, property) != null && getPkValue() != null) {
				values.put(property, ORM.loadEntry(this, property));
			}
		}
		return values.get(property);
	}

	/** A reference takes a record or its key. */
	public void set(String property, Object value) {
		if (ORM.reference(entity, property) != null) {
			values.remove(property);
			if (value instanceof DynamicObject) {
				values.put(property, value);
				value = ((DynamicObject) value).getPkValue();
			}
			values.put(property + "_id", value);
		} else {
			values.put(property, value);
		}
	}

	public long getLong(String property) {
		return D.l(get(property));
	}

	public int getInt(String property) {
		return D.i(get(property));
	}

	public String getString(String property) {
		Object value = get(property);
		return value == null ? null : value.toString();
	}

	public DynamicObject getDynamicObject(String property) {
		return (DynamicObject) get(property);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String property) {
		return (DynamicObjectCollection) get(property);
	}

	public Object getPkValue() {
		return values.get("id");
	}
}
