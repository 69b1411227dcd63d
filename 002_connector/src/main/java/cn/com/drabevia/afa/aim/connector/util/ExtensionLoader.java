/*
 * Resolves implementations of an interface by name. getLoader keeps one loader per interface type
 * in the static LOADERS map. The first getExtension on a loader reads every matching resource
 * once, through double-checked locking on the volatile classes field, and later calls only look
 * the name up and create a new instance.
 */
package cn.com.drabevia.afa.aim.connector.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds implementations of an interface by name. The names are read from every class path resource
 * META-INF/aim/&lt;interface name&gt;, a properties file of name=implementation class lines. Each
 * getExtension call returns a new instance, so every caller keeps its own state.
 */
public class ExtensionLoader<T> {

	private static final String DIRECTORY = "META-INF/aim/";

	/**
	 * Shared by all threads. putIfAbsent followed by get means two racing callers may each build a
	 * loader, but only one is stored and both get that one back.
	 */
	private static final ConcurrentHashMap<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<Class<?>, ExtensionLoader<?>>();

	private final Class<T> type;

	/**
	 * Volatile so that a thread skipping the lock in getClasses sees a map fully built by the
	 * thread that loaded it.
	 */
	private volatile Map<String, Class<?>> classes;

	private ExtensionLoader(Class<T> type) {
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public static <T> ExtensionLoader<T> getLoader(Class<T> type) {
		if (type == null || !type.isInterface()) {
			throw new IllegalArgumentException("Extension type must be an interface: " + type);
		}
		ExtensionLoader<?> loader = LOADERS.get(type);
		if (loader == null) {
			LOADERS.putIfAbsent(type, new ExtensionLoader<T>(type));
			loader = LOADERS.get(type);
		}
		return (ExtensionLoader<T>) loader;
	}

	public T getExtension(String name) throws Exception {
		Class<?> clazz = getClasses().get(name);
		if (clazz == null) {
			throw new IllegalStateException("No extension[" + name + "] of " + type.getName() + " in " + DIRECTORY + type.getName());
		}
		// newInstance needs an accessible no-argument constructor, and any exception it throws
		// goes to the caller.
		return type.cast(clazz.newInstance());
	}

	private Map<String, Class<?>> getClasses() throws IOException, ClassNotFoundException {
		if (classes == null) {
			synchronized (this) {
				if (classes == null) {
					classes = loadClasses();
				}
			}
		}
		return classes;
	}

	private Map<String, Class<?>> loadClasses() throws IOException, ClassNotFoundException {
		// The context class loader comes first, so the lookup sees the application's resources;
		// the class's own loader is used when the thread has none.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ExtensionLoader.class.getClassLoader();
		}
		Map<String, Class<?>> found = new HashMap<String, Class<?>>();
		Enumeration<java.net.URL> resources = cl.getResources(DIRECTORY + type.getName());
		while (resources.hasMoreElements()) {
			Properties props = new Properties();
			InputStream in = resources.nextElement().openStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			for (String name : props.stringPropertyNames()) {
				// For a name defined in several resources, the first in getResources order is
				// kept.
				if (!found.containsKey(name)) {
					Class<?> clazz = Class.forName(props.getProperty(name).trim(), true, cl);
					// A wrong class fails the whole load; classes stays null, so the next
					// getExtension reads the resources again.
					if (!type.isAssignableFrom(clazz)) {
						throw new IllegalStateException(clazz.getName() + " is not a " + type.getName());
					}
					found.put(name.trim(), clazz);
				}
			}
		}
		return found;
	}
}
