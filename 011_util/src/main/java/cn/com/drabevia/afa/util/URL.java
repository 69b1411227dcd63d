/*
 * Holds protocol, host, port and a key-sorted parameter map; every change returns a new URL built
 * on a copied map. toFullString appends the parameters in key order, each key and value
 * form-encoded in UTF-8. valueOf splits such text back: the protocol before "://", the parameters
 * after "?", then host and port at the last ":".
 */
package cn.com.drabevia.afa.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * An immutable service address, {@code protocol://host:port?key=value&...}, with string-valued
 * parameters. {@link #valueOf(String)} reads back what {@link #toFullString()} writes.
 */
public final class URL implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String CHARSET = "UTF-8";

	private final String protocol;
	private final String host;
	private final int port;
	/**
	 * A TreeMap keeps keys in sorted order, so toFullString gives the same text for the same
	 * parameters, and URLTest compares two such texts for equality.
	 */
	private final Map<String, String> parameters;

	public URL(String protocol, String host, int port) {
		this(protocol, host, port, new TreeMap<String, String>());
	}

	private URL(String protocol, String host, int port, Map<String, String> parameters) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		// The constructor's callers always pass a freshly built map that they do not keep, so the
		// unmodifiable view makes the parameters fixed.
		this.parameters = Collections.unmodifiableMap(parameters);
	}

	public static URL valueOf(String text) {
		String rest = text.trim();
		// Without "://" the protocol stays null, and toString then writes no protocol prefix.
		String protocol = null;
		int index = rest.indexOf("://");
		if (index >= 0) {
			protocol = rest.substring(0, index);
			rest = rest.substring(index + 3);
		}
		Map<String, String> parameters = new TreeMap<String, String>();
		index = rest.indexOf('?');
		if (index >= 0) {
			for (String pair : rest.substring(index + 1).split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs that have no "=" or an empty key. "a=" keeps an empty value,
				// which every getParameter treats as absent.
				if (eq > 0) {
					parameters.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
			// The query is cut off before host and port are split, so a ":" inside a parameter is
			// never taken for the port separator.
			rest = rest.substring(0, index);
		}
		// Text without a colon gets port 0. A port that is not a number makes parseInt throw
		// NumberFormatException.
		index = rest.lastIndexOf(':');
		if (index < 0) {
			return new URL(protocol, rest, 0, parameters);
		}
		return new URL(protocol, rest.substring(0, index), Integer.parseInt(rest.substring(index + 1)), parameters);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getAddress() {
		return host + ":" + port;
	}

	public URL addParameter(String key, int value) {
		// An existing key is replaced here, whereas addParameterIfAbsent returns this URL
		// unchanged when the key exists.
		Map<String, String> copy = new TreeMap<String, String>(parameters);
		copy.put(key, String.valueOf(value));
		return new URL(protocol, host, port, copy);
	}

	public URL addParameterIfAbsent(String key, String value) {
		if (parameters.containsKey(key)) {
			return this;
		}
		Map<String, String> copy = new TreeMap<String, String>(parameters);
		copy.put(key, value);
		return new URL(protocol, host, port, copy);
	}

	public String getParameter(String key, String defaultValue) {
		String value = parameters.get(key);
		// An empty value counts as missing and gives the default.
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	public int getParameter(String key, int defaultValue) {
		String value = parameters.get(key);
		// A value that is present but not numeric throws NumberFormatException rather than giving
		// the default.
		return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
	}

	public boolean getParameter(String key, boolean defaultValue) {
		String value = parameters.get(key);
		// parseBoolean gives false for any value other than "true", in any case.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	public String toFullString() {
		StringBuilder builder = new StringBuilder(toString());
		char separator = '?';
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// Encoding turns "de fault&x" into "de+fault%26x", so the value's "&" cannot split
			// pairs when valueOf reads the text back.
			builder.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			separator = '&';
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		// Parameters are left out here; toFullString is the form that valueOf can read back with
		// its parameters.
		return (protocol == null ? "" : protocol + "://") + getAddress();
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
