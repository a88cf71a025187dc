// Stand-in for the host platform: thrown once the host cancels a task.
package kd.isc.iscb.util.except;

import kd.bos.dataentity.resource.ResManager;

public class TaskCancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TaskCancelException(String taskId) {
		super(String.format(ResManager.loadKDString("任务已取消：%s", "TaskCancelException_0", "isc-iscb-util", new Object[0]), taskId));
	}
}
