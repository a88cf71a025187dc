/*
 * Runs the top-level step of one database comparison, identified by id. It marks the comparison
 * RUNNING, loads its cached configuration, and creates or resets one item row per source table. It
 * then rolls the item states up into t_dbc_database_comp and, while items are still READY, submits
 * worker sub-jobs that carry the same id. The item rows in t_dbc_database_comp_items are the state
 * shared with those sub-jobs. Any throwable raised inside run is recorded by marking the
 * comparison FAILED.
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

public class DatabaseCompJob implements Job {

	private long id;
	private String title;

	/**
	 * Set by initTablePatterns only when no item rows exist yet, and read only by filterTables.
	 */
	private transient FSM inclusive_tab_patterns;
	private transient FSM exclusive_tab_patterns;
	/**
	 * Configuration loaded in run from DatabaseCompSchema; its start_time is overwritten in memory
	 * so updateProgress measures elapsed time from this run.
	 */
	private transient DynamicObject dbc;

	public DatabaseCompJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	@Override
	public String getParam() {
		// The comparison id as text; DatabaseCompJobFactory.restore parses it back with D.l to
		// rebuild the job.
		return String.valueOf(id);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return new DatabaseCompJobFactory();
	}

	@Override
	public long getOwnerId() {
		return id;
	}
	
	@Override
	public Returns runX() {
		// The registration is keyed by the id string and removed in finally, so a run that throws
		// still unregisters.
		SignalManager.registerTask(String.valueOf(id));
		try {
			this.run();
			return Returns.DESTRUCTION;
		} finally {
			SignalManager.unregisterTask(String.valueOf(id));
		}
	}

	public void run() {
		try {
			// Writes RUNNING and the start time before any other work and clears the remarks of an
			// earlier run.
			setRunning();
			dbc = DatabaseCompSchema.get(id).getDynamicObject();
			dbc.set("start_time", new Timestamp(System.currentTimeMillis()));
			int table_count = createTableItems();
			// Sub-jobs are only submitted while READY items exist; if every item already finished
			// (for example all EQUIV on a rerun), the computed state is final and nothing more
			// runs.
			if (updateProgress(dbc, null)) {
				createSubJobs(table_count);
			}
		} catch (Throwable e) {
			setFailed(e);
		}
	}

	private void createSubJobs(int table_count) {
		// Clamps the worker count between 1 and the table count; for example 3 tables with
		// max_threads 8 gives 3 sub-jobs, and max_threads 0 gives 1.
		int maxThreads = Math.max(1, Math.min(table_count, dbc.getInt("max_threads")));
		long now = System.currentTimeMillis();
		for (int i = 0; i < maxThreads; i++) {
			String subTitle = title + "(" + (i + 1) + ")";
			// All sub-jobs share the comparison id and therefore the same item rows; titles are
			// numbered from 1, as in title(1), title(2).
			Job job = new DatabaseCompSubJob(id, subTitle);
			JobEngine.submit(job, new Timestamp(now + i * 100)); // stagger sub-job start times
		}
	}

	private void setFailed(Throwable e) {
		String sql = "UPDATE t_dbc_database_comp SET fremark=?, fremark_tag=?, fstate='FAILED', fend_time=? WHERE fid=?";
		// The remark gets the cascaded message shortened with a limit of 80, while fremark_tag
		// keeps StringUtil.toString(e).
		String remark = StringUtil.trim(StringUtil.getCascadeMessage(e), 80);
		String remark_tag = StringUtil.toString(e);
		Timestamp now = new Timestamp(System.currentTimeMillis());

		List<Object> values = D.asList(remark, remark_tag, now, id);
		List<Integer> types = D.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private int createTableItems() {
		// Existing rows mean a rerun, so they are reused and partly reset; otherwise source tables
		// are listed, filtered and inserted as new items.
		int table_count = getTableCountFromItems();
		if (table_count > 0) {
			resetTableState();
		} else {
			initTablePatterns(dbc);
			List<String> tables = getSourceDbTables();
			List<List<Object>> batch = filterTables(tables);
			saveTableItems(batch);
			// Assigns inline so the method returns the number of inserted items, which is 0 when
			// no table passed the filter.
			updateTableCount(table_count = batch.size());
		}
		return table_count;
	}

	private void resetTableState() {
		// Only FAILED, DIFF, RUNNING and ABORTED rows go back to READY; EQUIV and OMITTED rows
		// keep their results. The counts return to -1, the value a new row gets in saveTableItems.
		String sql = "UPDATE t_dbc_database_comp_items SET fstate='READY',fend_time=null,felapsed_time=0,frow_count=-1,fcomp_count=-1,fbytes_count=-1 WHERE FID=? AND fstate IN('FAILED','DIFF','RUNNING','ABORTED')";
		List<Object> values = D.asList(id);
		List<Integer> types = D.asList(Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private void updateTableCount(int table_count) {
		String sql = "UPDATE t_dbc_database_comp SET ftable_count=? WHERE fid=?";
		List<Object> values = D.asList(table_count, id);
		List<Integer> types = D.asList(Types.INTEGER, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private void saveTableItems(List<List<Object>> batch) {
		if (!batch.isEmpty()) {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				// Each batch row supplies fid, fentryid, fseq and ftable_name in the order built
				// by filterTables; the other columns get fixed initial values.
				String sql = "INSERT INTO t_dbc_database_comp_items(fid,fentryid,fseq,ftable_name,frow_count,fstate,fremark)VALUES(?,?,?,?,-1,'READY',' ')";
				List<Integer> types = D.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR);
				DbUtil.executeBatch(cn, sql, batch, types);
			} finally {
				DbUtil.close(cn, true);
			}
		}
	}

	private void setRunning() {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sql = "UPDATE t_dbc_database_comp SET fstart_time=?, fstate=?, fremark=' ', fremark_tag = null WHERE fid=?";
		List<Object> values = D.asList(now, "RUNNING", id);
		List<Integer> types = D.asList(Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	/**
	 * Returns item counts keyed by state, plus a TOTAL_BYTES entry holding the summed fbytes_count
	 * converted to megabytes.
	 */
	private static Map<String, Integer> queryEntryStates(long id) {
		String sql = "SELECT fstate, count(*) as fcount, sum(fbytes_count) as fbytes FROM t_dbc_database_comp_items WHERE fid=? GROUP BY fstate";
		List<Object> values = D.asList(id);
		List<Integer> types = D.asList(Types.BIGINT);
		Connection cn = TX.getConnection("ISCB", true);
		try {
			long totalBytes = 0;
			Map<String, Integer> progress = new HashMap<>(8);
			for (DataRow row : DbUtil.executeList(cn, sql, values, types)) {
				progress.put(D.s(row.get("fstate")), D.i(row.get("fcount")));
				totalBytes += D.l(row.get("fbytes"));
			}
			// Rounds up to whole megabytes; for example 1,572,864 bytes is 1.5 MB and is stored as
			// 2.
			progress.put("TOTAL_BYTES", (int) Math.ceil(totalBytes / (1024.0 * 1024.0)));
			return progress;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Static so it can be called with any loaded comparison object. It rewrites the aggregate
	 * counts, state, elapsed time and end time, then returns true while READY items remain. cause
	 * matters only for the state choice in calcState.
	 */
	static boolean updateProgress(DynamicObject dbc, Throwable cause) {
		long id = dbc.getLong("id");
		Map<String, Integer> progress = queryEntryStates(id);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long millis = now.getTime() - D.t(dbc.get("start_time")).getTime();
		// Seconds rounded up to one decimal place; for example 1234 ms gives 1.234 and is stored
		// as 1.3.
		BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING);
		int equivCount = D.i(progress.get("EQUIV"));
		int omittedCount = D.i(progress.get("OMITTED"));
		int failedCount = D.i(progress.get("FAILED"));
		int diffCount = D.i(progress.get("DIFF"));
		int totalBytes = D.i(progress.get("TOTAL_BYTES"));
		int abortedCount = D.i(progress.get("ABORTED"));

		int readyCount = D.i(progress.get("READY"));
		int runningCount = D.i(progress.get("RUNNING"));
		String state = calcState(diffCount, failedCount, abortedCount, runningCount, readyCount, cause);
		// The end time stays null while the comparison is RUNNING and is stamped once any final
		// state is reached.
		Timestamp endTime = "RUNNING".equals(state) ? null : now;
		String sql = "UPDATE t_dbc_database_comp SET fequiv_count=?,fomitted_count=?,ffailed_count=?, fstate=?,fend_time=?,felapsed_time=?,fbytes_count=?,fdiff_count=? WHERE fid=?";
		List<Object> values = D.asList(equivCount, omittedCount, failedCount, state, endTime, elapsedTime, totalBytes, diffCount, id);
		List<Integer> types = D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.DECIMAL, Types.INTEGER, Types.INTEGER, Types.BIGINT);
		Util.executeSQL(sql, values, types);
		return readyCount > 0;
	}

	/**
	 * Checks in priority order: RUNNING, then READY unless cancelled, then ABORTED (or READY when
	 * cancelled), FAILED, DIFF, and EQUIV last. A run with no items at all comes out EQUIV.
	 */
	private static String calcState(int diffCount, int failedCount, int abortedCount, int runningCount, int readyCount, Throwable cause) {
		if (runningCount > 0) {
			return "RUNNING";
		} else if (readyCount > 0 && !(cause instanceof TaskCancelException)) {
			return "RUNNING";
		} else if (abortedCount > 0 || readyCount > 0) {
			return "ABORTED";
		} else if (failedCount > 0) {
			return "FAILED";
		} else if (diffCount > 0) {
			return "DIFF";
		} else {
			return "EQUIV";
		}
	}

	/**
	 * Keeps only the tables the patterns accept, giving each one a new entry id.
	 */
	private List<List<Object>> filterTables(List<String> tables) {
		List<List<Object>> batch = new ArrayList<>();
		for (String table : tables) {
			if (Util.isRequired(table, inclusive_tab_patterns, exclusive_tab_patterns)) {
				// fseq counts 1-based over kept tables only; for tables a, b, c with b excluded, a
				// gets 1 and c gets 2.
				batch.add(D.asList(id, IDService.get().genLongId(), batch.size() + 1, table));
			}
		}
		return batch;
	}

	private List<String> getSourceDbTables() {
		long srcDbId = dbc.getLong("src_db_id");
		// try-with-resources closes the source connection once the table list has been read.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(srcDbId)) {
			JdbcConnectionFactory factory = (JdbcConnectionFactory) cn.getFactory();
			return factory.getTables(cn);
		}
	}	

	private void initTablePatterns(DynamicObject dbc) {
		this.inclusive_tab_patterns = Util.parseTablePatterns(D.s(dbc.get("inclusive_tab_patterns")));
		this.exclusive_tab_patterns = Util.parseTablePatterns(D.s(dbc.get("exclusive_tab_patterns")));
	}

	/**
	 * A nonzero count shows that an earlier run already created items for this comparison.
	 */
	private int getTableCountFromItems() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "SELECT COUNT(*) FROM t_dbc_database_comp_items WHERE fid=?";
			return D.i(DbUtil.executeScalar(cn, sql, D.asList(id), D.asList(Types.BIGINT)));
		} finally {
			DbUtil.close(cn, true);
		}
	}

}
