/*
 * Gathers trade statistics for one module and hands them to monitor clients.
 * tradeExecuted(OneTradeStat) records a trade only while the platform config has monitoring on and
 * a client has registered. Each trade updates a drainable per-trade TradeStat, a cumulative mc/tc
 * TradeStat, an aim threshold counter that triggers the listener, and a capped queue of raw
 * records. Clients drain the queue and the drainable stats through the two remove/get pairs, and a
 * per-clusterId buffer gives every client every item. Settings come from initRecord at
 * construction and are reloaded by configChanged.
 */
package cn.com.drabevia.afa.core.statistics;

import cn.com.drabevia.afa.core.config.AimMonitorConfig;
import cn.com.drabevia.afa.core.config.ConfigException;
import cn.com.drabevia.afa.core.config.MonitorConfig;
import cn.com.drabevia.afa.core.config.PlatformConfig;
import cn.com.drabevia.afa.core.config.loader.PlatformConfigLoader;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.monitor.IAimListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvcStat implements Serializable {
	private static final long serialVersionUID = 1615479998388341610L;
	private static final Logger logger = LoggerFactory.getLogger(SvcStat.class);

	private VDModule vdModule;
	private ThreadPoolStat threadPoolStat;

	/**
	 * 保存所有外层交易统计 key: mc value: ConcurrentMap<tc, TradeStat>
	 */
	private ConcurrentMap<String, ConcurrentMap<String, TradeStat>> tradeStatStore = new ConcurrentHashMap<String, ConcurrentMap<String, TradeStat>>();

	/**
	 * 具体一次调用交易的时间统计
	 */
	private ConcurrentLinkedQueue<OneTradeStat> oneTradeStatStore = new ConcurrentLinkedQueue<OneTradeStat>();

	/**
	 * 保存客户端未读取到的交易统计，应用与多个monitorClient订阅
	 */
	private ConcurrentHashMap<String, ArrayList<OneTradeStat>> clientSavedTradeStat = new ConcurrentHashMap<String, ArrayList<OneTradeStat>>();

	/**
	 * 保存交易统计结果，区别每个交易通道，应用与多个monitorClient订阅
	 */
	private ConcurrentHashMap<String, TradeStat> tradeStatistics = new ConcurrentHashMap<String, TradeStat>();

	/**
	 * 保存客户端未读取到的交易统计，应用与多个monitorClient订阅
	 */
	private ConcurrentHashMap<String, ArrayList<TradeStat>> clientTradeStatistics = new ConcurrentHashMap<String, ArrayList<TradeStat>>();

	private ArrayList<OneTradeStat> monitorOneTradeStat;
	private ArrayList<TradeStat> monitorTradeStat;

	private MonitorConfig monitorConfig;

	/**
	 * Taken from the platform config; it gates recording and makes the drain methods return null
	 * while off.
	 */
	private volatile boolean isOpenMonitor = false;
	/**
	 * Cap on queued raw records; at the cap, the oldest serviceRemovedOneTime records are dropped
	 * before a new one is added.
	 */
	private volatile int serviceRecords = 5000;
	private volatile int serviceRemovedOneTime = 1000;
	/**
	 * Size of oneTradeStatStore, kept separately so the cap check need not walk the queue; changed
	 * only together with the queue.
	 */
	private final AtomicInteger count = new AtomicInteger(0);

	/** 通知接口 */
	private transient volatile IAimListener aimListener = null;
	/**
	 * Number of recorded trades between aim notifications, read from the aim config.
	 */
	private volatile int threshold;
	private final AtomicInteger currentThreshold = new AtomicInteger(0);
	private final AtomicBoolean isAimMonitor = new AtomicBoolean(false);

	/** 一旦监控客户端启动，将该变量设置为true */
	private final AtomicBoolean hasMonitorClient = new AtomicBoolean(false);

	/**
	 * Leaves vdModule null and skips initRecord, so monitoring stays off until configChanged is
	 * called.
	 */
	public SvcStat() {
	}

	public SvcStat(VDModule vdModule) {
		this.vdModule = vdModule;
		initRecord();
	}

	/**
	 * Flattens the cumulative stats of every mc into a new list; the order follows hash map
	 * iteration.
	 */
	public List<TradeStat> getTradeStats() {
		List<TradeStat> tradeStats = new ArrayList<TradeStat>();
		Iterator<ConcurrentMap<String, TradeStat>> iterator = tradeStatStore.values().iterator();
		while (iterator.hasNext()) {
			ConcurrentMap<String, TradeStat> value = iterator.next();
			tradeStats.addAll(value.values());
		}

		return tradeStats;
	}

	/**
	 * Returns a copy, or an empty list for an unknown mc.
	 */
	public List<TradeStat> getTradeStats(String mc) {
		Map<String, TradeStat> tradeStatMap = tradeStatStore.get(mc);
		if (tradeStatMap != null)
			return new ArrayList<TradeStat>(tradeStatMap.values());
		return new ArrayList<TradeStat>();
	}

	/**
	 * Returns null if either the mc or the tc has no entry.
	 */
	public TradeStat getTradeStat(String mc, String tc) {
		Map<String, TradeStat> tradeStatMap = tradeStatStore.get(mc);
		if (tradeStatMap != null)
			return tradeStatMap.get(tc);
		return null;
	}

	/**
	 * Cumulative stats are never cleared by this class. The get-then-putIfAbsent pattern means
	 * that if another thread inserted first, its map or stat is adopted, so both threads count
	 * into the same object.
	 */
	private void tradeExecuted(String mc, String tc, boolean successful,
			long executedTime) {
		ConcurrentMap<String, TradeStat> tradeStatMap = tradeStatStore.get(mc);
		if (tradeStatMap == null) {
			tradeStatMap = new ConcurrentHashMap<String, TradeStat>();
			ConcurrentMap<String, TradeStat> preValue = tradeStatStore
					.putIfAbsent(mc, tradeStatMap);
			if (preValue != null)
				tradeStatMap = preValue;
		}

		TradeStat tradeStat = tradeStatMap.get(tc);
		if (tradeStat == null) {
			tradeStat = new TradeStat(mc, tc);
			TradeStat preValue = tradeStatMap.putIfAbsent(tc, tradeStat);
			if (preValue != null)
				tradeStat = preValue;
		}

		tradeStat.tradeExecuted(successful, executedTime);
	}

	public ThreadPoolStat getThreadPoolStat() {
		return threadPoolStat;
	}

	public void setThreadPoolStat(ThreadPoolStat threadPoolStat) {
		this.threadPoolStat = threadPoolStat;
	}

	public VDModule getVdModule() {
		return vdModule;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		// Needs vdModule to be set.
		builder.append(" [gid=" + vdModule.getGid());
		builder.append(", mid=" + vdModule.getID());
		builder.append("]:");

		builder.append("\n  " + threadPoolStat);

		builder.append("\n  TradeStats");
		for (TradeStat tradeStat : getTradeStats()) {
			builder.append("\n    " + tradeStat);
		}

		return builder.toString();
	}

	public void tradeExecuted(OneTradeStat oneTradeStat) {
		// Both gates must hold; otherwise the trade leaves no trace at all.
		if (!isOpenMonitor || !hasMonitorClient.get()) {
			return;
		}
		statisticsTrades(oneTradeStat);

		// The counter rises on every recorded trade, even while aim is off, and resets only when a
		// notification fires. For example, with threshold 100, the 100th trade resets it to 0 and
		// calls reachThreshold. A threshold of 0 or less fires on every trade.
		if (currentThreshold.incrementAndGet() >= threshold
				&& isAimMonitor.get() && aimListener != null) {
			currentThreshold.set(0);
			aimListener.reachThreshold();
		}

		// The same lock is taken by the drain methods, so the queue and count change together.
		synchronized (clientSavedTradeStat) {
			// With serviceRecords 5000 and serviceRemovedOneTime 1000, a full queue of 5000 drops
			// its 1000 oldest entries, and the new record makes 4001. If serviceRemovedOneTime is
			// 0, a full queue drops the new record instead.
			if (count.get() >= serviceRecords) {
				for (int i = 0; i < serviceRemovedOneTime && count.get() > 0; i++) {
					oneTradeStatStore.poll();
					count.decrementAndGet();
				}
			}
			if (count.get() < serviceRecords) {
				oneTradeStatStore.add(oneTradeStat);
				count.incrementAndGet();
			}
		}
	}

	private void statisticsTrades(OneTradeStat oneTradeStat) {
		String mc = oneTradeStat.getMc();
		String tc = oneTradeStat.getTc();
		// The key is mc and tc joined with no separator.
		String key = mc + tc;

		TradeStat tradeStat = tradeStatistics.get(key);
		if (tradeStat == null) {
			tradeStat = new TradeStat(mc, tc);
			// The group id and custom-info keys are captured only when the entry is first created;
			// later trades with other keys don't add them.
			tradeStat.setGrpid(String.valueOf(vdModule.getGid()));
			Map<String, String> customInfos = oneTradeStat.getCustomInfos();
			if (customInfos != null) {

				tradeStat.addKeyList(customInfos.keySet());
			}
			TradeStat preValue = tradeStatistics.putIfAbsent(key, tradeStat);
			if (preValue != null)
				tradeStat = preValue;
		}
		// Each trade is counted twice: in the drainable per-key map and in the cumulative mc/tc
		// store.
		tradeStat
				.tradeExecuted(oneTradeStat.isSuccess(),
						oneTradeStat.getExecutedTime());
		this.tradeExecuted(mc, tc, oneTradeStat.isSuccess(),
				oneTradeStat.getExecutedTime());
	}

	/**
	 * 清空缓存队列，并顺便返回缓存中的内容 未开启监控时返回空
	 */
	public ArrayList<OneTradeStat> removeOnetradeStatStore() {
		// Returns null, not an empty list, while monitoring is off.
		if (!isOpenMonitor) {
			return null;
		}
		ArrayList<OneTradeStat> removed = null;
		synchronized (clientSavedTradeStat) {
			// Snapshot, then remove under the lock, so records added by concurrent tradeExecuted
			// calls wait for the next drain.
			removed = new ArrayList<OneTradeStat>(oneTradeStatStore);
			oneTradeStatStore.removeAll(removed);
			count.addAndGet(-1 * removed.size());
		}

		return removed;
	}

	/**
	 * 清空缓存队列，并顺便返回缓存中的内容
	 */
	public ArrayList<OneTradeStat> removeOnetradeStatStore(String clusterId) {
		if (!isOpenMonitor) {
			return null;
		}
		// Registers the caller on its first call with an empty backlog.
		if (clusterId == null) {
			return null;
		}
		if (!clientSavedTradeStat.containsKey(clusterId)) {
			clientSavedTradeStat.put(clusterId,
					new ArrayList<OneTradeStat>());
		}
		ArrayList<OneTradeStat> removed = null;
		synchronized (clientSavedTradeStat) {
			removed = new ArrayList<OneTradeStat>(oneTradeStatStore);
			oneTradeStatStore.removeAll(removed);

			count.addAndGet(-1 * removed.size());
			// With only one registered client, the drained records go straight back without
			// buffering.
			if (clientSavedTradeStat.size() == 1) {
				return removed;
			}
			// Each client's backlog, the caller's included, receives the drained records. A
			// backlog already larger than serviceRecords is emptied first, so a client that does
			// not poll loses old records. Example: with clients A and B, A drains 10 records; A
			// gets its old backlog plus those 10, and B keeps the 10 for its next call.
			for (ArrayList<OneTradeStat> list : clientSavedTradeStat.values()) {
				if (list.size() > serviceRecords) {
					list.clear();
				}
				list.addAll(removed);
			}

			ArrayList<OneTradeStat> result = new ArrayList<OneTradeStat>(clientSavedTradeStat.get(clusterId));
			clientSavedTradeStat.get(clusterId).clear();
			return result;
		}
	}

	/** 取走统计，并清空 */
	public ArrayList<TradeStat> getTradeStatistics() {
		// Returns every pending per-key stat and clears the map, so later trades start new
		// TradeStat objects counting from zero.
		if (!isOpenMonitor) {
			return null;
		}
		ArrayList<TradeStat> list = new ArrayList<TradeStat>();

		synchronized (clientTradeStatistics) {
			for (TradeStat tradeStat : tradeStatistics.values()) {
				list.add(tradeStat);
			}
			tradeStatistics.clear();
		}
		return list;
	}

	/** 取走统计，并清空 */
	public ArrayList<TradeStat> getTradeStatistics(String clusterId) {
		if (!isOpenMonitor) {
			return null;
		}
		if (clusterId == null) {
			return null;
		}
		// Registers the caller on its first call. Unlike the record drain, this has no
		// single-client shortcut and no size cap: every registered backlog gets the drained stats,
		// and the caller's backlog is copied and emptied.
		if (!clientTradeStatistics.containsKey(clusterId)) {
			clientTradeStatistics.put(clusterId,
					new ArrayList<TradeStat>());
		}
		ArrayList<TradeStat> list = new ArrayList<TradeStat>();

		synchronized (clientTradeStatistics) {
			for (TradeStat tradeStat : tradeStatistics.values()) {
				list.add(tradeStat);
			}
			tradeStatistics.clear();
			for (ArrayList<TradeStat> saved : clientTradeStatistics.values()) {
				saved.addAll(list);
			}
			ArrayList<TradeStat> result = new ArrayList<TradeStat>(clientTradeStatistics.get(clusterId));
			clientTradeStatistics.get(clusterId).clear();
			return result;
		}
	}

	public int getServiceRecords() {
		return serviceRecords;
	}

	/**
	 * Takes effect at once but is overwritten by the next initRecord when a monitor config is
	 * present.
	 */
	public void setServiceRecords(int serviceRecords) {
		this.serviceRecords = serviceRecords;
	}

	public int getServiceRemovedOneTime() {
		return serviceRemovedOneTime;
	}

	public void setServiceRemovedOneTime(int serviceRemovedOneTime) {
		this.serviceRemovedOneTime = serviceRemovedOneTime;
	}

	public ArrayList<OneTradeStat> getMonitorOneTradeStat() {
		return monitorOneTradeStat;
	}

	public void setMonitorOneTradeStat(
			ArrayList<OneTradeStat> monitorOneTradeStat) {
		this.monitorOneTradeStat = monitorOneTradeStat;
	}

	public ArrayList<TradeStat> getMonitorTradeStat() {
		return monitorTradeStat;
	}

	public void setMonitorTradeStat(ArrayList<TradeStat> monitorTradeStat) {
		this.monitorTradeStat = monitorTradeStat;
	}

	public void setVdModule(VDModule vdModule) {
		this.vdModule = vdModule;
	}

	/** 配置文件修改 */
	public void configChanged() {

		// After a reload that turns monitoring off, queued records, client backlogs, the count and
		// the aim flag are reset. The drainable and cumulative stats and hasMonitorClient are
		// kept.
		initRecord();
		if (!isOpenMonitor) {
			oneTradeStatStore.clear();
			clientSavedTradeStat.clear();
			clientTradeStatistics.clear();
			count.set(0);
			isAimMonitor.set(false);
		}
	}

	/**
	 * Loads the platform config on every call. On ConfigException all earlier settings stay as
	 * they were. A missing aim config turns aim off but keeps the old threshold.
	 */
	private void initRecord() {
		PlatformConfig platConfig;
		try {
			platConfig = new PlatformConfigLoader().load();

			monitorConfig = platConfig.getMonitorConfig();
			if (monitorConfig != null) {
				isOpenMonitor = monitorConfig.isOpen();
				setServiceRecords(monitorConfig.getServiceRecord());
				setServiceRemovedOneTime(monitorConfig.getRemoveCacheFull());

				AimMonitorConfig aimMonitorConfig = monitorConfig
						.getAimMonitorConfig();
				if (aimMonitorConfig != null) {
					threshold = aimMonitorConfig.getThreshold();
					isAimMonitor.set(aimMonitorConfig.isAimOpen());
				} else {
					isAimMonitor.set(false);
				}
			} else {
				isOpenMonitor = false;
				isAimMonitor.set(false);
			}
		} catch (ConfigException e) {
			logger.error("Cannot load the platform config, monitor settings not applied", e);
		}
	}

	/**
	 * Cleared only by interruptedMonitor once no record backlog remains.
	 */
	public void setHasMonitorClient() {
		hasMonitorClient.set(true);
	}

	/**
	 * Drops the client's backlogs. When no record backlog remains, recording stops and the queue
	 * is emptied. Only clientSavedTradeStat is checked, and a null clusterId just runs that check.
	 */
	public void interruptedMonitor(String clusterId) {
		if (clusterId != null) {
			clientSavedTradeStat.remove(clusterId);
			clientTradeStatistics.remove(clusterId);
		}
		if (clientSavedTradeStat.size() == 0) {
			hasMonitorClient.set(false);
			oneTradeStatStore.clear();
			count.set(0);
		}
	}
	
	/** 注册Aim监听器 */
	public void registAimListener(IAimListener aimListener) {
		// Setting null turns notification off; the field is volatile, so tradeExecuted sees the
		// change.
		this.aimListener = aimListener;
	}
}
