// Stand-in for the host platform: stops the scheduled jobs of an owner.
package kd.isc.iscb.platform.core.startjob;

import kd.isc.iscb.platform.core.job.JobEngine;

public final class CronJobUtil {

	public static void disable(long ownerId) {
		JobEngine.removeCronJobs(ownerId);
	}
}
