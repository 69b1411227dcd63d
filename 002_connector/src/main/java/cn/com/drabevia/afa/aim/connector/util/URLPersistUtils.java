/*
 * Keeps a list of server URLs in a properties file whose path is held in the sdk.prop.file system
 * property. Each entry's key is ip:port and its value is the URL's parameters joined by &.
 * validPropertiesFile must run first, since it sets that property and creates the file that
 * getInstance loads on first use. Every change edits the one shared Properties object in memory
 * and then rewrites the whole file from it.
 */
package cn.com.drabevia.afa.aim.connector.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * URL persist util
 * 
 */
public class URLPersistUtils {

	private static final String SDK_PROP_FILE = "sdk.prop.file";

	private final static String FILE_NAME = ".sdk";

	private static final Object LOCK = new Object();

	private static Properties INSTANCE = null;

	/**
	 * The file is read outside the lock. If two threads race, the check-then-set under LOCK keeps
	 * only the first loaded set.
	 */
	private static Properties getInstance() throws IOException {
		if (INSTANCE == null) {
			final File file = new File(System.getProperty(SDK_PROP_FILE));
			final InputStream input = new FileInputStream(file);
			Properties prop = new Properties();
			try {
				prop.load(input);
			} finally {
				input.close();
			}
			synchronized (LOCK) {
				if (INSTANCE == null) {
					INSTANCE = prop;
				}
			}
		}
		return INSTANCE;
	}

	public static void validPropertiesFile() throws IOException {
		String path = System.getProperty(SDK_PROP_FILE);
		// The path is resolved in this order: the system property, then a .sdk resource on the
		// class path, then .sdk in the user's home directory. The result is written back to the
		// property for later reads.
		if (path == null || path.equals("")) {
			ClassLoader cl = URLPersistUtils.class.getClassLoader();
			if (cl == null) {
				cl = ClassLoader.getSystemClassLoader();
			}

			if (cl.getResource(FILE_NAME) != null) {
				// getPath() keeps the URL's percent escapes (a space is %20); the URI's scheme-specific
				// part is the same text decoded. A URL that is no valid URI has no escapes to decode.
				try {
					path = cl.getResource(FILE_NAME).toURI().getSchemeSpecificPart();
				} catch (URISyntaxException e) {
					path = cl.getResource(FILE_NAME).getPath();
				}
			}

			if (path == null || path.equals("")) {
				path = System.getProperty("user.home") + File.separator
						+ FILE_NAME;
			}

			System.setProperty(SDK_PROP_FILE, path);
		}

		final File file = new File(path);

		// A missing file is created empty, and exists is checked again to confirm it was made.
		if (!file.exists() || file.isDirectory()) {
			file.createNewFile();
			if (!file.exists()) {
				throw new IOException(
						"Cannot create sdk properties file in direction["
								+ path + "]");
			}
		}
	}

	public static List<URL> loadUrls() throws IOException {
		if (INSTANCE == null) {
			getInstance();
		}
		List<URL> urls = new ArrayList<URL>();
		// Properties does not enumerate in insertion order, so the order of the returned list is
		// unspecified.
		Enumeration<?> keys = INSTANCE.propertyNames();
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			final String value = INSTANCE.getProperty(key);
			urls.add(URL.valueOf(key, value));
		}
		return urls;
	}

	public static void removeUrl(URL url) throws IOException {
		if (INSTANCE == null) {
			getInstance();
		}
		// Opening the stream truncates the file at once. The file holds the full set again only
		// after store writes it back.
		OutputStream out = new FileOutputStream(System.getProperty(SDK_PROP_FILE));
		// The key matches the ip:port form used when saving; a URL with no saved entry leaves the
		// set unchanged.
		INSTANCE.remove(url.getIp() + ":" + url.getPort());
		INSTANCE.store(out, null);
		out.close();
	}

	public static void removeUrls(List<URL> urls) throws IOException {
		if (INSTANCE == null) {
			getInstance();
		}
		OutputStream out = new FileOutputStream(System.getProperty(SDK_PROP_FILE));
		for (URL url : urls) {
			INSTANCE.remove(url.getIp() + ":" + url.getPort());
		}
		INSTANCE.store(out, null);
		out.close();
	}

	public static void addUrl(URL url) throws IOException {
		if (INSTANCE == null) {
			getInstance();
		}
		OutputStream out = new FileOutputStream(System.getProperty(SDK_PROP_FILE));
		String key = url.getIp() + ":" + url.getPort();
		// Any existing entry for the same ip:port is replaced, so the file holds at most one entry
		// per server.
		if (INSTANCE.containsKey(key)) {
			INSTANCE.remove(key);
		}
		INSTANCE.put(key, buildUrlParam(url));
		INSTANCE.store(out, null);
		out.close();
	}

	public static void addUrls(List<URL> urls) throws IOException {
		if (INSTANCE == null) {
			getInstance();
		}
		OutputStream out = new FileOutputStream(System.getProperty(SDK_PROP_FILE));
		for (URL url : urls) {
			String key = url.getIp() + ":" + url.getPort();
			if (INSTANCE.containsKey(key)) {
				INSTANCE.remove(key);
			}
			INSTANCE.put(key, buildUrlParam(url));
		}
		INSTANCE.store(out, null);
		out.close();
	}

	public static void updateUrl(URL url) throws IOException {
		if (INSTANCE == null) {
			getInstance();
		}
		OutputStream out = new FileOutputStream(System.getProperty(SDK_PROP_FILE));
		String key = url.getIp() + ":" + url.getPort();
		if (INSTANCE.containsKey(key)) {
			INSTANCE.setProperty(key, buildUrlParam(url));
		} else {
			INSTANCE.put(key, buildUrlParam(url));
		}
		INSTANCE.store(out, null);
		out.close();
	}

	public static void updateUrls(List<URL> urls) throws IOException {
		if (INSTANCE == null) {
			getInstance();
		}
		OutputStream out = new FileOutputStream(System.getProperty(SDK_PROP_FILE));
		for (URL url : urls) {
			String key = url.getIp() + ":" + url.getPort();
			// 键已存在则修改其值，否则添加
			if (INSTANCE.containsKey(key)) {
				INSTANCE.setProperty(key, buildUrlParam(url));
			} else {
				INSTANCE.put(key, buildUrlParam(url));
			}
		}
		INSTANCE.store(out, null);
		out.close();
	}

	public static void clear() throws IOException {
		if (INSTANCE == null) {
			getInstance();
		}
		OutputStream out = new FileOutputStream(System.getProperty(SDK_PROP_FILE));
		// Clearing and then storing leaves the file with no entries, only the comment line that
		// store always writes.
		INSTANCE.clear();
		INSTANCE.store(out, null);
		out.close();
	}

	private static String buildUrlParam(URL url) {
		final Map<String, String> map = url.getParameters();
		if (map != null && map.size() != 0) {
			final StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				// Each entry is appended in its toString form followed by &, and the last & is
				// then removed. Entries printing as a=1 and b=2 give a=1&b=2, and a URL with no
				// parameters gives an empty value.
				sb.append(it.next()).append("&");
			}
			sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		} else {
			return "";
		}
	}
}
