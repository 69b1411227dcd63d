package cn.com.drabevia.afa.core;

/**
 * Core Constants of Agree AFA4J
 */
public interface PlatformConstants {
	/**
	 * Workgroup ID of Platform
	 */
	public final static int PLAT_WORKGROUP_ID = 0;
	
	/**
	 * Control Module ID of Platform
	 */
	public final static int CTRL_MODULE_ID = 1;
	
	/**
	 * Monitor Module ID of Platform
	 */
	public final static int MONITOR_MODULE_ID = 2;
	
	/**
	 * Console Module ID of Platform
	 */
	public final static int CONSOLE_MODULE_ID = 3;
	
	/**
	 * key of AFA_HOME system property
	 */
	public final static String PROPKEY_AFA_HOME = "afa.home";
	
	/**
	 * Maximum of Workgroup per Agree AFA instance
	 */
	public final static int MAX_GROUP_PER_INSTANCE = 256;
	
	/**
	 * Maximum of Module per Workgroup
	 */
	public final static int MAX_MODULE_PER_GROUP = 16;
	
	/**
	 * Maximum of Service per Module
	 */
	public final static int MAX_SERVICE_PER_MODULE = 128;
}
