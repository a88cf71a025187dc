/*
 * Holds one comparison's configuration, cached per comparison id through CacheableObjectManager,
 * and opens connections to its source and target databases. Source and target table names are
 * listed on first use and kept afterwards. Target names are lowercased so that getTarTable can
 * match a source table without regard to case before loading its metadata. Callers must close the
 * connections returned by getSrcConnection and getTarConnection; the other methods close theirs
 * themselves.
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
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.data.fsm.FSM;

public class DatabaseCompSchema implements ObjectSizeIgnored {

	static {
		// Calling get initializes the class first, so this factory is registered before
		// CacheableObjectManager.get looks it up.
		CacheableObjectManager.registerFactory(new DatabaseCompSchemaFactory());
	}

	private DynamicObject dbc;
	private Set<String> srcTables;
	private Set<String> tarTables;
	private long srcDbId, tarDbId;
	private transient FSM log_tab_patterns;

	DatabaseCompSchema(DynamicObject dbc) {
		this.dbc = dbc;
		this.srcDbId = dbc.getLong("src_db_id");
		this.tarDbId = dbc.getLong("tar_db_id");
		this.log_tab_patterns = Util.parseTablePatterns(D.s(dbc.get("log_tab_patterns")));
	}

	public DynamicObject getDynamicObject() {
		return dbc;
	}

	public int getBatchSize() {
		return D.i(dbc.get("batch_size"));
	}

	/**
	 * Loaded lazily under the object lock; names keep the case the database returned, unlike the
	 * target set, and the set is read-only.
	 */
	public synchronized Set<String> getSrcTables() {
		if (this.srcTables == null) {
			try (ConnectionWrapper cn = ConnectionManager.getConnection(srcDbId)) {
				JdbcConnectionFactory factory = (JdbcConnectionFactory) cn.getFactory();
				HashSet<String> tables = new HashSet<>(factory.getTables(cn));
				this.srcTables = Collections.unmodifiableSet(tables);
			}
		}
		return this.srcTables;
	}

	/**
	 * Lowercases with Locale.ENGLISH so matching does not depend on the default locale.
	 */
	private synchronized Set<String> getTarTables() {
		if (this.tarTables == null) {
			try (ConnectionWrapper cn = ConnectionManager.getConnection(tarDbId)) {
				JdbcConnectionFactory factory = (JdbcConnectionFactory) cn.getFactory();
				List<String> list = factory.getTables(cn);
				HashSet<String> tables = new HashSet<>(list.size());
				for (String table : list) {
					tables.add(table.toLowerCase(Locale.ENGLISH));
				}
				this.tarTables = Collections.synchronizedSet(tables);
			}
		}
		return this.tarTables;
	}

	public JdbcConnectionWrapper getSrcConnection() {
		return (JdbcConnectionWrapper) ConnectionManager.getConnection(srcDbId);
	}

	public JdbcConnectionWrapper getTarConnection() {
		return (JdbcConnectionWrapper) ConnectionManager.getConnection(tarDbId);
	}

	public Table getSrcTable(String tableName) {
		try (JdbcConnectionWrapper src = this.getSrcConnection()) {
			return src.getTable(tableName);
		}
	}

	public boolean isLogTable(Table srcTable) {
		// With no parsed pattern, no table counts as a log table.
		if (log_tab_patterns == null) {
			return false;
		}
		return log_tab_patterns.matches(srcTable.getName().toLowerCase(Locale.ENGLISH));
	}

	public Table getTarTable(Table srcTable) {
		String tableName = srcTable.getName().toLowerCase(Locale.ENGLISH);
		Set<String> tables = this.getTarTables();
		// Returns null when the target has no table of that lowercased name, without opening a
		// target connection.
		return tables.contains(tableName) ? getTarTable0(srcTable) : null;
	}

	private Table getTarTable0(Table srcTable) {
		try (JdbcConnectionWrapper tar = this.getTarConnection()) {
			DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
			// The source name is qualified for the target database type before the lookup.
			return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
		}
	}

	public static DatabaseCompSchema get(long id) {
		return CacheableObjectManager.get(DatabaseCompSchema.class, id);
	}

}
