/*
 * Stand-in for the platform's DycScheduleMessage: an order to the dynamic timed scheduler service
 * (action types 4 add, 5 delete, 6 search, 7 modify cron, 8 suspend, 9 resume) with the task's fields.
 */
package cn.com.drabevia.afa.bus.message;

import java.util.List;

public class DycScheduleMessage extends Message {
	private static final long serialVersionUID = 1L;

	private int actiontype;
	private String mc;
	private String tc;
	private int mode;
	private boolean usable;
	private String requestData;
	private int sessionTimeout;
	private String taskName;
	private String description;
	private List<String> cronExpressions;

	public int getActiontype() {
		return actiontype;
	}

	public void setActiontype(int actiontype) {
		this.actiontype = actiontype;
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

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getCronExpressions() {
		return cronExpressions;
	}

	public void setCronExpressions(List<String> cronExpressions) {
		this.cronExpressions = cronExpressions;
	}

	public void setSessionId(String sessionId) {
		setRequestId(sessionId);
	}
}
