/*
 * Records one device's current state, the time it last entered Running, and how many times it has
 * entered Running. The group, module and service scores extend updateState so that a stop cascades
 * downward.
 */
package cn.com.drabevia.afa.core.scoreboard.score;

import cn.com.drabevia.afa.core.scoreboard.DeviceState;

import java.io.Serializable;

public class DeviceScore implements Serializable {
	private static final long serialVersionUID = -3631288872892913851L;
	private DeviceState deviceState = DeviceState.Stopped;
	
	private long startupTime;
	private int restartCount;	// 重启次数
	
	public void updateState(DeviceState deviceState) {
		this.deviceState = deviceState;
		
		// Only a switch to Running stamps the start time and bumps restartCount. The first start
		// therefore counts as one, and two Running updates in a row count twice.
		if (deviceState == DeviceState.Running) {
			this.startupTime = System.currentTimeMillis();
			
			restartCount++;
		}
	}
	
	public DeviceState getState() {
		return deviceState;
	}
	
	public long getStartupTime() {
		return startupTime;
	}

	public int getRestartCount() {
		return restartCount;
	}
}
