// Stand-in for the host platform: the form a plugin serves.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
	String getEntityId();

	IDataModel getModel();

	void showMessage(String message);
}
