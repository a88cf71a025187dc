// Stand-in for the host platform: numbers the runs of a task.
package kd.isc.iscb.platform.core.dc;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;

public final class DataCopyTask {

	/** The task's number, the time of the run and a unique id. */
	public static String generateExecutionNumber(DynamicObject task) {
		return task.getString("number") + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + IDService.get().genLongId() % 100000;
	}
}
