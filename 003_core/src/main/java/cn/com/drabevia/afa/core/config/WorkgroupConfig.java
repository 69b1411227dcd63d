/*
 * Holds the settings of one workgroup node: startup mode, JVM options, start and stop timeouts,
 * report interval, and its child svc, lsr, out and dcm configs. The lsr and out configs are kept
 * in lists that only grow, and they are found by id through a linear scan. startupMode is left at
 * the int default 0, which equals STARTUP_MODE_AUTOMATIC. The svc and dcm configs stay null until
 * a setter is called.
 */
package cn.com.drabevia.afa.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * workgroup节点
 *
 *
 */
public class WorkgroupConfig extends BaseConfig {

    /**
     * 自动启动
     */
    public static final int STARTUP_MODE_AUTOMATIC = 0;

    /**
     * 手动启动
     */
    public static final int STARTUP_MODE_MANUAL = 1;

    /**
     * 启动方式<br> 默认<code>STARTUP_MODE_AUTOMATIC</code>
     */
    private int startupMode;

    /**
     * JVM启动参数
     */
    private String jvmOptions;

    /**
     * 启动超时时间<br> 默认0
     */
    private int startTimeout;

    /**
     * 关闭超时时间<br> 默认0
     */
    private int stopTimeout;

    /**
     * 上报间隔<br> 默认2000
     */
    private int reportInterval = 2000;

    /**
     * svc节点
     */
    private SvcConfig svcConfig;

    /**
     * lsr节点
     */
    private List<LsrConfig> lsrConfigs = new ArrayList<LsrConfig>();

    /**
     * out节点
     */
    private List<OutConfig> outConfigs = new ArrayList<OutConfig>();

    /**
     * dcm节点
     */
    private DcmConfig dcmConfig;

    /**
     * Returns 0, which is STARTUP_MODE_AUTOMATIC, unless a setter stored another value; nothing
     * limits the value to the two constants.
     */
    public int getStartupMode() {
        return startupMode;
    }

    public void setStartupMode(int startupMode) {
        this.startupMode = startupMode;
    }

    public String getJvmOptions() {
        return jvmOptions;
    }

    public void setJvmOptions(String jvmOptions) {
        this.jvmOptions = jvmOptions;
    }

    public int getStartTimeout() {
        return startTimeout;
    }

    public void setStartTimeout(int startTimeout) {
        this.startTimeout = startTimeout;
    }

    public int getStopTimeout() {
        return stopTimeout;
    }

    public void setStopTimeout(int stopTimeout) {
        this.stopTimeout = stopTimeout;
    }

    /**
     * Defaults to 2000 when the config never sets it.
     */
    public int getReportInterval() {
        return reportInterval;
    }

    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }

    /**
     * Null until set, so callers must handle a workgroup with no svc node.
     */
    public SvcConfig getSvcConfig() {
        return svcConfig;
    }

    public void setSvcConfig(SvcConfig svcConfig) {
        this.svcConfig = svcConfig;
    }

    public List<LsrConfig> getLsrConfigs() {
        return lsrConfigs;
    }

    /**
     * Appends with no id check, so two configs may share an id.
     */
    public void addLsrConfig(LsrConfig lsrConfig) {
        this.lsrConfigs.add(lsrConfig);
    }

    /**
     * Scans in insertion order and returns the first config whose getId matches, so with duplicate
     * ids the earliest one wins; returns null when nothing matches.
     */
    public LsrConfig getLsrConfig(int id) {
        for (LsrConfig config : lsrConfigs) {
            if (config.getId() == id) {
                return config;
            }
        }
        return null;
    }

    public List<OutConfig> getOutConfigs() {
        return outConfigs;
    }

    public void addOutConfig(OutConfig outConfig) {
        this.outConfigs.add(outConfig);
    }

    /**
     * Same lookup as getLsrConfig, applied to the out list: the first match wins, and the result
     * is null when the id is absent.
     */
    public OutConfig getOutConfig(int id) {
        for (OutConfig config : outConfigs) {
            if (config.getId() == id) {
                return config;
            }
        }
        return null;
    }

    public DcmConfig getDcmConfig() {
        return dcmConfig;
    }

    public void setDcmConfig(DcmConfig dcmConfig) {
        this.dcmConfig = dcmConfig;
    }

}
