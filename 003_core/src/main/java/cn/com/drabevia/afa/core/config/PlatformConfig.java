/*
 * Root of the platform configuration: instance name, version, admin port, monitor settings, script
 * locations and the workgroup list. Lookups by group id walk workgroupConfigs and return null when
 * nothing matches. moveScriptPathToSvc hands the platform-level script settings down to each
 * group's SvcConfig.
 */
package cn.com.drabevia.afa.core.config;

import cn.com.drabevia.afa.core.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 平台配置类。
 *
 */
public class PlatformConfig {

	/** 版本 */
	private String version;

	/** 实例名称 */
	private String instanceName;

	/** 管控台端口 */
	private int adminPort = 9002;

	// 脚本根目录
	private String scriptRoot = PathUtils.WORKSPACE_DIR;

	/** 脚本路径 */
	private List<String> scriptPaths = new ArrayList<String>();

	/** 监控配置 */
	private MonitorConfig monitorConfig;

	/** workgroup列表 */
	private List<WorkgroupConfig> workgroupConfigs = new ArrayList<WorkgroupConfig>();

	public PlatformConfig() {
		super();
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public int getAdminPort() {
		return adminPort;
	}

	public void setAdminPort(int adminPort) {
		this.adminPort = adminPort;
	}

	public List<String> getScriptPaths() {
		return scriptPaths;
	}

	public void addScriptPath(String scriptPath) {
		scriptPaths.add(scriptPath);
	}

	public List<WorkgroupConfig> getWorkgroupConfigs() {
		return workgroupConfigs;
	}

	public void addWorkgroupConfig(WorkgroupConfig workgroupConfig) {
		workgroupConfigs.add(workgroupConfig);
	}

	public WorkgroupConfig getWorkgroupConfig(int gid) {
		// The first workgroup with the id wins; the result is null when none has it.
		for (WorkgroupConfig workgroupConfig : workgroupConfigs) {
			if (workgroupConfig.getId() == gid) {
				return workgroupConfig;
			}
		}
		return null;
	}

	public SvcConfig getSvcConfig(int gid) {
		WorkgroupConfig workgroupConfig = getWorkgroupConfig(gid);
		// A missing group yields null instead of a NullPointerException.
		return (workgroupConfig != null) ? workgroupConfig.getSvcConfig() : null;
	}

	public LsrConfig getLsrConfig(int gid, int lid) {
		WorkgroupConfig workgroupConfig = getWorkgroupConfig(gid);
		return (workgroupConfig != null) ? workgroupConfig.getLsrConfig(lid) : null;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setScriptRoot(String scriptRoot) {
		// Only values set here are normalized; the default taken from PathUtils.WORKSPACE_DIR is
		// kept as is.
		this.scriptRoot = PathUtils.normalizeScriptRoot(scriptRoot);
	}

	public String getScriptRoot() {
		return scriptRoot;
	}

	public void setMonitorConfig(MonitorConfig monitorConfig) {
		this.monitorConfig = monitorConfig;
	}

	public MonitorConfig getMonitorConfig() {
		return monitorConfig;
	}

	/**
     * 脚本路径配置下移：将平台级的脚本路径和脚本根目录设置到各服务组的SVC配置中，之后清空平台级脚本路径。
     */
	public void moveScriptPathToSvc() {
        // Must run after all script paths and workgroups are added, because it passes the current
        // list and root to each group's SvcConfig; groups without a SvcConfig get nothing.
        for (WorkgroupConfig groupConfig : workgroupConfigs) {
           SvcConfig svcConfig=groupConfig.getSvcConfig();
            if(svcConfig!=null){
            	  svcConfig.addScriptPaths(scriptPaths);
            	  svcConfig.setScriptRoot(scriptRoot);
            }
        }
        // Clearing empties the platform list, so a second call passes an empty list and
        // getScriptPaths returns an empty list afterwards.
        scriptPaths.clear();
    }

}
