/*
 * Stand-in for the crontab manager (cmc): its reply to a crontab request, the action done (or
 * ActionType.FAILED) and its payload (a Crontab, or the reason of the failure).
 */
package cn.com.drabevia.afa.cmc.crontab.connector;

import cn.com.drabevia.afa.cmc.core.ActionType;

import java.io.Serializable;

public class CrontabInNet implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ActionType actionType;
	private final Object object;

	public CrontabInNet(ActionType actionType, Object object) {
		this.actionType = actionType;
		this.object = object;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public Object getObject() {
		return object;
	}
}
