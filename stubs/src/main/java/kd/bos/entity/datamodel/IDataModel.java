// Stand-in for the host platform: the record a form shows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
	Object getValue(String property);

	DynamicObject getDataEntity();
}
