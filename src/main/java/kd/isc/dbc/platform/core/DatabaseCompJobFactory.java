/*
 * Creates and restores DatabaseCompJob instances for the dbc_database_comp entity; restore
 * rebuilds the job from the param that getParam wrote, the comparison id.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;

public class DatabaseCompJobFactory implements DatabaseJobFactory {

	@Override
	public String getType() {
		return "DatabaseCompJob";
	}

	@Override
	public Job restore(String title, String param) {
		long id = D.l(param);
		return new DatabaseCompJob(id, title);
	}

	@Override
	public Job newJob(long id, String title) {
		return new DatabaseCompJob(id, title);
	}

	@Override
	public String getOwnerEntity() {
		return "dbc_database_comp";
	}

}
