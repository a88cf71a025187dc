/*
 * Runs the operations of the dbc forms. Before a start on a form that has a job factory,
 * Util.checkExistsJobs receives the model and the event. After any operation, the form's entity id
 * picks a factory again. A start then submits that factory's job for the record; on a form without
 * a factory, it first creates a run log through TableCopyTaskUtil and submits a table copy job for
 * that log.
 */
package kd.isc.dbc.platform.core;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;

/**
 * Serves the forms dbc_database_copy, dbc_database_comp and dbc_table_copy: "start" submits the
 * record's job; on dbc_table_copy, "save" schedules an auto task and "disable" stops its schedule.
 */
public class DbcFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Forms without a factory skip this check.
		if ("start".equals(args.getOperateKey()) && getFactory() != null) {
			Util.checkExistsJobs(this, getModel(), args);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		DynamicObject record = getModel().getDataEntity();
		String operation = args.getOperateKey();
		DatabaseJobFactory factory = getFactory();
		if ("start".equals(operation) && factory != null) {
			submit(factory.newJob(record.getLong("id"), record.getString("name")));
		} else if ("start".equals(operation)) {
			// A null log submits nothing. Otherwise the job carries the log's key rather than the
			// task's, so each start gets its own log.
			DynamicObject log = TableCopyTaskUtil.create(record);
			if (log != null) {
				submit(new TableCopyJobFactory().newJob(D.l(log.getPkValue()), record.getString("name")));
			}
		} else if ("save".equals(operation) && "auto".equals(record.get("trigger_type"))) {
			TableCopyTaskUtil.createTimerJob(record);
		} else if ("disable".equals(operation)) {
			TableCopyTaskUtil.disableTimerJob(record);
		}
	}

	private DatabaseJobFactory getFactory() {
		String form = getView().getEntityId();
		if ("dbc_database_copy".equals(form)) {
			return new DatabaseCopyJobFactory();
		}
		return "dbc_database_comp".equals(form) ? new DatabaseCompJobFactory() : null;
	}

	private static void submit(Job job) {
		// Each job is due at the moment it is submitted.
		JobEngine.submit(job, new Timestamp(System.currentTimeMillis()));
	}
}
