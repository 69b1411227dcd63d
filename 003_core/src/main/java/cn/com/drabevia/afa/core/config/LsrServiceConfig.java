/*
 * Abstract base for listener service configurations. It adds the packet type of incoming requests
 * and a default mc and tc, and every field is null until set.
 */
package cn.com.drabevia.afa.core.config;

/**
 * LsrService的Config.
 */
public abstract class LsrServiceConfig extends ServiceConfig {

	// 监听请求的报文类型
	private String packetType;

	// 默认mc
	private String defaultMC;

	// 默认tc
	private String defaultTC;

	public LsrServiceConfig() {
		super();
	}

	public String getPacketType() {
		return packetType;
	}

	public void setPacketType(String packetType) {
		this.packetType = packetType;
	}

	public String getDefaultMC() {
		return defaultMC;
	}

	public void setDefaultMC(String defaultMC) {
		this.defaultMC = defaultMC;
	}

	public String getDefaultTC() {
		return defaultTC;
	}

	public void setDefaultTC(String defaultTC) {
		this.defaultTC = defaultTC;
	}

}
