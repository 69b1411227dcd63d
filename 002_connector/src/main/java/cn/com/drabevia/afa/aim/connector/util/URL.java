package cn.com.drabevia.afa.aim.connector.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Address of one AIM server: ip, port and free parameters (e.g. name, agents). Two URLs are equal
 * when ip and port are; the parameters can be changed in place by modifyParamLists.
 */
public final class URL {

	private static final String KEY_IP = "ip";

	private static final String KEY_PORT = "port";

	private final String ip;

	private final int port;

	/** Never changed in place: modifyParamLists swaps in a new map. */
	private volatile Map<String, String> parameters;

	private URL(String ip, int port, Map<String, String> parameters) {
		if (ip == null || ip.trim().isEmpty()) {
			throw new IllegalArgumentException("ip cannot be null or empty");
		}
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("Illegal port[" + port + "]");
		}
		this.ip = ip.trim();
		this.port = port;
		this.parameters = copyOf(parameters);
	}

	/**
	 * Parses a persisted entry: key "ip:port", value "k=v&amp;k=v" (or empty).
	 */
	public static URL valueOf(String key, String value) {
		if (key == null) {
			throw new IllegalArgumentException("url key cannot be null");
		}
		int i = key.lastIndexOf(':');
		if (i <= 0) {
			throw new IllegalArgumentException("Illegal url key[" + key + "], expected ip:port");
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (value != null && !value.trim().isEmpty()) {
			for (String pair : value.trim().split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				if (eq < 0) {
					params.put(pair, "");
				} else {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return new URL(key.substring(0, i), parsePort(key.substring(i + 1)), params);
	}

	/**
	 * Builds a URL from a map holding "ip" and "port"; every other entry becomes a parameter.
	 */
	public static URL valueOf(Map<String, String> map) {
		if (map == null) {
			throw new IllegalArgumentException("url map cannot be null");
		}
		Map<String, String> params = new LinkedHashMap<String, String>(map);
		String ip = params.remove(KEY_IP);
		String port = params.remove(KEY_PORT);
		if (port == null) {
			throw new IllegalArgumentException("url map has no port: " + map);
		}
		return new URL(ip, parsePort(port), params);
	}

	private static int parsePort(String port) {
		try {
			return Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Illegal port[" + port + "]", e);
		}
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	/**
	 * The parameter split at commas, or null when it is absent.
	 */
	public List<String> getParamList(String key) {
		String value = parameters.get(key);
		if (value == null) {
			return null;
		}
		if (value.trim().isEmpty()) {
			return new ArrayList<String>();
		}
		List<String> list = new ArrayList<String>();
		for (String item : Arrays.asList(value.split(","))) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Replaces this URL's parameters with those of the given URL.
	 */
	public void modifyParamLists(URL url) {
		if (url == null || url == this) {
			return;
		}
		parameters = copyOf(url.getParameters());
	}

	private static Map<String, String> copyOf(Map<String, String> params) {
		return Collections.unmodifiableMap(params == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(params));
	}

	@Override
	public int hashCode() {
		return 31 * ip.hashCode() + port;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof URL)) {
			return false;
		}
		URL other = (URL) obj;
		return port == other.port && ip.equals(other.ip);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(ip).append(':').append(port);
		Map<String, String> params = parameters;
		if (!params.isEmpty()) {
			sb.append('?');
			for (Map.Entry<String, String> e : params.entrySet()) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
}
