package cn.com.drabevia.afa.core.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 优先级配置，可由mc:tc决定交易的优先级（低优先级|高优先级）
 *
 */
public class PriorityConfig {

	/**
	 * Same rules as the flow control whitelist: an empty set means every tc of the mc, an absent
	 * mc means none.
	 */
	private static final String WILDCARD = "*";

	/**
	 * 低优先级交易集合
	 */
	private Map<String, Set<String>> lowPriorityTrades = new HashMap<String, Set<String>>();

	/**
	 * 高优先级交易集合
	 */
	private Map<String, Set<String>> highPriorityTrades = new HashMap<String, Set<String>>();

	/**
	 * 新增低优先级交易
	 *
	 * @see #addTrade(Map, String, String)
	 *
	 * @param mc
	 * @param tc
	 */
	public void addLowPriorityTrade(String mc, String tc) {

		addTrade(lowPriorityTrades, mc, tc);

	}

	/**
	 * 新增高优先级交易
	 *
	 * @param mc
	 * @param tc
	 */
	public void addHighPriorityTrade(String mc, String tc) {

		addTrade(highPriorityTrades, mc, tc);

	}

	/**
	 * 该交易是否为低优先级交易
	 *
	 * @param mc
	 * @param tc
	 * @return 若在则返回true，反之false
	 */

	public boolean isLowPriorityTrade(String mc, String tc) {

		// The low and high maps are independent, so one trade can be reported as both.
		return contains(lowPriorityTrades, mc, tc);

	}

	/**
	 * 该交易是否为高优先级交易
	 *
	 * @param mc
	 * @param tc
	 * @return 若在则返回true，反之false
	 */
	public boolean isHighPriorityTrade(String mc, String tc) {

		return contains(highPriorityTrades, mc, tc);
	}

	/**
	 * 在map中添加 mc:tc
	 *
	 * <pre>
	 *  tc为*时，表示该mc下的所有交易均在map中
	 * </pre>
	 *
	 * @param tradeMap
	 * @param mc
	 * @param tc
	 */
	private void addTrade(Map<String, Set<String>> tradeMap, String mc, String tc) {

		// Example: adding (A,*) then (A,7) keeps A mapped to an empty set, so every tc of A
		// matches; "*" is never stored itself.
		Set<String> trades = tradeMap.get(mc);

		if (trades == null) {
			trades = new HashSet<String>();
			tradeMap.put(mc, trades);

			// A first "*" leaves the new set empty, which already means all trades.
			if (!WILDCARD.equals(tc))
				trades.add(tc);

		} else if (trades.isEmpty()) {
			// trades为空代表该mc的所有交易均已包含
			return;
		} else if (WILDCARD.equals(tc)) {
			// 当前交易码为*，故清空trades，之后也不会再往里面添加交易
			trades.clear();
		} else {
			trades.add(tc);
		}

	}

	/**
	 * 判断该交易是否在map中
	 *
	 * @param tradeMap
	 * @param mc
	 * @param tc
	 * @return 若在则返回true，反之false
	 */
	private boolean contains(Map<String, Set<String>> tradeMap, String mc, String tc) {

		Set<String> trades = tradeMap.get(mc);

		// Returns false for an mc that was never added.
		return (trades != null && (trades.isEmpty() || trades.contains(tc)));
	}
}
