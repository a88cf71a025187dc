/*
 * Scheduled trigger for one table copy definition. Each run loads the dbc_table_copy record and
 * takes a non-blocking distributed lock for this account and copy. Only while holding it does the
 * run create a new log record through TableCopyTaskUtil. Then it marks a log left RUNNING for this
 * copy, and its RUNNING items, as ABORTED, and runs a TableCopyJob on the new log in the same
 * thread. Its settings are stored as JSON so TableCopyCronJobFactory can rebuild it.
 */
package kd.isc.dbc.platform.core;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.startjob.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class TableCopyCronJob extends AbstractCronJob implements Const {

	public static final JobFactory FACTORY = new TableCopyCronJobFactory();

	private long id;
	private String title;

	public TableCopyCronJob(String schedule, long count, long id, String title, long expireTime) {
		super(schedule, count, expireTime);
		this.id = id;
		this.title = title;
	}

	@Override
	public String getParam() {
		// These keys must match the ones TableCopyCronJobFactory.restore reads.
		Map<String, Object> param = new HashMap<String, Object>(5);
		param.put("id", id);
		param.put("schedule", getSchedule());
		param.put("title", title);
		param.put("count", getCount());
		param.put("expireTime", getExpireTime());
		return Json.toString(param);
	}

	@Override
	public void run() {
		DynamicObject tableCopy = BusinessDataServiceHelper.loadSingleFromCache(this.id, "dbc_table_copy");
		DynamicObject tableCopyLog = createByLock(RequestContext.get(), tableCopy);
		// Null when the lock is held elsewhere; this run then does nothing.
		if (tableCopyLog != null) {
			updateStateInterruptedJob();
			// Runs the copy inline and ignores the returned scheduling result.
			new TableCopyJob(D.l(tableCopyLog.getPkValue()), title).runX();
		}
	}

	private void updateStateInterruptedJob() {
		// 将定时任务被中断的主子任务修改为主被中止
		QFilter filter = new QFilter("table_copy", "=", this.id).and(new QFilter("state", "=", "RUNNING"));
		// Looks for a log of this copy that is still RUNNING, left by an interrupted earlier run.
		DynamicObject tableCopyLog = BusinessDataServiceHelper.loadSingle("dbc_table_copy_log", "id,state", new QFilter[] { filter });
		if (tableCopyLog != null) {
			// Items are aborted before the log header is saved as ABORTED.
			updateEntryStateInterruptedJob(D.l(tableCopyLog.getPkValue()));
			tableCopyLog.set("state", "ABORTED");
			SaveServiceHelper.update(new DynamicObject[] { tableCopyLog });
		}
	}

	// 将定时任务被中断的子任务修改为主被中止
	private void updateEntryStateInterruptedJob(long tableCopyLogId) {
		String sql = "UPDATE t_dbc_tc_log_items SET fstate=? WHERE fid=? and fstate=?";
		List<Object> values = D.asList("ABORTED", tableCopyLogId, "RUNNING");
		List<Integer> types = D.asList(Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
		Util.executeSQL(sql, values, types);
	}

	private DynamicObject createByLock(RequestContext ctx, DynamicObject tableCopy) {
		DynamicObject tableLog = null;
		// The key is scoped by account and copy id, so only triggers for the same copy in the same
		// account compete.
		String key = "/isc/dbc/table_copy/" + ctx.getAccountId() + "/" + tableCopy.getPkValue();
		// The lock is released when the try block ends, so it guards only the log creation, not
		// the copy run.
		try (DLock lock = DLock.create(key).fastMode()) {
			if (lock.tryLock()) {
				tableLog = TableCopyTaskUtil.create(tableCopy);
			}
		}
		return tableLog;
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public String getTitle() {
		// Cron jobs show their title with a leading "*".
		return "*" + title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
}
