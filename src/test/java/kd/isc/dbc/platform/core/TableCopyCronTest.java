/*
 * Checks scheduled table copies. A save with trigger type auto registers a schedule. Firings
 * within the validity window each create a run log and copy table a, which every test starts with
 * one row. Further tests cover an interval with no cron expression, a refused cron expression, a
 * firing that aborts a run left RUNNING, a firing that cannot take the task's lock, and a disable
 * that removes the schedule.
 */
package kd.isc.dbc.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.isc.iscb.platform.core.job.JobEngine;

public class TableCopyCronTest extends JobTestBase {

	@Before
	public void source() {
		exec(srcUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "INSERT INTO a VALUES (1)");
	}

	private void window(String validated, long expireMillis) {
		// The validity start is an SQL expression; the expiry is now plus the given number of
		// milliseconds.
		exec(ISCB, "UPDATE t_dbc_table_copy SET fvalidated_time=" + validated + ", fexpired_time=DATEADD(MILLISECOND, " + expireMillis
				+ ", LOCALTIMESTAMP) WHERE fid=" + id);
	}

	private String logs() {
		return query(ISCB, "SELECT fstate FROM t_dbc_table_copy_log WHERE ftable_copy_id=" + id + " ORDER BY fstart_time");
	}

	@Test
	public void saveSchedulesTheCopyUntilItExpires() throws Exception {
		task(true, "'auto'", "'* * * * * ?'");
		table("a", null, null, null);
		// The task became valid a day ago and expires 3.5 s from now, so an every-second cron
		// allows a handful of firings. The assertion accepts two to four.
		window("DATEADD(DAY, -1, LOCALTIMESTAMP)", 3500);
		operate("dbc_table_copy", id, "save");
		runEngine();
		String logs = logs();
		assertTrue(logs, logs.matches("SUCCESS(;SUCCESS){1,3}"));
		// Every firing counts once in ftrigged_count.
		assertEquals(String.valueOf(logs.split(";").length), query(ISCB, "SELECT ftrigged_count FROM t_dbc_table_copy WHERE fid=" + id));
		assertFalse(JobEngine.existsJobWithOwnerId(id));
	}

	@Test
	public void anIntervalWithoutCronIsAnchoredAtTheValidatedTime() throws Exception {
		task(true, "'auto'", null);
		table("a", null, null, null);
		exec(ISCB, "UPDATE t_dbc_table_copy SET finterval='minute' WHERE fid=" + id);
		// A minute interval anchored 58 s ago fires once, about 2 s from now, inside the 5 s
		// window.
		window("DATEADD(SECOND, -58, LOCALTIMESTAMP)", 5000);
		operate("dbc_table_copy", id, "save");
		runEngine();
		assertEquals("SUCCESS", logs());
	}

	@Test
	public void anInvalidCronIsRefused() throws Exception {
		// The invalid expression must make the save throw with the expression in the message and
		// leave no schedule.
		task(true, "'auto'", "'every second'");
		try {
			operate("dbc_table_copy", id, "save");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("every second"));
		}
		assertFalse(JobEngine.existsJobWithOwnerId(id));
	}

	@Test
	public void aFiringAbortsTheRunLeftRunning() throws Exception {
		task(true, "'auto'", "'* * * * * ?'");
		table("a", null, null, null);
		// Offset 50 keeps this log's ids clear of the entry ids id * 100 + 1 onward that table()
		// uses.
		long old = id * 100 + 50;
		exec(ISCB, "INSERT INTO t_dbc_table_copy_log (fid, fstate, ftable_copy_id) VALUES (" + old + ", 'RUNNING', " + id + ")",
				"INSERT INTO t_dbc_tc_log_items (fid, fentryid, fstate) VALUES (" + old + ", " + (old + 1) + ", 'RUNNING'), (" + old + ", " + (old + 2) + ", 'SUCCESS')");
		new TableCopyCronJob("* * * * * ?", 1, id, "cron", Long.MAX_VALUE).runX();
		assertEquals("ABORTED", query(ISCB, "SELECT fstate FROM t_dbc_table_copy_log WHERE fid=" + old));
		// Only the RUNNING item is aborted; the item that had succeeded keeps SUCCESS.
		assertEquals("ABORTED;SUCCESS", query(ISCB, "SELECT fstate FROM t_dbc_tc_log_items WHERE fid=" + old + " ORDER BY fentryid"));
		assertEquals("1", query(ISCB, "SELECT COUNT(*) FROM t_dbc_table_copy_log WHERE fstate='SUCCESS' AND ftable_copy_id=" + id));
	}

	@Test
	public void aFiringWithoutTheLockCreatesNoLog() throws Exception {
		task(true, "'auto'", "'* * * * * ?'");
		table("a", null, null, null);
		// Holding the task's lock, under the account id and the task id, makes the firing write
		// nothing.
		try (DLock lock = DLock.create("/isc/dbc/table_copy/" + RequestContext.get().getAccountId() + "/" + id)) {
			assertTrue(lock.tryLock());
			new TableCopyCronJob("* * * * * ?", 1, id, "cron", Long.MAX_VALUE).runX();
		}
		assertEquals("", logs());
	}

	@Test
	public void disableRemovesTheSchedule() throws Exception {
		// The expression fires only at midnight on January 1, so the schedule exists without
		// firing during the test.
		task(true, "'auto'", "'0 0 0 1 1 ?'");
		operate("dbc_table_copy", id, "save");
		assertTrue(JobEngine.existsJobWithOwnerId(id));
		operate("dbc_table_copy", id, "disable");
		assertFalse(JobEngine.existsJobWithOwnerId(id));
	}
}
