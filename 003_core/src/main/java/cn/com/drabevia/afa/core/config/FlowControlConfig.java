/*
 * Holds flow control settings: an enabled flag, a concurrent request limit and a whitelist of
 * mc:tc pairs.
 */
package cn.com.drabevia.afa.core.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 业务流控配置
 *
 */
public class FlowControlConfig {

	private static final String WILDCARD = "*";

	// 是否可用
	private boolean usable;

	// 最大并发请求数
	private int maxConcurrentRequests;

	/**
	 * Maps each mc to its allowed tc values; an empty set means every tc of that mc is allowed,
	 * and an absent mc means none.
	 */
	private Map<String, Set<String>> whitelist = new HashMap<String, Set<String>>();

	/**
	 * 是否可用
	 */
	public boolean isUsable() {
		return usable;
	}

	/**
	 * 设置是否可用
	 */
	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	/**
	 * 获取最大并发请求数
	 */
	public int getMaxConcurrentRequests() {
		return maxConcurrentRequests;
	}

	/**
	 * 设置最大并发请求数
	 */
	public void setMaxConcurrentRequests(int maxConcurrentRequests) {
		this.maxConcurrentRequests = maxConcurrentRequests;
	}

	/**
	 * 向白名单中添加 mc:tc
	 *
	 * <pre>
	 *  tc为*时，表示该mc下的所有交易均在白名单中
	 * </pre>
	 *
	 * @param mc
	 * @param tc
	 */
	public void addToWhitelist(String mc, String tc) {
		Set<String> trades = whitelist.get(mc);
		// For a new mc, * leaves the set empty, which already means all trades.
		if (trades == null) {
			trades = new HashSet<String>();
			whitelist.put(mc, trades);

			if (!WILDCARD.equals(tc)) {
				trades.add(tc);
			}
		} else if (trades.isEmpty()) {
			// trades为空代表该mc的所有交易均可接入，直接返回
			return;
		} else if (WILDCARD.equals(tc)) {
			// 当前交易码为通配符，故清空现有的trades，之后也不会再往trades中加入新的交易
			trades.clear();
		} else {
			trades.add(tc);
		}
	}

	/**
	 * 判断该交易是否在白名单中
	 *
	 * @param mc
	 * @param tc
	 * @return 若在则返回true，反之false
	 */
	public boolean isOnWhitelist(String mc, String tc) {
		Set<String> trades = whitelist.get(mc);
		// Example: after addToWhitelist("A","1") and then ("A","*"), the set for A is empty, so
		// ("A","9") is true; any tc under an mc never added is false.
		return trades != null && (trades.isEmpty() || trades.contains(tc));
	}


}
