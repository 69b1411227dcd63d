package cn.com.drabevia.afa.core;

/**
 * The Workgroup State Listener
 */
public interface IWorkgroupStateListener {
	
	/**
	 * The event for Workgroup is started
	 */
	public void workgroupStarted();
}
