// Stand-in for the host platform: the launcher.
// Usage: <form> <record id> <operation>... [seconds]. Runs each operation on the record through the
// form's plugin as the host does, printing the messages shown, then runs the job engine until no
// job is left, or for the given seconds.
package kd.bos.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;

public final class Launcher {

	public static void main(String[] args) throws Exception {
		int end = args.length;
		long millis = Long.MAX_VALUE / 2;
		if (end > 3 && args[end - 1].matches("\\d+")) {
			millis = Long.parseLong(args[--end]) * 1000;
		}
		operate(args[0], Long.parseLong(args[1]), Arrays.copyOfRange(args, 2, end));
		JobEngine.run(millis);
	}

	/** Runs the operations in turn on the record freshly loaded; returns the messages shown. */
	public static List<String> operate(final String form, long id, String... operations) throws ReflectiveOperationException {
		final List<String> messages = new ArrayList<String>();
		for (String operation : operations) {
			final DynamicObject record = BusinessDataServiceHelper.loadSingle(id, form);
			if (record == null) {
				throw new IllegalArgumentException(form + " " + id);
			}
			AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(ORM.meta(form + ".plugin")).newInstance();
			plugin.setView(new IFormView() {
				public String getEntityId() {
					return form;
				}

				public IDataModel getModel() {
					return new IDataModel() {
						public Object getValue(String property) {
							return record.get(property);
						}

						public DynamicObject getDataEntity() {
							return record;
						}
					};
				}

				public void showMessage(String message) {
					System.out.println(message);
					messages.add(message);
				}
			});
			BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operation);
			plugin.beforeDoOperation(before);
			if (!before.isCancel()) {
				plugin.afterDoOperation(new AfterDoOperationEventArgs(operation));
			}
		}
		return messages;
	}
}
