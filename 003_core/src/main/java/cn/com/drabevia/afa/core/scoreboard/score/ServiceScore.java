/*
 * Adds to the base state tracking the service this score belongs to, which is fixed by the
 * constructor and used as its key in ModuleScore, plus a settable identifier string.
 */
package cn.com.drabevia.afa.core.scoreboard.score;

import cn.com.drabevia.afa.core.device.VDService;

public class ServiceScore extends DeviceScore {
	private static final long serialVersionUID = 6397512870505351053L;
	
	private VDService vdService;
	private String identifier;	// 服务标识
	
	public ServiceScore() {
	}
	
	public ServiceScore(VDService vdService) {
		this.vdService = vdService;
	}

	/** 服务描述 */
	public VDService getVdService() {
		return vdService;
	}
	
	/** 服务标识 */
	public String getIdentifier() {
		return identifier;
	}
	
	/** 服务标识 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
