/*
 * Stand-in for the platform's ParamMemorize: the store of memorized ("参数固化") parameters, kept per
 * system id. A system with no parameters stored is unknown to the store and gives a ParamException;
 * a missing key of a known system gives null.
 */
package cn.com.drabevia.afa.svc.parammemorize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamMemorize {
	private final Map<String, Map<String, String>> systems = new ConcurrentHashMap<String, Map<String, String>>();

	public void putParam(String sysId, String key, String value) {
		Map<String, String> params = systems.get(sysId);
		if (params == null) {
			systems.putIfAbsent(sysId, new ConcurrentHashMap<String, String>());
			params = systems.get(sysId);
		}
		params.put(key, value);
	}

	public String getParam(String sysId, String key) throws ParamException {
		Map<String, String> params = sysId == null ? null : systems.get(sysId);
		if (params == null) {
			throw new ParamException("Unknown system " + sysId);
		}
		return key == null ? null : params.get(key);
	}

	public static class ParamException extends Exception {
		private static final long serialVersionUID = 1L;

		public ParamException(String message) {
			super(message);
		}
	}
}
