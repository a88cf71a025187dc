/*
 * Checks the copy that a start on dbc_database_copy runs from a source to a target in-memory
 * database. Each test creates tables, inserts a copy record with its patterns, starts it and runs
 * the job engine. It then compares target data, the key and column metadata, and the item rows
 * with their states and remarks.
 */
package kd.isc.dbc.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.SignalManager;

public class DatabaseCopyTest extends JobTestBase {

	/**
	 * Only inserts the record. Rows go in batches of 2 with at most 2 threads, and autoCreate is
	 * written as an SQL boolean literal.
	 */
	private void copy(boolean autoCreate, String include, String exclude, String log) {
		exec(ISCB, "INSERT INTO t_dbc_database_copy (fid, fname, fsrc_db_id, ftar_db_id, fbatch_size, fmax_threads, fauto_create_table, "
				+ "finclusive_tab_patterns, fexclusive_tab_patterns, flog_tab_patterns) VALUES (" + id + ", 'copy', " + src + ", " + tar
				+ ", 2, 2, " + autoCreate + ", " + quote(include) + ", " + quote(exclude) + ", " + quote(log) + ")");
	}

	/**
	 * Unlike text in JobTestBase, this does not double single quotes, so each pattern must contain
	 * none.
	 */
	private static String quote(String s) {
		return s == null ? "NULL" : "'" + s + "'";
	}

	private String items() {
		return query(ISCB, "SELECT ftable_name, fstate, fremark FROM t_dbc_database_copy_items WHERE fid=" + id + " ORDER BY ftable_name");
	}

	@Test
	public void startCopiesTheDatabase() throws Exception {
		// ORDERS has a two-column key and three rows, so with batches of 2 its rows span two
		// batches. Its nulls, empty binary and empty text must arrive unchanged.
		exec(srcUrl, "CREATE TABLE orders (id INT, code VARCHAR(10), amount DECIMAL(10,2), price DOUBLE, ok BOOLEAN, d DATE, ts TIMESTAMP, "
				+ "data VARBINARY(10), memo CLOB, PRIMARY KEY(id, code))",
				"INSERT INTO orders VALUES (1, 'a', 1.5, 2.25, TRUE, DATE '2026-01-02', TIMESTAMP '2026-01-02 03:04:05.6', X'0102', 'long text'),"
						+ "(2, 'b', NULL, NULL, NULL, NULL, NULL, NULL, NULL), (3, 'c', 3, 3, FALSE, DATE '2026-03-03', TIMESTAMP '2026-03-03 00:00:00', X'', '')",
				"CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(20))",
				"INSERT INTO customer VALUES (1, 'ann'), (2, 'bob'), (3, 'cid')",
				"CREATE TABLE notes (text VARCHAR(20))", "INSERT INTO notes VALUES ('x')",
				"CREATE TABLE op_log (id INT PRIMARY KEY)", "INSERT INTO op_log VALUES (1)");
		// The extra target column is set to 1 only by an UPDATE. After the copy, 0 marks a row
		// that was inserted or left untouched, and 1 marks a row that was rewritten.
		exec(tarUrl, "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(20), updated INT DEFAULT 0 ON UPDATE 1)",
				"INSERT INTO customer (id, name) VALUES (1, 'ann'), (2, 'bobby')");
		copy(true, null, null, ".*_log");

		// The second start in the same call finds the first job still pending and returns the
		// single message asserted next.
		List<String> messages = operate("dbc_database_copy", id, "start", "start");
		assertEquals(Arrays.asList("上次提交的任务尚未结束，请定期刷新页面了解执行进度。"), messages);
		runEngine();

		// NOTES has no primary key and is omitted. OP_LOG matches the log pattern and succeeds
		// with its own remark. ORDERS had no target table and is created because autoCreate is
		// true.
		assertEquals("CUSTOMER,SUCCESS, ;NOTES,OMITTED,数据表没有主键字段;OP_LOG,SUCCESS,日志表;ORDERS,SUCCESS, ", items());
		// Four tables: three succeed, including the log table, and one is omitted.
		assertEquals("SUCCESS,4,3,1,0", query(ISCB, "SELECT fstate, ftable_count, fsuccess_count, fomitted_count, ffailed_count FROM t_dbc_database_copy WHERE fid=" + id));
		String all = "SELECT * FROM orders ORDER BY id";
		assertEquals(query(srcUrl, all), query(tarUrl, all));
		// The created table keeps the source's key column order, ID then CODE.
		assertEquals("ID,1;CODE,2", query(tarUrl, "SELECT column_name, ordinal_position FROM information_schema.key_column_usage WHERE table_name='ORDERS' ORDER BY 2"));
		assertEquals(query(srcUrl, "SELECT column_name, data_type, numeric_precision FROM information_schema.columns WHERE table_name='ORDERS' ORDER BY ordinal_position"),
				query(tarUrl, "SELECT column_name, data_type, numeric_precision FROM information_schema.columns WHERE table_name='ORDERS' ORDER BY ordinal_position"));
		// the changed row is updated, the missing one inserted, the equal one left alone
		assertEquals("1,ann,0;2,bob,1;3,cid,0", query(tarUrl, "SELECT * FROM customer ORDER BY id"));
		// The log table exists in the target but gets no rows.
		assertEquals("0", query(tarUrl, "SELECT COUNT(*) FROM op_log"));
	}

