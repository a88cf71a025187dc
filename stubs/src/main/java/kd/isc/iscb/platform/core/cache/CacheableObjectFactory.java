// Stand-in for the host platform: makes the shared object of an entity record.
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;

public interface CacheableObjectFactory<T> {
	String entityType();

	T create(DynamicObject record);

	Class<T> target();

	/** The properties loaded into the record, comma-separated. */
	String getDynamicObjectSelector();
}
