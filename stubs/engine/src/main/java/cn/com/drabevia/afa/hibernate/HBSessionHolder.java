/*
 * Stand-in for the platform's Hibernate session holder. The engine registers the session factories
 * it built (real Hibernate) by name; the first one, or one registered as default, serves the calls
 * without a name. Each trade thread gets one open session per factory; closeSessions() closes
 * them, for the engine to call when a trade ends. The entity classes of all factories are listed by
 * class name.
 */
package cn.com.drabevia.afa.hibernate;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.metamodel.EntityType;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class HBSessionHolder {
	private static final HBSessionHolder HOLDER = new HBSessionHolder();

	private final Map<String, SessionFactory> factories = new ConcurrentHashMap<String, SessionFactory>();
	private final Hibernate hibernate = new Hibernate();
	private volatile String defaultName;
	private final ThreadLocal<Map<String, Session>> sessions = new ThreadLocal<Map<String, Session>>() {
		@Override
		protected Map<String, Session> initialValue() {
			return new HashMap<String, Session>();
		}
	};

	public static HBSessionHolder getHolder() {
		return HOLDER;
	}

	public void register(String name, SessionFactory factory, boolean asDefault) {
		factories.put(name, factory);
		if (asDefault || defaultName == null) {
			defaultName = name;
		}
		for (EntityType<?> entity : factory.getMetamodel().getEntities()) {
			if (entity.getJavaType() != null) {
				hibernate.entityClasses.put(entity.getJavaType().getName(), entity.getJavaType());
			}
		}
	}

	public Session getSession() {
		return getSession(defaultName);
	}

	public Session getSession(String factoryName) {
		SessionFactory factory = factoryName == null ? null : factories.get(factoryName);
		if (factory == null) {
			throw new IllegalArgumentException("No Hibernate session factory named " + factoryName);
		}
		Map<String, Session> mine = sessions.get();
		Session session = mine.get(factoryName);
		if (session == null || !session.isOpen()) {
			session = factory.openSession();
			mine.put(factoryName, session);
		}
		return session;
	}

	public void closeSessions() {
		for (Session session : sessions.get().values()) {
			if (session.isOpen()) {
				session.close();
			}
		}
		sessions.remove();
	}

	public Hibernate getHibernate() {
		return hibernate;
	}

	/** What the platform knows of its Hibernate setup. */
	public static class Hibernate {
		private final Map<String, Class<?>> entityClasses = new ConcurrentHashMap<String, Class<?>>();

		public Map<String, Class<?>> getEntityClasses() {
			return entityClasses;
		}
	}
}
