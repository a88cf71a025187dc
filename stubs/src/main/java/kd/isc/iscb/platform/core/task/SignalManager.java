// Stand-in for the host platform: the host's cancel signal for tasks. A thread sees the signal of
// the tasks it registered and of the owner that the job engine marked it with.
package kd.isc.iscb.platform.core.task;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.except.TaskCancelException;

public final class SignalManager {
	private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();
	private static final ThreadLocal<Set<String>> TASKS = new ThreadLocal<Set<String>>() {
		protected Set<String> initialValue() {
			return new HashSet<String>();
		}
	};
	private static final ThreadLocal<String> OWNER = new ThreadLocal<String>();

	/** A task that starts again is no longer cancelled. */
	public static void registerTask(String taskId) {
		CANCELLED.remove(taskId);
		TASKS.get().add(taskId);
	}

	public static void unregisterTask(String taskId) {
		TASKS.get().remove(taskId);
	}

	/** The host's signal: the task's jobs end at their next check. */
	public static void cancel(String taskId) {
		CANCELLED.add(taskId);
	}

	public static void markThread(String ownerId) {
		OWNER.set(ownerId);
	}

	public static void checkCancelSignal() {
		String owner = OWNER.get();
		if (owner != null && CANCELLED.contains(owner)) {
			throw new TaskCancelException(owner);
		}
		for (String task : TASKS.get()) {
			if (CANCELLED.contains(task)) {
				throw new TaskCancelException(task);
			}
		}
	}
}
