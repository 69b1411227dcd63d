/*
 * Serializable record of one trade run holding mc, tc, a success flag and the run time. These have
 * no setters, so the four-argument constructor fixes them; only customInfos can be set afterwards.
 */
package cn.com.drabevia.afa.core.statistics;

import java.io.Serializable;
import java.util.Map;

/**
 * 一次交易执行的统计记录
 */
public class OneTradeStat implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mc;
	private String tc;
	private boolean success;
	/** 交易执行时间(ms) */
	private long executedTime;
	/**
	 * Null until setCustomInfos is called; the map is kept and returned as given.
	 */
	private Map<String, String> customInfos;

	public OneTradeStat() {
	}

	public OneTradeStat(String mc, String tc, boolean success, long executedTime) {
		this.mc = mc;
		this.tc = tc;
		this.success = success;
		this.executedTime = executedTime;
	}

	public String getMc() {
		return mc;
	}

	public String getTc() {
		return tc;
	}

	public boolean isSuccess() {
		return success;
	}

	public long getExecutedTime() {
		return executedTime;
	}

	public Map<String, String> getCustomInfos() {
		return customInfos;
	}

	public void setCustomInfos(Map<String, String> customInfos) {
		this.customInfos = customInfos;
	}
}
