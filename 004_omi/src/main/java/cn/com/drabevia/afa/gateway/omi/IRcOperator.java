package cn.com.drabevia.afa.gateway.omi;

import cn.com.drabevia.afa.util.URL;

import java.util.List;

/**
 * 注册中心管理入口接口.<br>
 **/
public interface IRcOperator {
	/**RPC 注册中心管理端口 */
	String ADMINPORT = "adminPort"; 
	/** RPC 注册中心标识*/
	String RPCIDENTIFY = "rpcIdentify";
	
	//RPC组标识
	String GID = "gid";
	//机器标识
	String MID = "mid";
	//机器标识
	String SID = "sid";
	//服务标识
	String NAME = "name";
	//服务消息数量
	String MC = "mc";	
	//服务最大线程数
	String TC = "tc";	
	//服务版本号
	String VERSION = "version";
	//权重比率
	String WEIGHT = "weight";

	/**
	 * 获取注册标识的服务注册列表, RPC 客户端馈
	 * @return 
	 * @throws RcOmiException 	
	 **/
	List<URL> getRpcServiceInfos() throws RcOmiException;

	/**
	 * 获取注册中心的注册列表
	 * @return 
	 * @throws RcOmiException 	
	 **/
	List<URL> getRegisteriedInfos() throws RcOmiException;

	/**
	 * 返回客户端的订阅列表
	 * @return 
	 * @throws RcOmiException 	
	 **/
	List<URL> getSubscribedInfos() throws RcOmiException;

	/**
	 * 获取服务端与注册中心对接的服务端列表
	 * @return 
	 * @throws RcOmiException 	
	 **/	
	List<URL> getConnectedServers() throws RcOmiException;

	/**
	 * 调整权重比率
	 * @param url
	 * @param weight
	 * @param tc
	 * @param mc
	 * @throws RcOmiException
	 */
	void updateWeightRatio(URL url,int weight,int tc,int mc) throws RcOmiException ;
	
    /**
     * Through a proxy from RcOperatorFactory, errors raised by the remote call reach the caller as
     * RcOmiException, so callers usually need to catch only this declared type.
     */
    void stopRegistryCenter() throws RcOmiException;
			
}
