/*
 * Creates and restores TableCopyJob instances for dbc_table_copy_log records. The stored parameter
 * is the log id as decimal text, and newJob and restore build the same kind of job.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;

public class TableCopyJobFactory implements DatabaseJobFactory {

	@Override
	public String getType() {
		return "DBC_TABLECOPY";
	}

	@Override
	public Job restore(String title, String param) {
		long id = D.l(param);
		return new TableCopyJob(id, title);
	}

	@Override
	public String getOwnerEntity() {
		return "dbc_table_copy_log";
	}

	@Override
	public Job newJob(long id, String title) {
		return new TableCopyJob(id, title);
	}

}
