package cn.com.drabevia.afa.core.monitor;

/**
 * 系统性能监控监听器
 * 
 */
public interface IMonitorListener {
	/**
	 * AIM指标监控使用的固定的集群编号
	 */
	String AIM_CLUSTER_ID = "AIM";

	/**
	 * <p>
	 * Aim 指标达标回调接口
	 * </p>
	 * 
	 * @param listener
	 *            Aim指标监听器
	 */
	void reachAimThreshold(IAimListener listener);

	/**
	 * <p>
	 * 监控中断回调接口
	 * </p>
	 * 
	 * @param clusterID
	 *            cluster identifier.
	 */
	void interruptedMonitor(String clusterID);
}
