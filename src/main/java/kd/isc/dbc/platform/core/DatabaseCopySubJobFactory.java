/*
 * Restores database copy sub-jobs of type "DatabaseCopySubJob", owned by dbc_database_copy. The
 * stored parameter is the parent copy id as decimal text, which is what the job's getParam writes.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class DatabaseCopySubJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DatabaseCopySubJob";
	}

	@Override
	public Job restore(String title, String param) {
		long id = D.l(param);
		return new DatabaseCopySubJob(id, title);
	}

	@Override
	public String getOwnerEntity() {
		return "dbc_database_copy";
	}

}
