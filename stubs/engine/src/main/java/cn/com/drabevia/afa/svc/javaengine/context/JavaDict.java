/*
 * Stand-in for the platform Java engine's JavaDict: the dictionary a trade works on (__REQ__, __RSP__,
 * __BUILTIN__), a HashMap with the engine's item accessors.
 */
package cn.com.drabevia.afa.svc.javaengine.context;

import cn.com.drabevia.afa.svc.context.IDict;

import java.util.HashMap;

public class JavaDict extends HashMap<Object, Object> implements IDict {
	private static final long serialVersionUID = 1L;

	public Object getItem(String key) {
		return get(key);
	}

	public void setItem(String key, Object value) {
		put(key, value);
	}

	public String getStringItem(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** A Number gives its int value, anything else is parsed from its text. */
	public int getIntItem(String key) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(String.valueOf(value).trim());
	}
}
