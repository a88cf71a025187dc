/*
 * Copies table rows from a source database to a target database one log item at a time, and
 * records progress in t_dbc_table_copy_log and t_dbc_tc_log_items. run first claims the copy log
 * by moving it from READY to RUNNING. It then claims READY items one by one with a conditional
 * update, so no item is taken twice. For each item it resolves or creates the target table, turns
 * the item's JSON filter and custom condition into a parameterized WHERE clause, counts the
 * matches and writes the rows in batches, inserting or updating by primary key. After each item
 * the log's overall state is recomputed from the item states.
 */
package kd.isc.dbc.platform.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataBatchWriter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public final class TableCopyJob implements Job {
	/**
	 * These keys are used both in the filter JSON and in the per-item maps built by parseFilter;
	 * the JSON "compare" key is stored under FILTER_COMPARE.
	 */
	private static final String VALUE_FIXED = "value_fixed";
	private static final String COMPARE = "compare";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String LEFT_BRACKET = "left_bracket";
	private static final String COLUMN = "column";
	private static final String RIGHT_BRACKET = "right_bracket";
	private static final String LINK = "link";
	private long id;
	private String title;
	private DynamicObject tableCopyLog;
	/**
	 * The log item being copied, holding fentryid, ftable_name, ffilter, fdefine_condition and
	 * flink; it is null before the first claim and after the loop ends, and the progress methods
	 * then return null.
	 */
	private DataRow current;
	/**
	 * Row counts for the current item: totalCount is the result of the COUNT query, and
	 * completeCount and bytesCount grow after each written batch; all three are reset when an item
	 * starts copying.
	 */
	private AtomicLong totalCount = new AtomicLong();
	private AtomicLong completeCount = new AtomicLong();
	private AtomicLong bytesCount = new AtomicLong();//记录已拷贝的字节数
	/**
	 * Time in milliseconds when the current item was claimed; the elapsed seconds written by
	 * refreshEntryProgress, setFailed and setSuccess are measured from it.
	 */
	private long startTime;
	public TableCopyJob(long id, String title) {
		this.id = id;
		this.title = title;
	}
	@Override
	public String getParam() {
		return String.valueOf(id);
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * 这里的id是复制日志的id
	 * 
	 * @return
	 */
	@Override
	public long getOwnerId() {
		return id;
	}


	@Override
	public JobFactory getFactory() {
		return new TableCopyJobFactory();
	}

	@Override
	public Returns runX() {
		this.run();
		return Returns.DEFAULT;
	}

	/**
	 * 本方法轮询执行每条表项(当前快照内的表项)
	 */
	@Override
	public void run() {
		// The log must be loaded before setRunning, which reads its tables_log collection and
		// stores start_time on it for later elapsed-time calculations.
		this.loadTableCopyLog();

		// 没人抢到执行就直接退了
		if (!this.setRunning()) {
			return;
		}
		// The task is registered under the log id for the checkCancelSignal calls made while
		// copying; the finally block unregisters it even when the loop throws.
		SignalManager.registerTask(D.s(id));
		try {
			this.current = this.takeReadyEntry();
			// executeReadyEntry always reassigns current in its finally block, either to null or
			// to the next claimed item, and that is what ends this loop.
			while (this.current != null) {
				this.executeReadyEntry();
			}
		} finally {
			SignalManager.unregisterTask(D.s(id));
		}
	}

	@Override
	public Progress getRealtimeProgress() {
		// The field is copied into a local so that the null check and the later reads see the same
		// row even if the run loop replaces the field meanwhile.
		DataRow current = this.current;		
		if (current == null) {
			return null;
		}

		long completeCount = this.completeCount.get();
		long totalCount = this.totalCount.get();

		// Before the COUNT query has run, or when no rows match, totalCount is 0 and a fixed
		// 0-of-1 progress showing only the table name is reported.
		if (totalCount > 0) {
			String description = String.format( ResManager.loadKDString("正在复制：%1$s...%2$s/%3$s", "TableCopyJob_1", "isc-dbc-platform-core", new Object[0]), current.get("ftable_name"), completeCount,
					totalCount);
			return new Progress(totalCount, completeCount, description);
		} else {
			String description = String.format( ResManager.loadKDString("正在复制：%s...", "TableCopyJob_2", "isc-dbc-platform-core", new Object[0]), current.get("ftable_name"));
			return new Progress(1, 0, description);
		}
	}

	@Override
	public String refreshProgress() {
		DataRow current = this.current;
		Progress p = this.getRealtimeProgress();

		if (p == null || current == null) {
			return null;
		}

		// Writes the in-memory counters of the current item to its row, so the item list shows
		// progress while the copy is still running.
		this.refreshEntryProgress(D.l(current.get("fentryid")));

		return p.getDescription();
	}

	/**
	 * 更新当前表的日志数据（进度，状态等）
	 */
	private void refreshEntryProgress(long entryId) {
		String sql = "UPDATE t_dbc_tc_log_items SET frow_count=?, fcomplete_count=?,fbytes_count=?,felapsed_time=? WHERE fentryid=?";
		Timestamp currTime = new Timestamp(System.currentTimeMillis());
		long elapsedTimeMillis = currTime.getTime() - startTime;
		// Milliseconds become seconds rounded up to one decimal: 1234 ms gives 1.234, stored as
		// 1.3; setFailed, setSuccess and updateProgress use the same rule.
		BigDecimal elapsedTime = BigDecimal.valueOf(elapsedTimeMillis / 1000.0).setScale(1, RoundingMode.CEILING);

		List<Object> params = D.asList(this.totalCount.get(), this.completeCount.get(), this.bytesCount.get(), elapsedTime, entryId);
		List<Integer> types = D.asList(Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.DECIMAL, Types.BIGINT);
		Util.executeSQL(sql, params, types);
	}

	/**
	 * 此方法执行一条拷贝项拷贝,失败要把错误日志记录下来
	 */
	private void executeReadyEntry() {
		Throwable err = null;
		try {
			// Cancel is checked before and after the copy. A TaskCancelException is recorded
			// through setFailed as ABORTED, but setFailed only changes an item that is still
			// RUNNING.
			SignalManager.checkCancelSignal();
			this.doTableCopy();
			SignalManager.checkCancelSignal();

		} catch (Throwable e) {
			err = e;
			this.setFailed(e);
		} finally {
			
			// 刷新主表进度, 返回是否还有待执行的项
			boolean hasMore = this.updateProgress(this.tableCopyLog, err);
			if (Util.isEnd(hasMore,err instanceof TaskCancelException)) {
				this.current = null;
			} else {
				// 否则取下一条readyentry,若已没有则为null,循环随之退出
				this.current = this.takeReadyEntry();
			}
		} // end of finally
	}

	private void loadTableCopyLog() {
		tableCopyLog = BusinessDataServiceHelper.loadSingle(id, "dbc_table_copy_log");
	}

	/**
	 * 执行当前行的拷贝
	 */
	private void doTableCopy() throws SQLException {

		
		// The counters are cleared before the table lookup, so an item that is omitted or fails
		// early does not report the previous item's numbers.
		totalCount.set(0);
		completeCount.set(0);
		bytesCount.set(0);
		String tableName = D.s(current.get("ftable_name"));
		String filter = D.s(current.get("ffilter"));
		String defineCondition = D.s(current.get("fdefine_condition"));
		String link = D.s(current.get("flink"));
		
		Table srcTable = getSrcTable(tableName);
		// This can be null when the target lacks the table and auto_create_table is off; that case
		// is passed on to Util.checkCompatibility.
		Table tarTable = getTarTable(srcTable);
		SignalManager.checkCancelSignal();
		String message=Util.checkCompatibility(srcTable, tarTable);
		// A non-null message from Util.checkCompatibility marks the item OMITTED with that
		// message, and nothing is copied.
		if(message!=null){
			setOmitted(message);
		}else{
			doTableCopy(tableCopyLog, srcTable, tarTable,filter,defineCondition,link);
			// The remark is a single space, the same value setEntriesRunning uses when it resets
			// the item.
			setSuccess(" ");
		}
	
	}

	/**
	 * 根据过滤条件拷贝数据
	 * 分别组合生成过滤条件查询SQL
	 */
	private void doTableCopy(DynamicObject copyLog, Table srcTable, Table tarTable,String filter,String defineCondition,String link) throws SQLException {
		
		// Both connections stay open for the counting and the copying, and try-with-resources
		// closes them even when the copy fails.
		try (JdbcConnectionWrapper src = this.getSrcConnection(); 
				JdbcConnectionWrapper tar = this.getTarConnection()) {
			SignalManager.checkCancelSignal();
			// types and values collect the SQL type and value for each ? placeholder in order; the
			// same lists bind both the COUNT query and the later SELECT, which share the same
			// filter text.
			List<Integer> types = new ArrayList<>();
			List<Object> values = new ArrayList<>();
			//此filter是通过前台传递的json的数据进行转码生成的sql查询语句
			List<Map<String,Object>> filterColl = parseFilter(filter);
			String fieldFilter = createFilter(srcTable, filterColl, types, values);
			//通过fieldFilter和defineCondition拼接出有效的过滤条件
			String lastFilter = buildFilter(fieldFilter, defineCondition, link);
		
			
			String sql = "";
			if (StringUtil.isEmpty(lastFilter)) {
				sql = "SELECT COUNT(*) AS C FROM " + srcTable.getQuotedName();
			} else {
				sql = "SELECT COUNT(*) AS C FROM " + srcTable.getQuotedName() + " WHERE "  + lastFilter;
			}
			long total = D.l(DbUtil.executeScalar(src, sql, values, types));
			totalCount.set(total);
			completeCount.set(0);
			bytesCount.set(0);
			// When no rows match, the item ends with zero counts and the target is not touched,
			// not even checked for emptiness.
			if (total>0){
				doTableCopy(copyLog, srcTable, tarTable,  src, tar,lastFilter,values,types);
			}
			
		}	
	}

	/**
	 *  根据过滤条件拷贝数据
	 *  
	 */
	private void doTableCopy(DynamicObject copyLog, Table srcTable, Table tarTable,  JdbcConnectionWrapper src,
			JdbcConnectionWrapper tar,String filter,List<Object> values,List<Integer> types) throws SQLException {

		DbType srcDb = src.getJdbcConnectionFactory().getDatabaseType();
		// Big-query mode is switched on only for the source connection while rows are read, and
		// the finally block switches it off even when the copy fails.
		srcDb.setBigQuery(src);
		try {
			innerDoTableCopy(copyLog, srcTable, tarTable,  src, tar,filter,values,types);
		} finally {
			srcDb.unsetBigQuery(src);
		}
	}

	/**
	 * 获取目标端所有的表, 表名全部转为小写
	 */
	private synchronized Set<String> getTarTables() {
		// Names are lowercased with Locale.ENGLISH so the lookup in getTarTable does not depend on
		// the server locale or on how the database cases names; a new set is built from the
		// database on each call.
		try (ConnectionWrapper tarCn = this.getTarConnection()) {
			JdbcConnectionFactory factory = (JdbcConnectionFactory) tarCn.getFactory();
			List<String> list = factory.getTables(tarCn);
			HashSet<String> tables = new HashSet<>(list.size());
			for (String table : list) {
				tables.add(table.toLowerCase(Locale.ENGLISH));
			}

			return Collections.synchronizedSet(tables);
		}
	}

	private JdbcConnectionWrapper getSrcConnection() {
		// Both connections come from the dblink of the database that the copy log references; a
		// missing dblink raises IllegalArgumentException with a localized message before any
		// connection is requested.
		DynamicObject srcDbLink = this.tableCopyLog.getDynamicObject("src_db").getDynamicObject("dblink");
		if (srcDbLink == null) {
			throw new IllegalArgumentException( ResManager.loadKDString("来源数据库的数据库连接为空，请前往数据库列表修改对应数据库的数据库连接。", "TableCopyJob_src", "isc-dbc-platform-core", new Object[0]));
		}
		return (JdbcConnectionWrapper) ConnectionManager.getConnection(D.l(srcDbLink.getPkValue()));
	}

	private JdbcConnectionWrapper getTarConnection() {
		DynamicObject tarDbLink = this.tableCopyLog.getDynamicObject("tar_db").getDynamicObject("dblink");
		if (tarDbLink == null) {
			throw new IllegalArgumentException( ResManager.loadKDString("目标数据库的数据库连接为空，请前往数据库列表修改对应数据库的数据库连接。", "TableCopyJob_tar", "isc-dbc-platform-core", new Object[0]));
		}
		return (JdbcConnectionWrapper) ConnectionManager.getConnection(D.l(tarDbLink.getPkValue()));
	}

	/**
	 * 获取来源表结构
	 * @param tableName
	 * @return
	 */
	private Table getSrcTable(String tableName) {
		// The connection serves only the metadata lookup and is closed before the returned Table
		// is used.
		try (JdbcConnectionWrapper src = this.getSrcConnection()) {
			return src.getTable(tableName);
		}
	}

	/**
	 * 获取目标端的表
	 * @param srcTable
	 * @return 目标端的表（如果源数据有表，目标端没有该表，会根据配置进行创建表）
	 */
	private Table getTarTable(Table srcTable) {
		String tableName = srcTable.getName().toLowerCase(Locale.ENGLISH);
		Set<String> tables = this.getTarTables();
		// The match is made on the lowercased name; an existing table is read back under the
		// target database's qualified name.
		if (tables.contains(tableName)) {
			return this.getTarTable0(srcTable);
		} else if (D.x(this.tableCopyLog.get("auto_create_table"))) {
			return this.createTarTable(srcTable);
		} 
		return null;
	}

	private Table getTarTable0(Table srcTable) {
		try (JdbcConnectionWrapper tar = this.getTarConnection()) {
			DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
			return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
		}
	}

	/**
	 * @param srcTable
	 * @return 生成目标端表
	 */
	private Table createTarTable(Table srcTable) {
		try (JdbcConnectionWrapper tar = this.getTarConnection()) {
			DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
			// The DDL is generated from the source table's structure for the target database type.
			// After it runs, the new table is read back so its metadata comes from the target.
			String sql = TableUtil.createTableSQL(srcTable, dbType);
			DbUtil.executeUpdate(tar, sql);
			this.getTarTables().add(srcTable.getName().toLowerCase());
			return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
		}
	}


	/**
	 * 拷贝数据
	 */
	private void innerDoTableCopy(DynamicObject copyLog, Table srcTable, Table tarTable,  JdbcConnectionWrapper src,
			JdbcConnectionWrapper tar,String filter,List<Object> values,List<Integer> types) {
		// Emptiness is checked once, before any batch is written. Every batch of this item then
		// uses plain inserts if the target started empty, and key-based insert-or-update
		// otherwise.
		boolean tarIsEmpty = Util.isEmpty(tar, tarTable);


		String sql = "";
        if(StringUtil.isEmpty(filter)){
            sql = Util.generateSelectSQL(srcTable,Util.getFields(srcTable));
        }else{
            sql = Util.generateSelectSQL(srcTable, Util.getFields(srcTable)) + " where " + filter;
        }
		// values and types are the placeholder bindings built by createFilter, in the order their
		// ? marks appear in filter.
		ObjectReader<DataRow> reader = DbUtil.executeQuery(src, sql, values,types);
		try {			
			// batch_size comes from the copy log; rows build up until that count or the byte limit
			// in batchIsFull is reached.
			int batchSize = D.i(copyLog.get("batch_size"));
			List<DataRow> batch = new ArrayList<>(batchSize);
			int batchBytes = 0; //记录批次数据的字节数
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				SignalManager.checkCancelSignal();
				batch.add(row);
				batchBytes += DbUtil.calcBytes(row);
				// Example: with batch_size 1000 and rows of about 20000 bytes, the byte limit
				// trips first and the batch is flushed at 500 rows (500 × 20000 = 10000000).
				if (batchIsFull(batchSize, batchBytes, batch)) {
					this.copyBatch(batch, tar, tarTable,srcTable, batchBytes, tarIsEmpty);
					batchBytes = 0; //复制完成后，开始记录下一批数据的字节数
					batch = new ArrayList<>(batchSize);
				}
			}
			// Writes the rows left after the last full batch; copyBatch returns at once when this
			// list is empty, as happens when the row count is an exact multiple of the batch size.
			this.copyBatch(batch, tar, tarTable,srcTable, batchBytes, tarIsEmpty);
			
		} finally {
			// Closing in finally means a cancel or a write failure mid-stream still releases the
			// source reader.
			reader.close();
		}
	}

	
	/**
	 * 判断批量添加数据是否达到上限
	 * @param batchSize
	 * @param batchBytes
	 * @param batch
	 * @return
	 */
	private boolean batchIsFull(int batchSize, int batchBytes, List<DataRow> batch) {
		// Either limit alone flushes the batch; the byte total is the sum that DbUtil.calcBytes
		// reports for the batch's rows.
		return batch.size() >= batchSize || batchBytes >= 10000000; // 达到批次条数或者10M的数据为一个批次
	}
	
	/**
	 * 复制一批记录<BR>
	 * 目标表为空时直接插入, 否则按主键区分插入和更新
	 */
	private void copyBatch(List<DataRow> batch, JdbcConnectionWrapper tar, Table tarTable,Table srcTable, long batchBytes,boolean tarIsEmpty) {
		if (batch.isEmpty()) {
			return;
		}
		SignalManager.checkCancelSignal();

		Util.replaceZeroChar(batch);
		int batchSize = batch.size();		
		if (tarIsEmpty) {
			DataBatchWriter.batchInsert(tar, tarTable, batch);
		} else {
			this.batchSave(tar, batch, srcTable, tarTable);
		}
		// The counters grow only after the write returns, so they count rows already written; a
		// batch that fails adds nothing.
		completeCount.addAndGet(batchSize); //记录已经复制成功的行数
		bytesCount.addAndGet(batchBytes); //记录已经复制成功的字节数
	}
	
	/**
	 * 按主键比较后插入或更新
	 * @param tar
	 * @param batch
	 * @param srcTable
	 * @param tarTable
	 */
	private void batchSave(JdbcConnectionWrapper tar, List<DataRow> batch, Table srcTable, Table tarTable) {
		//先按主键分好组
		Map<String,DataRow> srcMapping = Util.groupByPrimaryKeys(batch,tarTable);
		//目标端符合更新条件的行
		List<DataRow> forUpdate = Util.filterForUpdate(batch, tar, tarTable, srcMapping,srcTable);
		
		//符合插入的 直接全部插入即可 
		List<DataRow> forInsert = new ArrayList<>(srcMapping.values());
		DataBatchWriter.batchInsert(tar, tarTable, forInsert);
		
		//符合更新的批量更新
		DataBatchWriter.batchUpdate(tar, tarTable, forUpdate, collectFieldsForUpdate(srcTable), tarTable.getPrimaryKeys(), tarTable.getPrimaryKey());
	}
	
	
	/**
	 * @param srcTable	
	 * @return数据更新时要使用的字段,实际上就是去掉所有主键字段,其它的待更新字段
	 */
	private String[] collectFieldsForUpdate(Table srcTable) {
		// The field list comes from the source table, so update columns follow the source names;
		// key columns are skipped because they only identify the row.
		List<String> fields = new ArrayList<>(srcTable.getFieldCount());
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
		return D.l(this.current.get("fentryid"));
	}

	/**
	 * 从表找出一条未完成的表项,并把它的状态更新为'RUNNING'<br>
	 * DOC:本做法是判断了更新来决定是否该项是要执行的,从而避免锁表<Br>
	 * 返回null说明本次调用没有ready数据需要取
	 */
	private DataRow takeReadyEntry() {
		DataRow entry;
		// Another worker may claim the same READY item between the select and the update. A failed
		// conditional update makes the loop look again, and it returns null once no READY item is
		// left.
		for (;;) {
			entry = this.findFirstReadyEntry();
			if (entry == null) {
				return null;
			} else if (this.setEntriesRunning(D.l(entry.get("fentryid")))) {
				break; // 更新成功,说明本次调用拿到了有效的readyentry数据,正常退出
			}

			// 别人已把状态更新了,应该重新再找一条
		}
		// The item's timer starts only after the claim succeeds, so the time spent retrying is not
		// counted.
		startTime=System.currentTimeMillis();
		return entry;
	}

	/**
	 * 将一条ready的状态置为running, 以更新结果判断是否抢到该项<br>
	 * DOC:本做法是判断了更新来决定是否该项是要执行的,从而避免锁表<br>
	 * 
	 * @return 若更新成功，则返回true;否则返回false
	 */
	private boolean setEntriesRunning(long entryId) {
		// The fstate = 'READY' guard makes this a compare-and-set, so only one caller can change
		// the row and see an affected count above zero. The update also clears the remark,
		// counters and end time left by any earlier run of the item.
		String sql = "UPDATE t_dbc_tc_log_items SET fstate='RUNNING', ftable_remark=' ', ftable_remark_tag=null, frow_count = 0,fcomplete_count = 0,fbytes_count = 0, ftable_start_time = ?, ftable_end_time = null "
				+ " WHERE fentryid=? AND fstate = 'READY'"; 
		Timestamp currTime = new Timestamp(System.currentTimeMillis());
		List<Object> params = D.asList(currTime, entryId);
		List<Integer> types = D.asList(Types.TIMESTAMP, Types.BIGINT);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, params, types) > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 从t_dbc_tc_log_items表把状态是"READY"的拿出来
	 */
	private DataRow findFirstReadyEntry() {
		// Only items of this copy log in READY state are candidates; the query does not order
		// them.
		String sql = "SELECT TOP 1 fentryid,ftable_name,ffilter,fdefine_condition,flink FROM t_dbc_tc_log_items WHERE fid=? AND fstate = 'READY'";
		List<Object> params = D.asList(this.id);
		List<Integer> types = D.asList(Types.BIGINT);

		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeRow(cn, sql, params, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 将当前行（复制项）置为失败
	 */
	private void setFailed(Throwable err) {
		// The fstate='RUNNING' guard leaves alone any item whose state has already moved on.
		String sql = "UPDATE t_dbc_tc_log_items SET fstate=?, ftable_remark=?, ftable_remark_tag=?,ftable_end_time=?,frow_count=?, fcomplete_count=?,fbytes_count=?,felapsed_time=? WHERE fentryid=? AND fstate='RUNNING'";
		// The cascaded error message is cut to 80 characters for the remark, while the full string
		// form of the throwable goes into ftable_remark_tag.
		String remark = StringUtil.trim(StringUtil.getCascadeMessage(err), 80);
		String remarkTag = StringUtil.toString(err);

		// A cancel is recorded as ABORTED, which calcState ranks ahead of FAILED.
		String state = err instanceof TaskCancelException ? "ABORTED" : "FAILED";

		Timestamp currTime = new Timestamp(System.currentTimeMillis());
		long elapsedTimeMillis = currTime.getTime() - startTime;
		BigDecimal elapsedTime = BigDecimal.valueOf(elapsedTimeMillis / 1000.0).setScale(1, RoundingMode.CEILING);

		List<Object> params = D.asList(state, remark, remarkTag, currTime, this.totalCount.get(), this.completeCount.get(), this.bytesCount.get(), elapsedTime,
				this.getEntryId());
		List<Integer> types = D.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.DECIMAL, Types.BIGINT);

		Util.executeSQL(sql, params, types);
	}

	private void setOmitted(String message) {
		// An omitted item gets zero row counts and an end time; its bytes and elapsed time are not
		// written.
		String sql = "UPDATE t_dbc_tc_log_items SET fstate='OMITTED', ftable_remark=?,ftable_end_time=?,frow_count= 0, fcomplete_count= 0  WHERE fentryid=?";

		Timestamp currTime = new Timestamp(System.currentTimeMillis());
		List<Object> params = D.asList(message, currTime, this.getEntryId());
		List<Integer> types = D.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT);

		Util.executeSQL(sql, params, types);
	}

	private void setSuccess(String remark) {
		String sql = "UPDATE t_dbc_tc_log_items SET fstate='SUCCESS', frow_count=?, fcomplete_count=?, fbytes_count=?,ftable_end_time=?,felapsed_time=?,ftable_remark=?  WHERE fentryid=?";

		Timestamp currTime = new Timestamp(System.currentTimeMillis());
		long elapsedTimeMillis = currTime.getTime() - startTime;
		BigDecimal elapsedTime = BigDecimal.valueOf(elapsedTimeMillis / 1000.0).setScale(1, RoundingMode.CEILING);

		List<Object> params = D.asList(this.totalCount.get(), this.completeCount.get(), this.bytesCount.get(), currTime,elapsedTime,remark, this.getEntryId());
		List<Integer> types = D.asList(Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.TIMESTAMP,Types.DECIMAL,Types.VARCHAR, Types.BIGINT);

		Util.executeSQL(sql, params, types);
	}

	/**
	 * 更新进度到t_dbc_table_copy_log
	 * @param tableLog		t_dbc_table_copy_log的元数据
	 * @param cause			记录最后一次执行发生的异常设为cause
	 * @return				若还有准备状态的复制项, 则返回true;否则返回false
	 */
	private boolean updateProgress(DynamicObject tableLog, Throwable cause) {
		long id = tableLog.getLong("id");
		Map<String, Long> progress = this.queryEntryStates(id);

		Timestamp currTime = new Timestamp(System.currentTimeMillis());
		// Overall elapsed time is measured from the start_time that setRunning stored on the
		// in-memory log, not from the item's start.
		long elapsedTimeMillis = currTime.getTime() - D.t(tableLog.get("start_time")).getTime();
		BigDecimal elapsedTime = BigDecimal.valueOf(elapsedTimeMillis / 1000.0).setScale(1, RoundingMode.CEILING);

		// SUCCESS, OMITTED, FAILED and TOTAL_BYTES are removed from the map as they are read,
		// while ABORTED, READY and RUNNING are only read; the map is not used afterwards.
		int successCount = D.i(progress.remove("SUCCESS"));
		int omittedCount = D.i(progress.remove("OMITTED"));
		int failedCount = D.i(progress.remove("FAILED"));
		long totalBytes = D.l(progress.remove("TOTAL_BYTES"));
		int abortedCount = D.i(progress.get("ABORTED"));
		int readyCount = D.i(progress.get("READY"));
		int runningCount = D.i(progress.get("RUNNING"));

		// 刷新主表状态
		String state = this.calcState(failedCount, abortedCount, readyCount, runningCount, cause);
		// The end time stays null while the log is RUNNING and is set once calcState reports a
		// final state.
		Timestamp endTime = "RUNNING".equals(state) ? null : currTime;
		String sql = "UPDATE t_dbc_table_copy_log SET fsuccess_count=?,fomitted_count=?,ffailed_count=?, fstate=?,fend_time=?,ftotal_elapsed_time=?,ftotal_bytes_count=? WHERE fid=?";
		List<Object> params = D.asList(successCount, omittedCount, failedCount, state, endTime, elapsedTime, totalBytes, id);
		List<Integer> types = D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.DECIMAL, Types.BIGINT, Types.BIGINT);
		Util.executeSQL(sql, params, types);

		// Only READY items count as more work; items that are RUNNING elsewhere do not keep this
		// worker going.
		return readyCount > 0;
	}

	/**
	 * 状态优先级:运行 -> 待执行(非取消) -> 中止 -> 失败 -> 成功
	 */
	private String calcState(int failedCount, int abortedCount, int readyCount, int runningCount, final Throwable last) {

		// 还有执行中的项
		if (runningCount > 0) {
			return "RUNNING";
		} 
		
		// 还有待执行的项, 且本次不是取消
		if ((readyCount > 0) && !(last instanceof TaskCancelException)) {
			return "RUNNING";
		} 
		
		// 有被中止的项, 或取消后还有待执行的项
		if (abortedCount > 0 || readyCount > 0) {
			// Example: running 0 and ready 2 after a cancel fail the previous check and end here
			// as ABORTED.
			return "ABORTED";
		} 
		
		if (failedCount > 0) {
			return "FAILED";
		} 

		// This is reached when nothing is running, ready, aborted or failed, so a log whose items
		// were all OMITTED also ends as SUCCESS.
		return "SUCCESS";
	}

	/**
	 * 查询各种复制项的处理数据
	 */
	private Map<String, Long> queryEntryStates(long id) {
		// One row comes back per state, with its item count and byte sum; the byte sums of all
		// states are added into TOTAL_BYTES, which sits in the same map as the state names.
		String sql = "SELECT fstate, count(*) as fcount, sum(fbytes_count) as fbytes FROM t_dbc_tc_log_items WHERE fid=? GROUP BY fstate";
		List<Object> params = D.asList(id);
		List<Integer> types = D.asList(Types.BIGINT);

		Connection cn = TX.getConnection("ISCB", true);
		try {
			long totalBytes = 0;
			Map<String, Long> progress = new HashMap<>(8);
			for (DataRow row : DbUtil.executeList(cn, sql, params, types)) {
				progress.put(D.s(row.get("fstate")), D.l(row.get("fcount")));
				totalBytes += D.l(row.get("fbytes"));
			}
			progress.put("TOTAL_BYTES", totalBytes);
			return progress;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 更新状态为执行，更新成功，返回true;否则返回false
	 */
	private boolean setRunning() {
		Connection cn = null;
		try {
			Timestamp currTime = new Timestamp(System.currentTimeMillis());
			// ftable_count records how many entries the log's tables_log collection holds at claim
			// time.
			int tableCount = this.tableCopyLog.getDynamicObjectCollection("tables_log").size();
			String sql = "UPDATE t_dbc_table_copy_log SET fstart_time=?,ftable_count=?,fstate=? WHERE fid=? and fstate=?";
			List<Object> params = D.asList(currTime, tableCount, "RUNNING", id, "READY");
			List<Integer> types = D.asList(Types.TIMESTAMP, Types.INTEGER, Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
			cn = TX.getConnection("ISCB", false);
			// start_time is stored on the in-memory log before the update runs, whether or not
			// this worker wins the claim.
			this.tableCopyLog.set("start_time", currTime);
			// Only a result of exactly one row means this call moved the log from READY to
			// RUNNING; any other result makes run return without copying.
			return DbUtil.executeUpdate(cn, sql, params, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	
	/**
	 * @param srcTable
	 * @param filterCollection
	 * @param types
	 * @param values
	 * @return  根据前台数据库表中的条件拼接方式组合成sql
	 */
	private String createFilter(Table srcTable,List<Map<String,Object>>  filterCollection,List<Integer> types,List<Object> values){
		// Each item adds its left bracket, the column binding, the comparison with ? placeholders,
		// and its right bracket. Items are joined by " OR " when an item's link is "OR", and by "
		// AND " for any other value, including null.
		StringBuilder filter=new StringBuilder();
		for (int i = 0; i < filterCollection.size(); i++) {
			Map<String,Object> obj=filterCollection.get(i);
			filter.append(trim(obj.get(LEFT_BRACKET))) ;
			Object value=obj.get(VALUE_FIXED);
			// The column is looked up by name in the source table. Values are added in the same
			// order as their placeholders, and both the COUNT and the SELECT rely on that order.
			Column field=getFilterField(srcTable, obj);
			filter.append(field.getBinding()); 
			// A list value, or a string starting with "[" that is parsed as a JSON list, becomes
			// an IN or NOT IN list; other values go to CommonUtil.filterCompareHandle with the
			// item's own comparison.
			if(value instanceof List){
				handleListTypeParam(filter, values, field, (List<?>)value, types, D.s(obj.get(FILTER_COMPARE)));
			}else if(isArray(value)){
				List<?> list=JSON.parseObject(value.toString(),List.class);
				handleListTypeParam(filter, values, field, list, types, D.s(obj.get(FILTER_COMPARE)));
			}else{
				handleBaseTypeParam(filter, values, obj, field, value, types);
			}
			
			filter.append(trim(obj.get(RIGHT_BRACKET))) ;
			// Item i's link joins it to item i+1, so the last item's link is never used.
			if (i<filterCollection.size()-1){
				filter.append("OR".equals(obj.get(LINK))?" OR ":" AND ");
				
			}
		}
		return filter.toString().trim();
	}
	
	/**
	 * @param value
	 * @return script处理
	 */
	private Object calScript(String value) {
		// Only a value wrapped in <% and %> is evaluated as a script, using the text between the
		// markers; the result replaces the value, and other strings are returned unchanged.
		if(value.startsWith("<%") && value.endsWith("%>"))
		{
			Script expr = Script.compileSimpleScript(value.substring(2, value.length() - 2));
			return expr.eval();
		}else{
			return value;
		}
	}


	private String trim(Object value){
		// A null becomes an empty string so that StringBuilder.append does not write the text
		// "null"; non-null values are returned as they are, with no spaces trimmed.
		String s=D.s(value);
		if(s==null){
			return "";
		}
		return s;
	}
	
	
	private void handleBaseTypeParam(StringBuilder filter,List<Object> values,Map<?,?> obj,Column field,Object value,List<Integer> types){	
		CommonUtil.filterCompareHandle(filter, values, obj, field, value, types);
	}
	
	
	private void handleListTypeParam(StringBuilder filter,List<Object> values,Column field,List<?> list,List<Integer> types,String filterCompare){
		// Only "not in", in any letter case, gives NOT IN; any other comparison, including null,
		// falls back to IN.
		String com="not in".equalsIgnoreCase(filterCompare)?"not in":"in";
		filter.append(com);
		filter.append(" (");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				filter.append(',');
			}
			filter.append('?');
			// Each element gets one ? and is converted with the column's toSqlParam and bound with
			// its SQL type; for example, [1,2,3] appends "in (?,?,?)" and adds three values.
			types.add(field.getSqlType());
			values.add(field.toSqlParam(list.get(i)));
		}
		filter.append(')');
	}

	/**
	 * @param value
	 * @return  是否是一个数组
	 */
	private boolean isArray(Object value){
		// Only a String starting with "[" counts as an array; createFilter then parses it as a
		// JSON list.
		return value instanceof String && value.toString().startsWith("[");
		
	}
	
	/**
	 * @param table
	 * @param filterItem
	 * @return  获取过滤的字段
	 */
	private Column getFilterField(Schema table, Map<?, ?> filterItem){
		String filterField = (String)filterItem.get(COLUMN);
		return table.getField(filterField);
	}
	
	
	
	/**
	 * @param filter
	 * @return  转换json数据
	 */
	private List<Map<String,Object>> parseFilter(String filter){
		// An empty or missing filter gives an empty list, for which createFilter returns an empty
		// string.
		if(StringUtil.isEmpty(filter)){
			return new ArrayList<>(0);
		}
		
		JSONArray jsonArray = JSON.parseArray(filter);
		List<Map<String,Object>> list=new ArrayList<>(jsonArray.size());
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject json=jsonArray.getJSONObject(i);
			Map<String,Object> map=new HashMap<>(7);
			map.put(TableCopyJob.LEFT_BRACKET, json.get(TableCopyJob.LEFT_BRACKET));
			map.put(TableCopyJob.COLUMN, json.get(TableCopyJob.COLUMN));
			// The JSON key "compare" is stored under filter_compare, and value_fixed goes through
			// calScript, so <% %> values are evaluated once here, before the SQL is built.
			map.put(TableCopyJob.FILTER_COMPARE,json.get(TableCopyJob.COMPARE));
			map.put(TableCopyJob.VALUE_FIXED, calScript(json.getString(TableCopyJob.VALUE_FIXED)));
			map.put(TableCopyJob.RIGHT_BRACKET, json.get(TableCopyJob.RIGHT_BRACKET));
			map.put(TableCopyJob.LINK, json.get(TableCopyJob.LINK));			
			list.add(map);
		}
		return list;
	}
	
	
	
	/**
	 * @param filter 根据前台条件拼接SQL
	 * @param defineCondition 用户自定义的条件（拼接方式）
	 * @param link 拼接方式下拉框的值
	 * @return  将两个条件拼接成一个过滤条件
	 */
	private String buildFilter(String filter,String defineCondition,String link)
	{
		// Example: filter "a = ?", link "AND" and condition "b > 0" give "a = ? AND b > 0". The
		// link is inserted as given and no brackets are added, so SQL operator precedence applies
		// across the two parts. When only one part has text it is returned alone, and null is
		// returned when neither has.
		if(StringUtil.isEmpty(filter)){
			if(StringUtil.isEmpty(defineCondition)){
				return null;
			}
			return defineCondition;
		}
		
		if(StringUtil.isEmpty(defineCondition)){
			return filter;
		}
		
		return filter+" "+link+" "+defineCondition;
	}
}
