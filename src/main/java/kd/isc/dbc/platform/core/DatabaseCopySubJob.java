/*
 * Copies the tables of one database copy, one item row of t_dbc_database_copy_items per run. A run
 * claims a READY item by a conditional update to RUNNING and copies the source table into the
 * target in batches. It then writes a final state (SUCCESS, OMITTED, FAILED or ABORTED) with row,
 * byte and elapsed-time figures. The atomic counters are written by the copying thread and read by
 * progress refreshes, which store them on the item row. After each item the parent copy's progress
 * is updated. runX asks for an immediate rerun to take the next item, or destroys the job when no
 * item was taken or Util.isEnd reports the end.
 */
package kd.isc.dbc.platform.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataBatchWriter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

public final class DatabaseCopySubJob implements Job {

	/**
	 * Parent copy id: it is returned as the stored parameter and the owner id, and used as the fid
	 * filter when looking for READY items.
	 */
	private long id;
	private String title;

	private DatabaseCopySchema dbc;
	/**
	 * Item row (fentryid, ftable_name) being copied, or null between items. The progress methods
	 * copy it into a local first because it can be cleared while they run.
	 */
	private DataRow current;

	public DatabaseCopySubJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	@Override
	public String getParam() {
		return String.valueOf(id);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public JobFactory getFactory() {
		return new DatabaseCopySubJobFactory();
	}

	/**
	 * Counters hold -1 until the source row count is known, so any total of 0 or less is shown as
	 * one step with none done. Example: 250 of 1000 rows gives "...250/1000".
	 */
	public Job.Progress getRealtimeProgress() {
		DataRow current = this.current;
		if (current == null) {
			return null;
		}
		long completeCount = this.completeCount.get();
		long totalCount = this.totalCount.get();
		if (totalCount > 0) {
			String description = String.format(ResManager.loadKDString("正在复制：%1$s...%2$s/%3$s", "DatabaseCopySubJob_2", "isc-dbc-platform-core" , new Object[0]),
				current.get("ftable_name"), completeCount, totalCount);
			return new Job.Progress(totalCount, completeCount, description);
		} else {
			String description = String.format(ResManager.loadKDString("正在复制：%s...", "DatabaseCopySubJob_3", "isc-dbc-platform-core" , new Object[0]), current.get("ftable_name"));
			return new Job.Progress(1, 0, description);
		}
	}

	@Override
	public String refreshProgress() {
		DataRow current = this.current;
		Job.Progress p = getRealtimeProgress();
		if (p == null || current == null) {
			return null;
		}

		// Each refresh also stores the current counters and elapsed time on the item row, so the
		// saved progress follows the on-screen progress.
		refreshEntryProgress(D.l(current.get("fentryid")));
		return p.getDescription();
	}

	private void refreshEntryProgress(long entryId) {
		String sql = "UPDATE t_dbc_database_copy_items SET frow_count=?, fcomplete_count=?,fbytes_count=?,felapsed_time=? WHERE fentryid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long millis = now.getTime() - startTime;
		// Seconds rounded up to one decimal, e.g. 12345 ms gives 12.345 and then 12.4.
		BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING);
		List<Object> values = D.asList(totalCount.get(), completeCount.get(), bytesCount.get(), elapsedTime, entryId);
		List<Integer> types = D.asList(Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.DECIMAL, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	/**
	 * All three counters are -1 until the source table is counted, then start at 0 and grow after
	 * each written batch.
	 */
	private AtomicLong totalCount = new AtomicLong();
	private AtomicLong completeCount = new AtomicLong();
	private AtomicLong bytesCount = new AtomicLong();
	/**
	 * Set when an item is claimed; every elapsed time written for that item is measured from it.
	 */
	private long startTime;

	@Override
	public Returns runX() {
		run();
		if (current == null) {
			return Returns.DESTRUCTION;
		}
		return Returns.delay(0);
	}

	public void run() {
		current = takeReadyEntry();
		if (current == null) {
			return;
		}

		Throwable cause = null;
		try {
			doTableCopy();
			// A cancellation raised after the copy still reaches the catch, so isEnd sees it as a
			// TaskCancelException.
			SignalManager.checkCancelSignal();
		} catch (Throwable e) {
			cause = e;
			setFailed(e);
		} finally {
			// Runs whether the copy succeeded or failed, so the parent copy's progress is updated
			// in both cases once the schema is loaded. hasMore and cancellation decide whether this
			// job stops.
			boolean hasMore = dbc != null && DatabaseCopyJob.updateProgress(dbc.getDynamicObject(), cause);
			if (Util.isEnd(hasMore, cause instanceof TaskCancelException)) {
				current = null;
			}
		}
	}

	private void doTableCopy() throws SQLException {
		// The schema is loaded again for every item; until this line succeeds on a first run, dbc
		// stays null and the finally block skips the parent update.
		this.dbc = DatabaseCopySchema.get(id);
		// Reset so progress shows the table as not yet counted while the schema and tables are
		// resolved.
		totalCount.set(-1);
		completeCount.set(-1);
		bytesCount.set(-1);

		String tableName = D.s(current.get("ftable_name"));
		Table srcTable = dbc.getSrcTable(tableName);
		Table tarTable = dbc.getTarTable(srcTable);

		SignalManager.checkCancelSignal();

		// 不兼容
		String message = Util.checkCompatibility(srcTable, tarTable);
		// Incompatible tables are marked OMITTED with the reason and no data is read. Log tables
		// are marked SUCCESS without copying.
		if (message != null) {
			setOmitted(message);
		}
		// 日志表，不复制
		else if (dbc.isLogTable(srcTable)) {
			setSuccess(ResManager.loadKDString("日志表", "DatabaseCopySubJob_1", "isc-dbc-platform-core", new Object[0]));
		}
		// 正常复制
		else {
			doTableCopy(dbc, srcTable, tarTable);
			// A single space is the same placeholder remark that setRunning writes.
			setSuccess(" ");
		}
	}

	private void doTableCopy(DatabaseCopySchema dbc, Table srcTable, Table tarTable) throws SQLException {
		try (JdbcConnectionWrapper src = dbc.getSrcConnection()) {
			try (JdbcConnectionWrapper tar = dbc.getTarConnection()) {
				// The rows are counted before the counters are zeroed. An empty source table skips
				// reading entirely and ends as SUCCESS with 0 of 0.
				long total = D.l(DbUtil.executeScalar(src, "SELECT COUNT(*) AS C FROM " + srcTable.getQuotedName()));
				totalCount.set(total);
				completeCount.set(0L);
				bytesCount.set(0L);
				if (total > 0) {
					doTableCopy(dbc, srcTable, tarTable, src, tar);
				}
			}
		}
	}

	private void doTableCopy(DatabaseCopySchema dbc, Table srcTable, Table tarTable, JdbcConnectionWrapper src, JdbcConnectionWrapper tar) throws SQLException {
		DbType srcDb = src.getJdbcConnectionFactory().getDatabaseType();
		// Big-query mode is on for the source connection only during the copy and is switched off
		// in finally even when the copy fails.
		srcDb.setBigQuery(src);
		try {
			innerDoTableCopy(dbc, srcTable, tarTable, src, tar);
		} finally {
			srcDb.unsetBigQuery(src);
		}
	}

	private void innerDoTableCopy(DatabaseCopySchema dbc, Table srcTable, Table tarTable, JdbcConnectionWrapper src, JdbcConnectionWrapper tar) {
		// Decided once before reading. An empty target gets plain inserts for every batch,
		// otherwise each batch is merged by primary key. Rows written earlier in this run do not
		// change the choice.
		boolean tarIsEmpty = Util.isEmpty(tar, tarTable);
		SignalManager.checkCancelSignal();
		
		String sql = Util.generateSelectSQL(srcTable, Util.getFields(srcTable));
		ObjectReader<DataRow> reader = DbUtil.executeQuery(src, sql, Collections.<Object> emptyList(), Collections.<Integer> emptyList());
		try {
			int batchSize = dbc.getBatchSize();
			List<DataRow> batch = new ArrayList<>(batchSize);
			int batchBytes = 0;
			// Rows are collected until the batch is full and then flushed. The partial last batch
			// is flushed after the loop, and an empty one is ignored by copyBatch.
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				batch.add(row);
				batchBytes += DbUtil.calcBytes(row);
				if (batchIsFull(batchSize, batchBytes, batch)) {
					copyBatch(batch, tar, tarTable, srcTable, batchBytes, tarIsEmpty);
					batchBytes = 0;
					batch = new ArrayList<DataRow>(batchSize);
				}
			}
			copyBatch(batch, tar, tarTable, srcTable, batchBytes, tarIsEmpty);
		} finally {
			reader.close();
		}
	}

	private boolean batchIsFull(int batchSize, int batchBytes, List<DataRow> batch) {
		// Full at batchSize rows or 10,000,000 estimated bytes, whichever comes first. Example:
		// batch size 1000 with rows of about 20,000 bytes flushes after 500 rows.
		return batch.size() >= batchSize || batchBytes >= 10000000;
	}

	private void copyBatch(List<DataRow> batch, JdbcConnectionWrapper tar, Table tarTable, Table srcTable, long batchBytes, boolean tarIsEmpty) {
		if (batch.isEmpty()) {
			return;
		}
		SignalManager.checkCancelSignal();
		Util.replaceZeroChar(batch);
		int batchSize = batch.size();
		if (tarIsEmpty) {
			DataBatchWriter.batchInsert(tar, tarTable, batch);
		} else {
			batchSave(tar, batch, srcTable, tarTable);
		}
		// Counters move only after the write returns, so after a failure they show the rows of the
		// batches already written.
		completeCount.addAndGet(batchSize);
		bytesCount.addAndGet(batchBytes);
	}

	private void batchSave(JdbcConnectionWrapper tar, List<DataRow> batch, Table srcTable, Table tarTable) {
		// forInsert is read from srcMapping only after filterForUpdate has run, so whatever that
		// call leaves in the mapping is inserted. Keep this order.
		Map<String, DataRow> srcMapping = Util.groupByPrimaryKeys(batch, tarTable);
		List<DataRow> forUpdate = Util.filterForUpdate(batch, tar, tarTable, srcMapping, srcTable);
		List<DataRow> forInsert = new ArrayList<DataRow>(srcMapping.values());
		DataBatchWriter.batchInsert(tar, tarTable, forInsert);
		DataBatchWriter.batchUpdate(tar, tarTable, forUpdate, collectFieldsForUpdate(srcTable), tarTable.getPrimaryKeys(), tarTable.getPrimaryKey());
	}

	/**
	 * Non-key columns form the SET list of the update. The keys are passed separately to match
	 * rows.
	 */
	private String[] collectFieldsForUpdate(Table srcTable) {
		List<String> fields = new ArrayList<String>(srcTable.getFieldCount());
		for (int i = 0; i < srcTable.getFieldCount(); i++) {
			Column field = srcTable.getField(i);
			if (field.isPrimaryKey()) {
				continue;
			}
			fields.add(field.getName());
		}
		return fields.toArray(new String[fields.size()]);
	}

	private long getEntryId() {
		return D.l(current.get("fentryid"));
	}

	/**
	 * Another worker can claim the same READY row between the select and the update. The update
	 * then changes no row and the loop looks again, until no READY row is left.
	 */
	private DataRow takeReadyEntry() {
		do {
			DataRow entry = findFirstReadyEntry();
			if (entry == null) {
				return null;
			}
			if (setRunning(D.l(entry.get("fentryid")))) {
				startTime = System.currentTimeMillis();
				return entry;
			}
		} while (true);
	}

	private DataRow findFirstReadyEntry() {
		// TOP 1 without ORDER BY, so which READY item is taken first is not fixed.
		String sql = "SELECT TOP 1 fentryid,ftable_name FROM t_dbc_database_copy_items WHERE fid=? AND fstate = 'READY'";
		List<Object> values = D.asList(id);
		List<Integer> types = D.asList(Types.BIGINT);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeRow(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private boolean setRunning(long entryId) {
		// The fstate='READY' condition makes the claim exclusive. The row also gets its counters
		// reset to -1, its remark cleared and a new start time.
		String sql = "UPDATE t_dbc_database_copy_items SET fstate='RUNNING', "//
				+ "fremark=' ', fremark_tag=null,"//
				+ "frow_count = -1,fcomplete_count = -1,fbytes_count = -1, "// 进度初始化
				+ "fstart_time = ?, fend_time = null "// 耗时统计
				+ " WHERE fentryid=? AND fstate = 'READY'";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<Object> values = D.asList(now, entryId);
		List<Integer> types = D.asList(Types.TIMESTAMP, Types.BIGINT);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types) > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private void setFailed(Throwable err) {
		// Only a row still RUNNING is changed, so an item already given a final state keeps it.
		String sql = "UPDATE t_dbc_database_copy_items SET fstate=?, " //
				+ "fremark=?, fremark_tag=?,"// 输出日志 
				+ "fend_time=?,"//
				+ "frow_count=?, fcomplete_count=?,fbytes_count=?,"//
				+ "felapsed_time=?"// 耗时统计
				+ " WHERE fentryid=? AND fstate='RUNNING'";
		// Short message is trimmed to 80 characters for fremark. The full error text goes to
		// fremark_tag.
		String remark = StringUtil.trim(StringUtil.getCascadeMessage(err), 80);
		String remark_tag = StringUtil.toString(err);
		String state;
		// Cancellation is recorded as ABORTED; any other error as FAILED.
		if (err instanceof TaskCancelException) {
			state = "ABORTED";
		} else {
			state = "FAILED";
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long millis = now.getTime() - startTime;
		BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING);
		List<Object> values = D.asList(//
				state, //
				remark, //
				remark_tag, //
				now, //
				totalCount.get(), //
				completeCount.get(), //
				bytesCount.get(), //
				elapsedTime, //
				getEntryId());
		List<Integer> types = D.asList(//
				Types.VARCHAR, //
				Types.VARCHAR, //
				Types.VARCHAR, //
				Types.TIMESTAMP, //
				Types.BIGINT, //
				Types.BIGINT, //
				Types.BIGINT, //
				Types.DECIMAL, //
				Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private void setOmitted(String message) {
		// Without a state condition. The row and complete counts are set to -1, while bytes and
		// elapsed time are not written.
		String sql = "UPDATE t_dbc_database_copy_items SET fstate='OMITTED', fremark=?,fend_time=?,frow_count= -1, fcomplete_count= -1 " //
				+ " WHERE fentryid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<Object> values = D.asList(message, now, getEntryId());
		List<Integer> types = D.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}

	private void setSuccess(String remark) {
		// Stores the final counters, end time, elapsed time and remark. Without a state condition,
		// it overwrites whatever state the row has.
		String sql = "UPDATE t_dbc_database_copy_items SET fstate='SUCCESS', "//
				+ "frow_count=?, fcomplete_count=?, fbytes_count=?,"// 进度及行数更新
				+ "fend_time=?,"// 输出耗时
				+ "felapsed_time=?,"// 耗时统计
				+ "fremark=? "// 输出备注/日志
				+ " WHERE fentryid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long millis = now.getTime() - startTime;
		BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING);
		List<Object> values = D.asList(//
				totalCount.get(), // 进度条进度，行数
				completeCount.get(), //
				bytesCount.get(), //
				now, //
				elapsedTime, // 耗时
				remark, //
				getEntryId());
		List<Integer> types = D.asList(//
				Types.BIGINT, //
				Types.BIGINT, //
				Types.BIGINT, //
				Types.TIMESTAMP, //
				Types.DECIMAL, //
				Types.VARCHAR, //
				Types.BIGINT);
		Util.executeSQL(sql, values, types);
	}
}