	@Test
	public void incompatibleTablesAreOmittedWithTheirReason() throws Exception {
		// The target shapes are as follows. A is absent. B has no key. C's key is CODE instead of
		// ID. D lacks NOTE and MEMO. E's key has two columns instead of one.
		exec(srcUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT PRIMARY KEY)", "CREATE TABLE c (id INT PRIMARY KEY, code INT)",
				"CREATE TABLE d (id INT PRIMARY KEY, note INT, memo INT)", "CREATE TABLE e (id INT PRIMARY KEY, code INT)");
		exec(tarUrl, "CREATE TABLE b (id INT)", "CREATE TABLE c (id INT, code INT PRIMARY KEY)", "CREATE TABLE d (id INT PRIMARY KEY)",
				"CREATE TABLE e (id INT, code INT, PRIMARY KEY(id, code))");
		// Auto-create is off, so A is omitted instead of being created.
		copy(false, null, null, null);
		operate("dbc_database_copy", id, "start");
		runEngine();
		assertEquals("A,OMITTED,目标数据表不存在;B,OMITTED,目标库中数据表没有主键字段;C,OMITTED,目标库中数据表的主键字段名称不一致;"
				+ "D,OMITTED,目标库中数据表缺少字段 NOTE,MEMO;E,OMITTED,目标库中数据表的主键字段个数不一致", items());
	}

	@Test
	public void patternsChooseTheTables() throws Exception {
		exec(srcUrl, "CREATE TABLE t_a (id INT PRIMARY KEY)", "CREATE TABLE t_b (id INT PRIMARY KEY)", "CREATE TABLE t_skip (id INT PRIMARY KEY)",
				"CREATE TABLE x (id INT PRIMARY KEY)");
		// Patterns are comma-separated. The lower-case exclusion t_skip still removes T_SKIP, X
		// matches no inclusion, and the pattern y matches no table.
		copy(true, "T_.*, y", "t_skip", null);
		operate("dbc_database_copy", id, "start");
		runEngine();
		assertEquals("T_A,SUCCESS, ;T_B,SUCCESS, ", items());
	}

	@Test
	public void startAgainResumesUnfinishedTables() throws Exception {
		exec(srcUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT PRIMARY KEY)", "INSERT INTO a VALUES (1)", "INSERT INTO b VALUES (1)");
		copy(true, null, null, null);
		operate("dbc_database_copy", id, "start");
		runEngine();
		// B is marked unfinished, and then both source tables get a second row.
		exec(ISCB, "UPDATE t_dbc_database_copy_items SET fstate='FAILED' WHERE fid=" + id + " AND ftable_name='B'");
		exec(srcUrl, "INSERT INTO a VALUES (2)", "INSERT INTO b VALUES (2)");
		operate("dbc_database_copy", id, "start");
		runEngine();
		// A already succeeded and is not copied again, so only its first row is in the target. B
		// is copied again and gets both rows.
		assertEquals("1", query(tarUrl, "SELECT COUNT(*) FROM a"));
		assertEquals("1;2", query(tarUrl, "SELECT id FROM b ORDER BY id"));
		assertEquals("A,SUCCESS, ;B,SUCCESS, ", items());
	}

	@Test
	public void cancelEndsTheRunningTableAndTheCopyAborted() throws Exception {
		exec(srcUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT PRIMARY KEY)", "INSERT INTO a VALUES (1)");
		copy(true, null, null, null);
		// A single thread makes A the table being copied when the cancel arrives.
		exec(ISCB, "UPDATE t_dbc_database_copy SET fmax_threads=1 WHERE fid=" + id);
		new DatabaseCopyJobFactory().newJob(id, "copy").runX();
		// The cancel is sent after runX and before the engine runs. The assertions show A aborted
		// and B still READY.
		SignalManager.cancel(String.valueOf(id));
		runEngine();
		assertTrue(items().startsWith("A,ABORTED,"));
		assertTrue(items().contains("B,READY"));
		assertEquals("ABORTED", query(ISCB, "SELECT fstate FROM t_dbc_database_copy WHERE fid=" + id));
		// An aborted copy leaves no job behind for the record.
		assertTrue(!JobEngine.existsJobWithOwnerId(id));

		// a cancel once a table is copied keeps it copied
		cancelOn("t_dbc_database_copy_items", "SUCCESS");
		operate("dbc_database_copy", id, "start");
		runEngine();
		// A copied table stays SUCCESS, and the one not yet reached stays READY.
		assertEquals("READY;SUCCESS", query(ISCB, "SELECT fstate FROM t_dbc_database_copy_items WHERE fid=" + id + " ORDER BY 1"));
		assertEquals("ABORTED", query(ISCB, "SELECT fstate FROM t_dbc_database_copy WHERE fid=" + id));
	}
}
