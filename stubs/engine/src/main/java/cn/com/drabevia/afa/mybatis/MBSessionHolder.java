/*
 * Stand-in for the platform's MyBatis session holder. The engine registers the SqlSessionFactories
 * it built (real MyBatis) by name; the first one, or one registered as default, serves the calls
 * without a name. Each trade thread gets one open session per factory; closeSessions() closes
 * them, for the engine to call when a trade ends. The entity classes are the result types of the mapped
 * statements, listed by class name.
 */
package cn.com.drabevia.afa.mybatis;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class MBSessionHolder {
	private static final MBSessionHolder HOLDER = new MBSessionHolder();

	private final Map<String, SqlSessionFactory> factories = new ConcurrentHashMap<String, SqlSessionFactory>();
	private final MyBatis myBatis = new MyBatis();
	private volatile String defaultName;
	private final ThreadLocal<Map<String, SqlSession>> sessions = new ThreadLocal<Map<String, SqlSession>>() {
		@Override
		protected Map<String, SqlSession> initialValue() {
			return new HashMap<String, SqlSession>();
		}
	};

	public static MBSessionHolder getHolder() {
		return HOLDER;
	}

	public void register(String name, SqlSessionFactory factory, boolean asDefault) {
		factories.put(name, factory);
		if (asDefault || defaultName == null) {
			defaultName = name;
		}
		Configuration configuration = factory.getConfiguration();
		for (String id : configuration.getResultMapNames()) {
			// full ids only: a short id may be ambiguous between namespaces
			if (id.indexOf('.') < 0) {
				continue;
			}
			Class<?> type = configuration.getResultMap(id).getType();
			if (type != null && !type.isPrimitive() && !type.getName().startsWith("java.")) {
				myBatis.entityClasses.put(type.getName(), type);
			}
		}
	}

	public SqlSession getSession() {
		return getSession(defaultName);
	}

	public SqlSession getSession(String factoryName) {
		SqlSessionFactory factory = factoryName == null ? null : factories.get(factoryName);
		if (factory == null) {
			throw new IllegalArgumentException("No MyBatis session factory named " + factoryName);
		}
		Map<String, SqlSession> mine = sessions.get();
		SqlSession session = mine.get(factoryName);
		if (session == null) {
			session = factory.openSession();
			mine.put(factoryName, session);
		}
		return session;
	}

	public void closeSessions() {
		for (SqlSession session : sessions.get().values()) {
			session.close();
		}
		sessions.remove();
	}

	public MyBatis getMyBatis() {
		return myBatis;
	}

	/** What the platform knows of its MyBatis setup. */
	public static class MyBatis {
		private final Map<String, Class<?>> entityClasses = new ConcurrentHashMap<String, Class<?>>();

		public Map<String, Class<?>> getEntityClasses() {
			return entityClasses;
		}
	}
}
