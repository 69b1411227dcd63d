/*
 * Accumulates one mc/tc trade's totals: executions, failures, the fastest and slowest successful
 * time, and a daily sum and count of successful times used for the average. tradeExecuted and
 * getAvgExecutedTime are synchronized; the other getters read single volatile or plain fields
 * without locking.
 */
package cn.com.drabevia.afa.core.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 服务的交易统计
 *
 */
public class TradeStat implements Serializable {
	private static final long serialVersionUID = -886409074570527860L;

	/** Execute time -1 */
	private static final long INIT_EXECUTED_TIME = -1L;
	private String mc;
	private String tc;
	private String serverip;
	private String grpid;

	/** 交易总执行次数(包含成功和失败) */
	private volatile long executedCount;

	/** 交易失败次数 */
	private volatile long failedCount;

	/**
	 * -1 means no successful trade yet; the first success replaces it in both max and min.
	 */
	private volatile long maxExecutedTime = INIT_EXECUTED_TIME;
	private volatile long minExecutedTime = INIT_EXECUTED_TIME;

	private volatile long executedCountOfTheDay;
	private volatile long executedTimeOfTheDay;
	private List<String> keyLists;

	/**
	 * 初始化时间
	 */
	private transient long currentDate = System.currentTimeMillis();
	/** 一天的毫秒数 */
	private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Timings start at -1 and counts at 0.
	 */
	public TradeStat(String mc, String tc) {
		this.mc = mc;
		this.tc = tc;
	}

	/**
	 * 交易执行完成
	 *
	 * @param successful
	 *            : 交易执行是否成功, true: 成功,false: 失败
	 * @param executedTime
	 *            : 交易执行时间(ms)
	 */
	public synchronized void tradeExecuted(boolean successful, long executedTime) {
		executedCount++;

		if (successful) {
			// The daily window restarts only when the day count is a multiple of 100 (0 included)
			// and 24 hours have passed since currentDate. For example, a window at 250 trades
			// after 24 hours waits until it reaches 300; the trade that triggers the restart
			// becomes the window's first.
			if ((executedCountOfTheDay % 100) == 0
					&& System.currentTimeMillis() - currentDate >= MILLIS_PER_DAY) {
				executedCountOfTheDay = 1;
				executedTimeOfTheDay = executedTime;
				currentDate = System.currentTimeMillis();
			} else {
				executedCountOfTheDay++;
				executedTimeOfTheDay += executedTime;
			}

			if (executedTime > maxExecutedTime)
				maxExecutedTime = executedTime;

			// The -1 check lets the first success set the minimum.
			if (minExecutedTime == INIT_EXECUTED_TIME
					|| executedTime < minExecutedTime)
				minExecutedTime = executedTime;
		} else {
			// Failures affect neither the timings nor the daily average.
			failedCount++;
		}

	}

	/** 单位:ms */
	public synchronized long getAvgExecutedTime() {
		// Integer division: 3 trades totalling 10 ms give 3.
		if (executedCountOfTheDay == 0)
			return 0;

		return executedTimeOfTheDay / executedCountOfTheDay;
	}

	public long getMaxExecutedTime() {
		return maxExecutedTime;
	}

	public long getMinExecutedTime() {
		return minExecutedTime;
	}

	public String getServerip() {
		return serverip;
	}

	public void setServerip(String serverip) {
		this.serverip = serverip;
	}

	public String getGrpid() {
		return grpid;
	}

	public void setGrpid(String grpid) {
		this.grpid = grpid;
	}

	public String getMc() {
		return mc;
	}

	public void setMc(String mc) {
		this.mc = mc;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	/** 返回交易执行的总次数 */
	public long getExecutedCount() {
		return executedCount;
	}

	/** 失败次数 */
	public long getFailedCount() {
		return failedCount;
	}

	/**
	 * Appends without a duplicate check and without locking.
	 */
	public void addKeyList(Collection<String> collection) {
		if (keyLists == null) {
			keyLists = new ArrayList<String>();
		}
		keyLists.addAll(collection);

	}

	public List<String> getKeyLists() {
		return keyLists;
	}

	public void setKeyLists(List<String> keyLists) {
		this.keyLists = keyLists;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [mc=" + mc + ", tc=" + tc
				+ ", executedCount=" + executedCount + ", failedCount="
				+ failedCount + ", minExecutedTime=" + minExecutedTime
				+ "ms, maxExecutedTime=" + maxExecutedTime + "ms, avgExecutedTime=" + getAvgExecutedTime() + "ms]";
	}
}
