/*
 * Holds the settings of one svc node as a mutable bean that the config loaders fill through its
 * setters and add methods. The script path and connection pool lists start empty and only grow,
 * and their getters return the live lists rather than copies. The param memorize, priority and
 * hibernate configs start as fresh default objects, while the log and thread pool configs stay
 * null until set. getSvcIds turns svcNumber into a run of engine ids that starts at SVC_BEGIN_ID.
 */
package cn.com.drabevia.afa.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * svc节点
 * 
 *
 */
public class SvcConfig extends ModuleConfig {

    /**
     * Id given to the first engine, so ids start at 1 and not 0.
     */
    private static final int SVC_BEGIN_ID = 1;

    /**
     * 引擎类型<br> 默认是0
     */
    private int engineType = 0;

    /**
     * 引擎个数<br> 默认是1
     */
    private int svcNumber = 1;

    /**
     * log节点
     */
    private LogConfig logConfig;

    /**
     * 是否开启脚本热部署<br> 默认false
     */
    private boolean hotDeployment;

    /**
     * 是否预加载脚本<br> 默认false
     */
    private boolean preloadScript;

    /**
     * 代理方式与引擎通讯<br> 默认false
     */
    private boolean proxy;

    /**
     * thread_pool节点
     */
    private ThreadPoolConfig threadPoolConfig;

    /**
     * 脚本根路径<br> 默认为空
     */
    private String scriptRoot;

    /**
     * 脚本路径<br> 默认为空
     */
    private List<String> scriptPaths = new ArrayList<String>();

    /**
     * conn_pool子节点<br> 默认为空
     */
    private List<ConnPoolConfig> connPoolConfigs = new ArrayList<ConnPoolConfig>();

    /**
     * param_memorize子节点
     */
    private ParamMemorizeConfig paramMemorizeConfig = new ParamMemorizeConfig();

    /**
     * priority节点
     */
    private PriorityConfig priorityConfig = new PriorityConfig();

    /**
     * hibernate子节点
     */
    private HibernateConfig hibernateConfig = new HibernateConfig();

    public int getEngineType() {
        return engineType;
    }

    public void setEngineType(int engineType) {
        this.engineType = engineType;
    }

    public int getSvcNumber() {
        return svcNumber;
    }

    public void setSvcNumber(int svcNumber) {
        this.svcNumber = svcNumber;
    }

    /**
     * Null until a loader sets it, since this field has no default object.
     */
    public LogConfig getLogConfig() {
        return logConfig;
    }

    public void setLogConfig(LogConfig logConfig) {
        this.logConfig = logConfig;
    }

    public boolean isHotDeployment() {
        return hotDeployment;
    }

    public void setHotDeployment(boolean hotDeployment) {
        this.hotDeployment = hotDeployment;
    }

    public boolean isPreloadScript() {
        return preloadScript;
    }

    public void setPreloadScript(boolean preloadScript) {
        this.preloadScript = preloadScript;
    }

    /**
     * Also null until set, unlike the param memorize, priority and hibernate configs.
     */
    public ThreadPoolConfig getThreadPoolConfig() {
        return threadPoolConfig;
    }

    public void setThreadPoolConfig(ThreadPoolConfig threadPoolConfig) {
        this.threadPoolConfig = threadPoolConfig;
    }

    /**
     * Returns the live list, so any change made through it changes this config.
     */
    public List<String> getScriptPaths() {
        return scriptPaths;
    }

    public void addScriptPath(String scriptPath) {
        this.scriptPaths.add(scriptPath);
    }

    /**
     * Inserts the given paths at index 0, ahead of the existing ones and in their own order; for
     * example, existing [c] plus [a, b] gives [a, b, c].
     */
    public void addScriptPaths(List<String> scriptPaths) {
        this.scriptPaths.addAll(0, scriptPaths);
    }

    /**
     * Live list, in the order the pools were added.
     */
    public List<ConnPoolConfig> getConnPoolConfigs() {
        return connPoolConfigs;
    }

    /**
     * Appends with no check for duplicates or null.
     */
    public void addConnPoolConfig(ConnPoolConfig connPoolConfig) {
        this.connPoolConfigs.add(connPoolConfig);
    }

    /**
     * Builds ids from SVC_BEGIN_ID up to svcNumber; svcNumber 3 gives [1, 2, 3], and zero or a
     * negative value gives an empty list because the loop never runs.
     */
    public List<Integer> getSvcIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < this.svcNumber; i++) {
            ids.add(i + SVC_BEGIN_ID);
        }

        return ids;
    }

    public ParamMemorizeConfig getParamMemorizeConfig() {
        return paramMemorizeConfig;
    }

    public void setParamMemorizeConfig(ParamMemorizeConfig paramMemorizeConfig) {
        this.paramMemorizeConfig = paramMemorizeConfig;
    }

    public PriorityConfig getPriorityConfig() {
        return priorityConfig;
    }

    public void setPriorityConfig(PriorityConfig priorityConfig) {
        this.priorityConfig = priorityConfig;
    }

    public String getScriptRoot() {
        return scriptRoot;
    }

    public void setScriptRoot(String scriptRoot) {
        this.scriptRoot = scriptRoot;
    }

    public HibernateConfig getHibernateConfig() {
        return hibernateConfig;
    }

    public void setHibernateConfig(HibernateConfig hibernateConfig) {
        this.hibernateConfig = hibernateConfig;
    }

    public boolean isProxy() {
        return proxy;
    }

    public void setProxy(boolean proxy) {
        this.proxy = proxy;
    }

}
