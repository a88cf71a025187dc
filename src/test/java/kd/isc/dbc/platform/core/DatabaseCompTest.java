/*
 * Checks the comparison that a start on dbc_database_comp runs between two in-memory databases.
 * Each test builds tables in the source and the target, inserts a comparison record, starts it and
 * lets the job engine run. It then reads the per-table item rows and the counts on the header row.
 */
package kd.isc.dbc.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DatabaseCompTest extends JobTestBase {

	/**
	 * A null log pattern becomes SQL NULL; otherwise the pattern is a regular expression over the
	 * names of tables to treat as log tables. The batch size is 100 and at most 2 threads run.
	 */
	private void compare(String log) throws Exception {
		exec(ISCB, "INSERT INTO t_dbc_database_comp (fid, fname, fsrc_db_id, ftar_db_id, fbatch_size, fmax_threads, flog_tab_patterns) VALUES ("
				+ id + ", 'comp', " + src + ", " + tar + ", 100, 2, " + (log == null ? "NULL" : "'" + log + "'") + ")");
		operate("dbc_database_comp", id, "start");
		runEngine();
	}

	/**
	 * Table names are passed in upper case because H2 stores unquoted identifiers that way. A
	 * column list such as "fstate || fremark" yields one concatenated value.
	 */
	private String item(String table, String columns) {
		return query(ISCB, "SELECT " + columns + " FROM t_dbc_database_comp_items WHERE fid=" + id + " AND ftable_name='" + table + "'");
	}

	private String header() {
		// The header reads as state, then the counts of equal, differing, omitted and failed
		// tables.
		return query(ISCB, "SELECT fstate, fequiv_count, fdiff_count, fomitted_count, ffailed_count FROM t_dbc_database_comp WHERE fid=" + id);
	}

	@Test
	public void startComparesTheDatabases() throws Exception {
		// The second row is null in every non-key column, so equal nulls must compare as equal for
		// every one of these types.
		String[] same = { "CREATE TABLE same (id BIGINT PRIMARY KEY, n SMALLINT, amount NUMERIC(12,3), price DOUBLE, r REAL, ok BOOLEAN, "
				+ "code CHAR(3), d DATE, t TIME, ts TIMESTAMP, data VARBINARY(10), memo CLOB, name VARCHAR(10))",
				"INSERT INTO same VALUES (1, 2, 3.5, 4.25, 5.5, TRUE, 'ab', DATE '2026-01-02', TIME '03:04:05', TIMESTAMP '2026-01-02 03:04:05.6', "
						+ "X'0a0b', 'text', 'x'), (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)",
				"CREATE TABLE changed (id INT PRIMARY KEY, name VARCHAR(10))" };
		exec(srcUrl, same);
		exec(tarUrl, same);
		exec(srcUrl, "INSERT INTO changed VALUES (1, 'a'), (2, 'b')");
		exec(tarUrl, "INSERT INTO changed VALUES (1, 'a'), (2, 'x')");
		compare(null);
		assertEquals("EQUIV", item("SAME", "fstate"));
		assertEquals("DIFF", item("CHANGED", "fstate"));
		// Row 2 holds 'b' in the source and 'x' in the target, so the remark ends with that row's
		// key.
		assertTrue(item("CHANGED", "fremark").endsWith("2"));
		assertEquals("DIFF,1,1,0,0", header());
	}

	@Test
	public void rulesOfTheComparison() throws Exception {
		// The expected results per table are as follows. MISSING lacks key 7 in the target, and
		// CHANGED differs at key 5. EMPTY_TAR has a source row but an empty target, so it differs.
		// EMPTY_SRC has rows only in the target, so it is omitted. NO_TAR has no target table, and
		// A_LOG matches the log pattern. COMPOSITE lacks key (1, 2). LONG_REMARK misses keys 2 to
		// 30. BROKEN has VARCHAR 'abc' against INT 5 and cannot be compared.
		exec(srcUrl, "CREATE TABLE missing (id INT PRIMARY KEY)", "INSERT INTO missing VALUES (1), (7)",
				"CREATE TABLE changed (id INT PRIMARY KEY, v INT)", "INSERT INTO changed VALUES (1, 1), (5, 5)",
				"CREATE TABLE empty_tar (id INT PRIMARY KEY)", "INSERT INTO empty_tar VALUES (1)",
				"CREATE TABLE empty_src (id INT PRIMARY KEY)", "CREATE TABLE no_tar (id INT PRIMARY KEY)",
				"CREATE TABLE a_log (id INT PRIMARY KEY)", "INSERT INTO a_log VALUES (1)",
				"CREATE TABLE composite (a INT, b INT, PRIMARY KEY(a, b))", "INSERT INTO composite VALUES (1, 1), (1, 2)",
				"CREATE TABLE long_remark (id INT PRIMARY KEY)", "INSERT INTO long_remark SELECT x FROM SYSTEM_RANGE(1, 30)",
				"CREATE TABLE broken (id INT PRIMARY KEY, v VARCHAR(5))", "INSERT INTO broken VALUES (1, 'abc')");
		exec(tarUrl, "CREATE TABLE missing (id INT PRIMARY KEY)", "INSERT INTO missing VALUES (1)",
				"CREATE TABLE changed (id INT PRIMARY KEY, v INT)", "INSERT INTO changed VALUES (1, 1), (5, 6)",
				"CREATE TABLE empty_tar (id INT PRIMARY KEY)", "CREATE TABLE empty_src (id INT PRIMARY KEY)", "INSERT INTO empty_src VALUES (1)",
				"CREATE TABLE a_log (id INT PRIMARY KEY)", "CREATE TABLE composite (a INT, b INT, PRIMARY KEY(a, b))", "INSERT INTO composite VALUES (1, 1)",
				"CREATE TABLE long_remark (id INT PRIMARY KEY)", "INSERT INTO long_remark VALUES (1)",
				"CREATE TABLE broken (id INT PRIMARY KEY, v INT)", "INSERT INTO broken VALUES (1, 5)");
		compare(".*_log");
		// The [^0-9] before 7 makes the remark end with key 7 itself and not, for example, with
		// 17.
		assertTrue(item("MISSING", "fstate || fremark").matches("DIFF.*[^0-9]7"));
		assertTrue(item("CHANGED", "fstate || fremark").matches("DIFF.*[^0-9]5"));
		assertEquals("DIFF", item("EMPTY_TAR", "fstate"));
		assertEquals("OMITTED", item("EMPTY_SRC", "fstate"));
		// This is the remark written when the target has no such table.
		assertEquals("OMITTED,目标数据表不存在", item("NO_TAR", "fstate, fremark"));
		assertEquals("OMITTED", item("A_LOG", "fstate"));
		assertTrue(item("COMPOSITE", "fstate || fremark").matches("DIFF.*[^0-9]\\(1, 2\\)"));
		// Twenty-nine missing keys give a remark that is cut to 50 characters. The longer text
		// goes to fremark_tag, which starts with the same 50 characters.
		assertEquals("DIFF,50", item("LONG_REMARK", "fstate, LENGTH(fremark)"));
		String tag = item("LONG_REMARK", "fremark_tag");
		assertTrue(tag.length() > 50 && tag.startsWith(item("LONG_REMARK", "fremark")));
		assertEquals("FAILED", item("BROKEN", "fstate"));
		// Five tables differ: MISSING, CHANGED, EMPTY_TAR, COMPOSITE and LONG_REMARK. Three are
		// omitted: EMPTY_SRC, NO_TAR and A_LOG. BROKEN is the one failure, and it makes the header
		// FAILED although only one table failed.
		assertEquals("FAILED,0,5,3,1", header());
	}

	@Test
	public void startAgainKeepsEqualAndOmittedTables() throws Exception {
		// A is equal, B lacks key 2 in the target, and C has no key and no target table. The first
		// run therefore gives one equal, one differing and one omitted table.
		exec(srcUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT PRIMARY KEY)", "CREATE TABLE c (id INT)",
				"INSERT INTO a VALUES (1)", "INSERT INTO b VALUES (1), (2)");
		exec(tarUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT PRIMARY KEY)", "INSERT INTO a VALUES (1)", "INSERT INTO b VALUES (1)");
		compare(null);
		assertEquals("DIFF,1,1,1,0", header());
		// Marks the remarks of A and C so that a second comparison of either table would show by
		// overwriting them.
		exec(ISCB, "UPDATE t_dbc_database_comp_items SET fremark='kept' WHERE fid=" + id + " AND ftable_name IN ('A', 'C')");
		exec(tarUrl, "INSERT INTO b VALUES (2)");
		operate("dbc_database_comp", id, "start");
		runEngine();
		// A and C keep 'kept', so they were not compared again; B, now equal, gets a single-space
		// remark.
		assertEquals("A,EQUIV,kept;B,EQUIV, ;C,OMITTED,kept", query(ISCB, "SELECT ftable_name, fstate, fremark FROM t_dbc_database_comp_items WHERE fid=" + id + " ORDER BY 1"));
		assertEquals("EQUIV,2,0,1,0", header());
	}

	@Test
	public void cancelAfterAComparedTableKeepsItsResult() throws Exception {
		exec(srcUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT PRIMARY KEY)", "INSERT INTO a VALUES (1), (2)", "INSERT INTO b VALUES (1), (2)");
		exec(tarUrl, "CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT PRIMARY KEY)", "INSERT INTO a VALUES (1)", "INSERT INTO b VALUES (1)");
		// A single thread compares the tables one at a time. Because the log-pattern column is
		// left out, it is NULL.
		exec(ISCB, "INSERT INTO t_dbc_database_comp (fid, fname, fsrc_db_id, ftar_db_id, fbatch_size, fmax_threads) VALUES (" + id + ", 'comp', " + src + ", " + tar + ", 100, 1)");
		// The cancel fires as soon as the first table's item is updated to DIFF.
		cancelOn("t_dbc_database_comp_items", "DIFF");
		operate("dbc_database_comp", id, "start");
		runEngine();
		// Ordering by fstate puts DIFF before READY. The table compared first keeps its result
		// with key 2, and the other stays READY.
		assertTrue(query(ISCB, "SELECT fstate || fremark FROM t_dbc_database_comp_items WHERE fid=" + id + " ORDER BY 1").matches("DIFF.*[^0-9]2;READY "));
		// A READY table counts toward none of the four totals.
		assertEquals("ABORTED,0,1,0,0", header());
	}
}
