package cn.com.drabevia.afa.core.monitor;

/**
 * AIM指标达标监听器
 * 
 */
public interface IAimListener {
	/**
	 * 达标回调接口
	 */
	void reachThreshold();
}
