/*
 * Runs the top-level step of a database copy. It marks the copy record RUNNING, builds or resets
 * one item row per table, rolls item states up into the copy record, and submits
 * DatabaseCopySubJob instances with the same id while any table is still READY. On the first run
 * it lists the source tables, filters them through the inclusive and exclusive patterns, and
 * inserts the kept ones as READY items. A later run keeps the existing items and returns only
 * unfinished ones to READY. Any throwable ends in setFailed, so run itself never throws.
 */
package kd.isc.dbc.platform.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.data.fsm.FSM;

/*
 * 迁移主任务
 */
public class DatabaseCopyJob implements Job {
	/**
	 * Id of the copy record: the job param, the owner id, the SignalManager key, and the fid in
	 * every statement below.
	 */
	private long id;
	private String title;
	/**
	 * Filled only by initTablePatterns on a first run; transient, so Java serialization skips
	 * them, and restore rebuilds the job from id and title alone.
	 */
	private transient FSM inclusive_tab_patterns, exclusive_tab_patterns;
	/**
	 * Loaded at the start of run and read by the helpers; its start_time is reset so that
	 * updateProgress measures elapsed time from this run.
	 */
	private transient DynamicObject dbc;

	public DatabaseCopyJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getParam() {
		return String.valueOf(id);
	}

	public String getTitle() {
		return title;
	}

	public JobFactory getFactory() {
		return new DatabaseCopyJobFactory();
	}

	public long getOwnerId() {
		return id;
	}

	/**
	 * The id stays registered with SignalManager only while run executes; the finally block
	 * unregisters it even if run throws.
	 */
	public Returns runX() {
		SignalManager.registerTask(String.valueOf(id));
		try {
			run();
			return Returns.DESTRUCTION;
		} finally {
			SignalManager.unregisterTask(String.valueOf(id));
		}
	}
	
	public void run() {
		try {
			setRunning();
			//上下文缓存
			dbc = DatabaseCopySchema.get(id).getDynamicObject();
			dbc.set("start_time", new Timestamp(System.currentTimeMillis()));
			// 从源库获取表列表，保存到DB
			// 按照条件过滤表（包含/不包含）
			int table_count = createTableItems();
			// 更新进度，仍有待迁移的表时创建子任务
			if (updateProgress(dbc, null)) {
				// 创建N个迁移执行实例
				createSubJobs(table_count);
			}
		} catch (Throwable e) {
			// Catching Throwable keeps errors, not just exceptions, from escaping, and records
			// them on the copy row.
			setFailed(e);
		}
	}

	private void createSubJobs(int table_count) {
		// Never more threads than tables and never fewer than one: 3 tables with max_threads 8
		// gives 3 sub jobs, and max_threads 0 gives 1.
		int maxThreads = Math.max(1, Math.min(table_count, dbc.getInt("max_threads")));
		long now = System.currentTimeMillis();
		for (int i = 0; i < maxThreads; i++) {
			String subTitle = title + "(" + (i + 1) + ")";
			Job job = new DatabaseCopySubJob(id, subTitle);
			// Start times are staggered by 100 ms, so the third sub job is scheduled at now + 200.
			JobEngine.submit(job, new Timestamp(now + i * 100));
		}
	}

