/*
 * Stand-in for the platform Java engine's JavaConnsHolder: the "javaconn" DB connection pools
 * configured for Java trades. Pools are javax.sql.DataSource objects added by name; the pool named
 * "default" serves getConnection().
 */
package cn.com.drabevia.afa.svc.javaengine.holder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public class JavaConnsHolder {
	public static final String DEFAULT_POOL = "default";
	private static final JavaConnsHolder HOLDER = new JavaConnsHolder();

	private final Map<String, DataSource> pools = new ConcurrentHashMap<String, DataSource>();

	public static JavaConnsHolder getHolder() {
		return HOLDER;
	}

	public void addPool(String poolName, DataSource dataSource) {
		pools.put(poolName, dataSource);
	}

	public Connection getConnection() throws SQLException {
		return getConnection(DEFAULT_POOL);
	}

	public Connection getConnection(String poolName) throws SQLException {
		DataSource dataSource = poolName == null ? null : pools.get(poolName);
		if (dataSource == null) {
			throw new SQLException("No javaconn pool named " + poolName);
		}
		return dataSource.getConnection();
	}
}
