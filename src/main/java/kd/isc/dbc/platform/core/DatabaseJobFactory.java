/*
 * Adds to the job factory contract a way to create a fresh job from an id and a title.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public interface DatabaseJobFactory extends JobFactory {
	Job newJob(long id, String title);
}
