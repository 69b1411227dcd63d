/*
 * Stand-in for the crontab manager (cmc): what a crontab request asks for, and in a reply
 * (CrontabInNet) what was done; FAILED marks a reply whose payload tells why the action failed.
 */
package cn.com.drabevia.afa.cmc.core;

public enum ActionType {
	ADD_CRONTAB, DELETE_CRONTAB, UPDATE_CRONTAB, UPDATE_CRONTAB_AND_ADD, SEARCH_CRONTAB, FAILED;

	public static boolean isFailedAction(ActionType actionType) {
		return actionType == FAILED;
	}
}
