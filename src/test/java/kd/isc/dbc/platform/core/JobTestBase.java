/*
 * Shares one in-memory system database across all tests. Its JDBC URL is set as iscb.url, and the
 * dbc.sql and iscb.sql scripts load it once when the class loads. Each test draws fresh ids from a
 * counter and creates a source and a target database, so rows left by earlier tests in the shared
 * database never clash. Helpers insert table copy tasks and their table entries, run SQL, render
 * query results as text, run form operations and run the job engine. A trigger can send a cancel
 * when a row reaches a given value.
 */
package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.api.Trigger;
import org.junit.After;
import org.junit.Before;

import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.SignalManager;

/**
 * An in-memory system database with the schema, and per test a source and a target database
 * with their connection records (ids src and tar) and database list records (the same ids).
 */
abstract class JobTestBase {
	/**
	 * With DB_CLOSE_DELAY=-1, H2 keeps an in-memory database after its last connection closes.
	 * Without it, each exec would open an empty database.
	 */
	static final String ISCB = "jdbc:h2:mem:iscb;DB_CLOSE_DELAY=-1";
	private static final AtomicLong IDS = new AtomicLong(100);

	static {
		// Set before any connection to the system database is made.
		System.setProperty("iscb.url", ISCB);
		exec(ISCB, "RUNSCRIPT FROM 'classpath:/dbc.sql'", "RUNSCRIPT FROM 'classpath:/iscb.sql'");
	}

	long src, tar, id;
	String srcUrl, tarUrl;

	@Before
	public void databases() {
		// Three consecutive ids per test, for example 101, 102 and 103 in the first one.
		src = IDS.incrementAndGet();
		tar = IDS.incrementAndGet();
		id = IDS.incrementAndGet();
		srcUrl = "jdbc:h2:mem:db" + src + ";DB_CLOSE_DELAY=-1";
		tarUrl = "jdbc:h2:mem:db" + tar + ";DB_CLOSE_DELAY=-1";
		// Each database record takes the same id as its connection record.
		exec(ISCB, "INSERT INTO t_isc_database_link VALUES (" + src + ", 's', 's', '" + srcUrl + "', 'sa', '')",
				"INSERT INTO t_isc_database_link VALUES (" + tar + ", 't', 't', '" + tarUrl + "', 'sa', '')",
				"INSERT INTO t_dbc_database VALUES (" + src + ", 's', 's', " + src + "), (" + tar + ", 't', 't', " + tar + ")");
	}

	/** Sends the host's cancel signal for a row's fid (its first column) when an update gives the row the value. */
	public static class CancelOn implements Trigger {
		/**
		 * The value is static, so every trigger uses the last value given, and it is volatile
		 * because updates may fire on threads other than the test's.
		 */
		static volatile String value;

		@Override
		public void fire(Connection cn, Object[] oldRow, Object[] newRow) {
			// Fires when any column of the new row equals the value, not only a state column.
			if (Arrays.asList(newRow).contains(value)) {
				SignalManager.cancel(String.valueOf(newRow[0]));
			}
		}
	}

	void cancelOn(String table, String value) {
		CancelOn.value = value;
		// The old trigger is dropped first, so at most one cancel trigger exists. H2 creates an
		// instance of the named class to handle each row update.
		exec(ISCB, "DROP TRIGGER IF EXISTS cancel_on", "CREATE TRIGGER cancel_on AFTER UPDATE ON " + table + " FOR EACH ROW CALL '" + CancelOn.class.getName() + "'");
	}

	@After
	public void dropTrigger() {
		// Otherwise the trigger would stay on the shared system database and fire in the next
		// test.
		exec(ISCB, "DROP TRIGGER IF EXISTS cancel_on");
	}

	/**
	 * A per-test count of entries, giving each new entry its sequence number.
	 */
	private int tables;

	/** A table copy task (the test's id) of source to target. */
	void task(boolean autoCreate, String trigger, String schedule) {
		// Trigger and schedule are inserted as given, so callers pass quoted literals such as
		// "'auto'" or null for NULL.
		exec(ISCB, "INSERT INTO t_dbc_table_copy (fid, fnumber, fname, fsrc_db_id, ftar_db_id, fbatch_size, fauto_create_table, ftrigger_type, fschedule) VALUES ("
				+ id + ", 'tc" + id + "', 'table copy', " + src + ", " + tar + ", 2, " + autoCreate + ", " + trigger + ", " + schedule + ")");
	}

	void table(String name, String filter, String condition, String link) {
		// With id 103, the entries become 10301, 10302 and so on, which also serve as their schema
		// row ids.
		long entry = id * 100 + ++tables;
		exec(ISCB, "INSERT INTO t_dbc_schema VALUES (" + entry + ", '" + name + "')", "INSERT INTO t_dbc_table_copy_tables VALUES (" + id + ", "
				+ entry + ", " + tables + ", " + entry + ", " + text(filter) + ", " + text(condition) + ", " + text(link) + ")");
	}

	private static String text(String s) {
		// Doubles single quotes, so JSON filters and conditions such as name = 'd' can pass.
		return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
	}

	static void exec(String url, String... sqls) {
		try (Connection cn = DriverManager.getConnection(url, "sa", ""); Statement st = cn.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The rows as "a,b;c,d". */
	static String query(String url, String sql) {
		StringBuilder sb = new StringBuilder();
		try (Connection cn = DriverManager.getConnection(url, "sa", ""); ResultSet rs = cn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				// Rows are separated by ";" and columns by ","; a SQL NULL prints as "null", and
				// no rows give "".
				sb.append(sb.length() > 0 ? ";" : "");
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? "," : "").append(rs.getString(i));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	static List<String> operate(String form, long id, String... operations) throws Exception {
		return Launcher.operate(form, id, operations);
	}

	static void runEngine() throws InterruptedException {
		JobEngine.run(30000);
	}
}
