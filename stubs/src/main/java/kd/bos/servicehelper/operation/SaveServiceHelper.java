// Stand-in for the host platform: saves entity records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public final class SaveServiceHelper {

	public static void save(DynamicObject[] objects) {
		for (DynamicObject o : objects) {
			ORM.save(o);
		}
	}

	/** Writes the loaded properties of records that exist. */
	public static void update(DynamicObject[] objects) {
		save(objects);
	}
}
