/*
 * Holds the shared settings of one copy, read from a dbc_database_copy object, and resolves tables
 * on the source and target connections. Both table lists are fetched lazily under the instance
 * lock, once per instance. Target names are lowercased so lookups ignore case, and the set grows
 * when createTarTable adds a table. getTarTable returns the existing target table, creates one
 * when auto_create_table is on, and otherwise returns null. Instances are obtained by copy id from
 * CacheableObjectManager through the factory that the static block registers.
 */
package kd.isc.dbc.platform.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.data.fsm.FSM;

// 迁移全局上下文
public class DatabaseCopySchema implements ObjectSizeIgnored {
	private DynamicObject dbc;
	private boolean auto_create_table;
	/**
	 * Names keep the case the source returns; the set is read-only once built.
	 */
	private Set<String> srcTables;
	/**
	 * Lowercased names, wrapped as a synchronized set because createTarTable adds to it after the
	 * load.
	 */
	private Set<String> tarTables;
	private long srcDbId, tarDbId;
	private transient FSM log_tab_patterns;

	static {
		// Calling the static get initializes the class, so this factory is registered before the
		// first lookup.
		CacheableObjectManager.registerFactory(new DatabaseCopySchemaFactory());
	}

	DatabaseCopySchema(DynamicObject dbc) {
		this.dbc = dbc;
		auto_create_table = D.x(dbc.get("auto_create_table"));
		srcDbId = dbc.getLong("src_db_id");
		tarDbId = dbc.getLong("tar_db_id");
		log_tab_patterns = Util.parseTablePatterns(D.s(dbc.get("log_tab_patterns")));
	}

	public DynamicObject getDynamicObject() {
		return dbc;
	}

	public int getBatchSize() {
		return D.i(dbc.get("batch_size"));
	}

	public synchronized Set<String> getSrcTables() {
		if (srcTables == null) {
			try (ConnectionWrapper cn = ConnectionManager.getConnection(srcDbId)) {
				JdbcConnectionFactory factory = (JdbcConnectionFactory) cn.getFactory();
				HashSet<String> tables = new HashSet<>(factory.getTables(cn));
				srcTables = Collections.unmodifiableSet(tables);
			}
		}
		return srcTables;
	}

	private synchronized Set<String> getTarTables() {
		if (tarTables == null) {
			try (ConnectionWrapper cn = ConnectionManager.getConnection(tarDbId)) {
				JdbcConnectionFactory factory = (JdbcConnectionFactory) cn.getFactory();
				List<String> list = factory.getTables(cn);
				HashSet<String> tables = new HashSet<>(list.size());
				for (String table : list)
					tables.add(table.toLowerCase(Locale.ENGLISH));
				tarTables = Collections.synchronizedSet(tables);
			}
		}
		return tarTables;
	}

	public JdbcConnectionWrapper getSrcConnection() {
		return (JdbcConnectionWrapper) ConnectionManager.getConnection(srcDbId);
	}

	public JdbcConnectionWrapper getTarConnection() {
		return (JdbcConnectionWrapper) ConnectionManager.getConnection(tarDbId);
	}

	public Table getSrcTable(String tableName) {
		try (JdbcConnectionWrapper src = getSrcConnection()) {
			return src.getTable(tableName);
		}
	}

	public boolean isLogTable(Table srcTable) {
		if (log_tab_patterns == null)
			return false;
		// The test runs on the lowercased name, so T_LOG is matched as t_log.
		return log_tab_patterns.matches(srcTable.getName().toLowerCase(Locale.ENGLISH));
	}

	public Table getTarTable(Table srcTable) {
		// Lowercased to match the form stored in tarTables.
		String tableName = srcTable.getName().toLowerCase(Locale.ENGLISH);
		Set<String> tables = getTarTables();
		if (tables.contains(tableName))
			return getTarTable0(srcTable);

		if (!auto_create_table)
			return null;

		return createTarTable(srcTable);
	}

	private Table getTarTable0(Table srcTable) {
		try (JdbcConnectionWrapper tar = getTarConnection()) {
			DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
			return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
		}
	}

	/**
	 * The DDL is generated from the source table's structure for the target's database type.
	 */
	private Table createTarTable(Table srcTable) {
		try (JdbcConnectionWrapper tar = getTarConnection()) {
			DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
			String sql = TableUtil.createTableSQL(srcTable, dbType);
			DbUtil.executeUpdate(tar, sql);
			// Recording the name makes later calls for the same table fetch it instead of creating
			// it again.
			getTarTables().add(srcTable.getName().toLowerCase(Locale.ENGLISH));
			return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
		}
	}

	public static DatabaseCopySchema get(long id) {
		return CacheableObjectManager.get(DatabaseCopySchema.class, id);
	}

}