	private void setFailed(Throwable e) {
		String sql = "UPDATE t_dbc_database_copy SET fremark=?, fremark_tag=?, fstate='FAILED', fend_time=? WHERE fid=?";
		// The short remark is trimmed to 80 while fremark_tag keeps the full string form of the
		// throwable.
		String remark = StringUtil.trim(StringUtil.getCascadeMessage(e), 80);
		String remark_tag = StringUtil.toString(e);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<Object> values = D.asList(remark, remark_tag, now, id);
		List<Integer> types = D.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private int createTableItems() {
		// Existing items mean an earlier run, so the source is not listed again and the table set
		// stays as first saved; the count then includes finished items.
		int table_count = getTableCountFromItems();
		if (table_count > 0)
			resetTableState();
		else {
			initTablePatterns(dbc);
			List<String> tables = getSourceDbTables();
			List<List<Object>> batch = filterTables(tables);
			saveTableItems(batch);
			// ftable_count is written only on this first-run path.
			updateTableCount(table_count = batch.size());
		}
		return table_count;
	}

	private void resetTableState() {
		// SUCCESS and OMITTED items are left as they are, so a rerun copies only failed,
		// interrupted or aborted tables, with their counters set back to -1.
		String sql = "UPDATE t_dbc_database_copy_items SET fstate='READY',fend_time=null,felapsed_time=0,frow_count=-1,fcomplete_count=-1,fbytes_count=-1 WHERE FID=? AND fstate IN('FAILED','RUNNING','ABORTED')";
		List<Object> values = D.asList(id);
		List<Integer> types = D.asList(Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private void updateTableCount(int table_count) {
		String sql = "UPDATE t_dbc_database_copy SET ftable_count=? WHERE fid=?";
		List<Object> values = D.asList(table_count, id);
		List<Integer> types = D.asList(Types.INTEGER, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private void saveTableItems(List<List<Object>> batch) {
		// With no kept tables no connection is opened; updateProgress then finds no items and
		// calcState yields SUCCESS.
		if (!batch.isEmpty()) {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				// Only the four bound values vary; the row count of -1, the READY state and the
				// blank remark are fixed for new items.
				String sql = "INSERT INTO t_dbc_database_copy_items(fid,fentryid,fseq,ftable_name,frow_count,fstate,fremark)VALUES(?,?,?,?,-1,'READY',' ')";
				List<Integer> types = D.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR);
				DbUtil.executeBatch(cn, sql, batch, types);
			} finally {
				DbUtil.close(cn, true);
			}
		}
	}

	private void setRunning() {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Clears the remark and tag left by an earlier failure.
		String sql = "UPDATE t_dbc_database_copy SET fstart_time=?, fstate=?, fremark=' ', fremark_tag = null WHERE fid=?";
		List<Object> values = D.asList(now, "RUNNING", id);
		List<Integer> types = D.asList(Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private static Map<String, Integer> queryEntryStates(long id) {
		// One row per state, holding its item count and the sum of its byte counts.
		String sql = "SELECT fstate, count(*) as fcount, sum(fbytes_count) as fbytes FROM t_dbc_database_copy_items WHERE fid=? GROUP BY fstate";
		List<Object> values = D.asList(id);
		List<Integer> types = D.asList(Types.BIGINT);
		Connection cn = TX.getConnection("ISCB", true);
		try {
			long totalBytes = 0;
			Map<String, Integer> progress = new HashMap<String, Integer>(8);
			for (DataRow row : DbUtil.executeList(cn, sql, values, types)) {
				progress.put(D.s(row.get("fstate")), D.i(row.get("fcount")));
				totalBytes += D.l(row.get("fbytes"));
			}
			// The byte sum is stored in megabytes, rounded up: 1,572,864 bytes is 1.5 MB and
			// becomes 2.
			progress.put("TOTAL_BYTES", (int) Math.ceil(totalBytes / (1024 * 1024.0)));
			return progress;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Package-visible and static so other classes here can recompute progress with a cause. It
	 * returns true only when some item is still READY, which is what makes run start sub jobs.
	 */
	static boolean updateProgress(DynamicObject dbc, Throwable cause) {
		long id = dbc.getLong("id");
		Map<String, Integer> progress = queryEntryStates(id);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long millis = now.getTime() - D.t(dbc.get("start_time")).getTime();
		// Seconds are rounded up to one decimal: 1,234 ms becomes 1.3.
		BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000d).setScale(1, RoundingMode.CEILING);
		int successCount = D.i(progress.remove("SUCCESS"));
		int omittedCount = D.i(progress.remove("OMITTED"));
		int failedCount = D.i(progress.remove("FAILED"));
		int totalBytes = D.i(progress.remove("TOTAL_BYTES"));
		int abortedCount = D.i(progress.get("ABORTED"));
		int readyCount = D.i(progress.get("READY"));
		int runningCount = D.i(progress.get("RUNNING"));
		String state = calcState(failedCount, abortedCount, readyCount, runningCount, cause);
		// The end time is cleared while the copy is still RUNNING and set for every final state.
		Timestamp endTime = "RUNNING".equals(state) ? null : now;
		String sql = "UPDATE t_dbc_database_copy SET fsuccess_count=?,fomitted_count=?,ffailed_count=?, fstate=?,fend_time=?,felapsed_time=?,fbytes_count=? WHERE fid=?";
		List<Object> values = D.asList(successCount, omittedCount, failedCount, state, endTime, elapsedTime, totalBytes, id);
		List<Integer> types = D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.DECIMAL, Types.INTEGER, Types.BIGINT);
		Util.executeSQL(sql, values, types);
		return (readyCount > 0);
	}

	/**
	 * The order sets precedence: RUNNING comes first, then ABORTED, then FAILED, then SUCCESS.
	 * READY counts as RUNNING unless the cause is a cancel, and as ABORTED when it is.
	 */
	private static String calcState(int failedCount, int abortedCount, int readyCount, int runningCount, Throwable cause) {
		if (runningCount > 0)
			return "RUNNING";
		if (readyCount > 0 && !(cause instanceof TaskCancelException))
			return "RUNNING";
		if (abortedCount > 0 || readyCount > 0)
			return "ABORTED";
		if (failedCount > 0)
			return "FAILED";
		return "SUCCESS";
	}

	private List<List<Object>> filterTables(List<String> tables) {
		List<List<Object>> batch = new ArrayList<List<Object>>();
		for (String table : tables) {
			// The sequence counts only kept tables: of A, B and C with B excluded, A gets 1 and C
			// gets 2. Each item gets a fresh id from IDService.
			if (Util.isRequired(table, inclusive_tab_patterns, exclusive_tab_patterns))
				batch.add(D.asList(id, IDService.get().genLongId(), batch.size() + 1, table));
		}
		return batch;
	}

	private List<String> getSourceDbTables() {
		long srcDbId = dbc.getLong("src_db_id");
		// try-with-resources closes the source connection once the list is read.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(srcDbId)) {
			JdbcConnectionFactory factory = (JdbcConnectionFactory) cn.getFactory();
			return factory.getTables(cn);
		}
	}

	private void initTablePatterns(DynamicObject dbc) {
		inclusive_tab_patterns = Util.parseTablePatterns(D.s(dbc.get("inclusive_tab_patterns")));
		exclusive_tab_patterns = Util.parseTablePatterns(D.s(dbc.get("exclusive_tab_patterns")));
	}

	private int getTableCountFromItems() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "SELECT COUNT(*) FROM t_dbc_database_copy_items WHERE fid=?";
			return D.i(DbUtil.executeScalar(cn, sql, D.asList(id), D.asList(Types.BIGINT)));
		} finally {
			DbUtil.close(cn, true);
		}
	}

}
