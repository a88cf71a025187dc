// Stand-in for the host platform: opens the database of a connection record (isc_database_link).
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DbType;

public final class ConnectionManager {

	public static ConnectionWrapper getConnection(long id) {
		DynamicObject link = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
		if (link == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据库连接不存在：%s", "ConnectionManager_0", "isc-iscb-platform-core", new Object[0]), id));
		}
		try {
			Connection cn = DriverManager.getConnection(link.getString("url"), link.getString("user"), link.getString("password"));
			DbType type = new DbType(cn.getMetaData().getDatabaseProductName());
			return new JdbcConnectionWrapper(cn, new JdbcConnectionFactory(type));
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
