// Stand-in for the host platform: loads and makes entity records.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

	public static DynamicObject loadSingle(Object pk, String entity) {
		return ORM.load(pk, entity, null);
	}

	public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
		return ORM.load(entity, selector, filters);
	}

	/** This stand-in keeps no cache: the record is read anew. */
	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(entity);
	}
}
