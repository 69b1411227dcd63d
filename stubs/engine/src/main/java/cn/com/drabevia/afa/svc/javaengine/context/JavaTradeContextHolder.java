/*
 * Stand-in for the Java engine's trade context holder used for log masking: the engine sets the
 * keys each application (mc) wants filtered (setFilterKey, from its configuration); a trade sets
 * the values to mask (setFilterMap), kept for the current trade thread until clearFilterMap().
 */
package cn.com.drabevia.afa.svc.javaengine.context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JavaTradeContextHolder {
	private static final JavaTradeContextHolder HOLDER = new JavaTradeContextHolder();

	private final Map<String, List<String>> filterKeys = new ConcurrentHashMap<String, List<String>>();
	private final ThreadLocal<Map<String, String>> filterMap = new ThreadLocal<Map<String, String>>();

	public static JavaTradeContextHolder getHolder() {
		return HOLDER;
	}

	/** The keys configured for mc, null when the application has none. */
	public List<String> getFilterKey(String mc) {
		return filterKeys.get(mc);
	}

	public void setFilterKey(String mc, List<String> keys) {
		filterKeys.put(mc, keys);
	}

	public void setFilterMap(Map<String, String> map) {
		filterMap.set(map);
	}

	public Map<String, String> getFilterMap() {
		return filterMap.get();
	}

	public void clearFilterMap() {
		filterMap.remove();
	}
}
