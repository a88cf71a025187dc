/*
 * Checks runs of table copy tasks started by hand. Each test inserts a task with its table
 * entries, starts it on dbc_table_copy and runs the job engine. It then checks target rows, the
 * run log's state and counts, and the log items, including row filters, missing target tables and
 * cancels. Each start writes a new run log for the task.
 */
package kd.isc.dbc.platform.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TableCopyTest extends JobTestBase {
	String log() {
		// Reads as state, then the counts of tables, successes, omissions and failures.
		return query(ISCB, "SELECT fstate, ftable_count, fsuccess_count, fomitted_count, ffailed_count FROM t_dbc_table_copy_log WHERE ftable_copy_id=" + id);
	}

	@Test
	public void startCopiesTheFilteredTables() throws Exception {
		exec(srcUrl, "CREATE TABLE orders (id INT PRIMARY KEY, amount DECIMAL(10,2))", "INSERT INTO orders VALUES (1, 50), (2, 150), (3, 250)",
				"CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(10))", "INSERT INTO customer VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		task(true, "'manual'", null);
		// Amount > 100 keeps only the rows worth 150 and 250, that is ids 2 and 3.
		table("orders", "[{\"column\":\"amount\",\"compare\":\">\",\"value_fixed\":\"100\"}]", null, null);
		table("customer", null, null, null);
		operate("dbc_table_copy", id, "start");
		// the log waited an hour in the queue: its elapsed time counts from the run's start
		exec(ISCB, "UPDATE t_dbc_table_copy_log SET fstart_time=DATEADD('HOUR', -1, fstart_time) WHERE ftable_copy_id=" + id);
		runEngine();
		assertEquals("TRUE", query(ISCB, "SELECT ftotal_elapsed_time < 60 FROM t_dbc_table_copy_log WHERE ftable_copy_id=" + id));
		assertEquals("2;3", query(tarUrl, "SELECT id FROM orders ORDER BY id"));
		assertEquals("3", query(tarUrl, "SELECT COUNT(*) FROM customer"));
		assertEquals("SUCCESS,2,2,0,0", log());
		// The items follow fseq, the entry order, and keep the table names as given. Each shows
		// its row count and the number of rows copied.
		assertEquals("orders,SUCCESS,2,2;customer,SUCCESS,3,3", query(ISCB, "SELECT i.ftable_name, i.fstate, i.frow_count, i.fcomplete_count FROM t_dbc_tc_log_items i "
				+ "JOIN t_dbc_table_copy_log l ON l.fid=i.fid WHERE l.ftable_copy_id=" + id + " ORDER BY i.fseq"));
		// One start counts one firing.
		assertEquals("1", query(ISCB, "SELECT ftrigged_count FROM t_dbc_table_copy WHERE fid=" + id));
	}

	@Test
	public void filterRowsAndTheOwnCondition() throws Exception {
		for (int i = 1; i <= 5; i++) {
			exec(srcUrl, "CREATE TABLE f" + i + " (id INT PRIMARY KEY, amount INT, name VARCHAR(5))", "INSERT INTO f" + i + " VALUES (1, 50, 'a'), (2, 150, 'b'), (3, 250, 'c'), (4, 350, 'd')");
		}
		task(true, "'manual'", null);
		// f1 reads (id = 1 OR id = 4) AND amount > 100, which leaves id 4. f2 has no operator, and
		// its list [1,3] keeps ids 1 and 3. f3 uses not in and keeps ids 2 and 4.
		table("f1", "[{\"left_bracket\":\"(\",\"column\":\"id\",\"compare\":\"=\",\"value_fixed\":\"1\",\"link\":\"OR\"},"
				+ "{\"column\":\"id\",\"compare\":\"=\",\"value_fixed\":\"4\",\"right_bracket\":\")\",\"link\":\"AND\"},"
				+ "{\"column\":\"amount\",\"compare\":\">\",\"value_fixed\":\"100\"}]", null, null);
		table("f2", "[{\"column\":\"id\",\"value_fixed\":\"[1,3]\"}]", null, null);
		table("f3", "[{\"column\":\"id\",\"compare\":\"not in\",\"value_fixed\":\"[1,3]\"}]", null, null);
		// The bracketed expression gives 100 * 2 + 50 = 250, so amount >= 250 keeps ids 3 and 4.
		table("f4", "[{\"column\":\"amount\",\"compare\":\">=\",\"value_fixed\":\"<% 100 * 2 + 50 %>\"}]", null, null);
		// The own condition joins the filter with OR: amount < 100 keeps id 1 and name = 'd' keeps
		// id 4.
		table("f5", "[{\"column\":\"amount\",\"compare\":\"<\",\"value_fixed\":\"100\"}]", "name = 'd'", "OR");
		operate("dbc_table_copy", id, "start");
		runEngine();
		String[] expected = { "4", "1;3", "2;4", "3;4", "1;4" };
		for (int i = 1; i <= 5; i++) {
			assertEquals("f" + i, expected[i - 1], query(tarUrl, "SELECT id FROM f" + i + " ORDER BY id"));
		}
	}

	@Test
	public void missingTargetTablesAndTheLogState() throws Exception {
		exec(srcUrl, "CREATE TABLE missing (id INT PRIMARY KEY)", "INSERT INTO missing VALUES (1)", "CREATE TABLE bad (id INT PRIMARY KEY)",
				"CREATE TABLE good (id INT PRIMARY KEY)", "INSERT INTO good VALUES (1)");
		exec(tarUrl, "CREATE TABLE bad (id INT PRIMARY KEY)", "CREATE TABLE good (id INT PRIMARY KEY)");
		// Auto-create is off, so MISSING is omitted. BAD filters on a column the table lacks and
		// fails, and GOOD succeeds, giving FAILED with one of each.
		task(false, "'manual'", null);
		table("missing", null, null, null);
		table("bad", "[{\"column\":\"nope\",\"compare\":\"=\",\"value_fixed\":\"1\"}]", null, null);
		table("good", null, null, null);
		operate("dbc_table_copy", id, "start");
		runEngine();
		assertEquals("FAILED,3,1,1,1", log());
		String items = "SELECT i.ftable_name, i.fstate FROM t_dbc_tc_log_items i JOIN t_dbc_table_copy_log l ON l.fid=i.fid WHERE l.ftable_copy_id=" + id;
		assertEquals("missing,OMITTED;bad,FAILED;good,SUCCESS", query(ISCB, items + " ORDER BY i.fseq"));
		// The same join reads the remark of the missing table.
		assertEquals("目标数据表不存在", query(ISCB, items.replace("i.ftable_name, i.fstate", "i.ftable_remark") + " AND i.ftable_name='missing'"));

		// With auto-create on, the next start creates the missing table and copies its row.
		exec(ISCB, "UPDATE t_dbc_table_copy SET fauto_create_table=TRUE WHERE fid=" + id);
		operate("dbc_table_copy", id, "start");
		runEngine();
		assertEquals("1", query(tarUrl, "SELECT id FROM missing"));
	}

	@Test
	public void cancelEndsTheLogAbortedAndKeepsCopiedTables() throws Exception {
		exec(srcUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT PRIMARY KEY)", "INSERT INTO a VALUES (1)", "INSERT INTO b VALUES (1)");
		task(true, "'manual'", null);
		table("a", null, null, null);
		table("b", null, null, null);
		String items = "SELECT l.fstate, i.ftable_name, i.fstate FROM t_dbc_tc_log_items i JOIN t_dbc_table_copy_log l ON l.fid=i.fid WHERE l.ftable_copy_id=" + id
				+ " ORDER BY l.fid, i.fseq";
		// the cancel comes once a table is claimed, before it is copied
		cancelOn("t_dbc_tc_log_items", "RUNNING");
		operate("dbc_table_copy", id, "start");
		runEngine();
		// The claimed table A is aborted, B stays READY, and the log ends ABORTED.
		assertEquals("ABORTED,a,ABORTED;ABORTED,b,READY", query(ISCB, items));
		// the cancel comes once a table is copied
		cancelOn("t_dbc_tc_log_items", "SUCCESS");
		operate("dbc_table_copy", id, "start");
		runEngine();
		// Ordered by log id, the first run's items come first. In the second log, A has succeeded
		// before the cancel, and the log still ends ABORTED.
		assertEquals("ABORTED,a,ABORTED;ABORTED,b,READY;ABORTED,a,SUCCESS;ABORTED,b,READY", query(ISCB, items));
	}
}
