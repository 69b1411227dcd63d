/*
 * Stand-in for the crontab manager (cmc): one timed task, the trade mc/tc it starts on each of its
 * cron expressions, with its request data and options.
 */
package cn.com.drabevia.afa.cmc.core.crontab;

import java.io.Serializable;
import java.util.List;

public class Crontab implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mc;
	private String tc;
	private int mode;
	private boolean usable;
	private String requestData;
	private int sessionTimeout;
	private String name;
	private boolean failover;
	private int delaytime;
	private List<String> cronExpressions;

	public void setMc(String mc) {
		this.mc = mc;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isUsable() {
		return usable;
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	public void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFailover() {
		return failover;
	}

	public void setFailover(boolean failover) {
		this.failover = failover;
	}

	public void setDelaytime(int delaytime) {
		this.delaytime = delaytime;
	}

	public List<String> getCronExpressions() {
		return cronExpressions;
	}

	public void setCronExpressions(List<String> cronExpressions) {
		this.cronExpressions = cronExpressions;
	}
}
