/*
 * Registers the copy job type as DatabaseCopyJob; restore turns the stored param, which getParam
 * wrote as the copy id, back into a job.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;

public class DatabaseCopyJobFactory implements DatabaseJobFactory {

	public String getType() {
		return "DatabaseCopyJob";
	}

	public Job restore(String title, String param) {
		long id = D.l(param);
		return new DatabaseCopyJob(id, title);
	}

	@Override
	public Job newJob(long id, String title) {
		return new DatabaseCopyJob(id, title);
	}

	public String getOwnerEntity() {
		return "dbc_database_copy";
	}

}
