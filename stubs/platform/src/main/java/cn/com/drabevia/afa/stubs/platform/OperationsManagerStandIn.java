/*
 * Stand-in for the platform's admin ("OMI") service, the IOperationsManager that the platform
 * serves on PlatformConfig.adminPort (not in this repository). Each operation does the plainest
 * real thing over the project's classes: config bytes from platform.xml, states and scores from
 * the scoreboard, one GroupStat per configured workgroup holding one SvcStat per SVC module (kept
 * across calls, as the engine keeps them), aar chunks appended to a file under the
 * aar repository folder; device, deploy and trade-info calls are recorded (see getRecords). A bad
 * argument gives OmiException.
 */
package cn.com.drabevia.afa.stubs.platform;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.PathUtils;
import cn.com.drabevia.afa.core.config.PlatformConfig;
import cn.com.drabevia.afa.core.config.WorkgroupConfig;
import cn.com.drabevia.afa.core.config.loader.PlatformConfigLoader;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;
import cn.com.drabevia.afa.core.scoreboard.ScoreboardException;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.scoreboard.score.ModuleScore;
import cn.com.drabevia.afa.core.scoreboard.score.ServiceScore;
import cn.com.drabevia.afa.core.statistics.GroupStat;
import cn.com.drabevia.afa.core.statistics.SvcStat;
import cn.com.drabevia.afa.omi.ConfigFile;
import cn.com.drabevia.afa.omi.IOperationsManager;
import cn.com.drabevia.afa.omi.OmiException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OperationsManagerStandIn implements IOperationsManager {
	private final String configPath = PathUtils.getConfigPath();
	private final String schemaPath = PathUtils.getSchemaFile();
	private volatile PlatformConfig config;
	private final IScoreboard scoreboard;
	private final File aarRepository = new File(PathUtils.AAR_REPOSITORY_DIR);
	private final Map<VDService, byte[]> tradeInfos = new ConcurrentHashMap<VDService, byte[]>();
	private final List<String> records = new CopyOnWriteArrayList<String>();
	private final Map<Integer, GroupStat> statsByGroup = new ConcurrentHashMap<Integer, GroupStat>();

	public OperationsManagerStandIn(PlatformConfig config, IScoreboard scoreboard) {
		this.config = config;
		this.scoreboard = scoreboard;
	}

	/** The device, deploy and trade-info calls received so far, one line each. */
	public List<String> getRecords() {
		return new ArrayList<String>(records);
	}

	@Override
	public ConfigFile getConfigFile() throws OmiException {
		File configFile = new File(configPath);
		File schemaFile = new File(schemaPath);
		byte[] schema = schemaFile.isFile() ? read(schemaFile) : new byte[0];
		return new ConfigFile(read(configFile), schema, configFile.lastModified());
	}

	@Override
	public synchronized void updateGlobalConfig(byte[] globalConfig) throws OmiException {
		notNull(globalConfig, "globalConfig");
		PlatformConfig newConfig;
		try {
			newConfig = new PlatformConfigLoader(globalConfig).load();
		} catch (Exception e) {
			throw new OmiException("Bad platform config: " + e.getMessage(), e);
		}
		try {
			Files.write(new File(configPath).toPath(), globalConfig);
		} catch (IOException e) {
			throw new OmiException(e.getMessage(), e);
		}
		config = newConfig;
	}

	/**
	 * groupConfig is only checked for null and is otherwise ignored. The device is just marked
	 * Stopped in the scoreboard and the call is recorded.
	 */
	@Override
	public void addDevice(byte[] groupConfig, VirtualDevice vd) throws OmiException {
		notNull(groupConfig, "groupConfig");
		checkDevice(vd);
		scoreboard.updateDeviceState(vd, DeviceState.Stopped);
		records.add("addDevice " + vd);
	}

	@Override
	public void removeDevice(byte[] groupConfig, VirtualDevice vd) throws OmiException {
		notNull(groupConfig, "groupConfig");
		expectState(vd, DeviceState.Stopped);
		records.add("removeDevice " + vd);
	}

	@Override
	public void updateDevice(byte[] groupConfig, VirtualDevice vd) throws OmiException {
		notNull(groupConfig, "groupConfig");
		checkDevice(vd);
		records.add("updateDevice " + vd);
	}

	@Override
	public void startPlatform() throws OmiException {
		for (WorkgroupConfig groupConfig : config.getWorkgroupConfigs()) {
			scoreboard.updateDeviceState(DeviceFactory.getVDGroup(groupConfig.getId()), DeviceState.Running);
		}
	}

	@Override
	public void stopPlatform() throws OmiException {
		for (WorkgroupConfig groupConfig : config.getWorkgroupConfigs()) {
			scoreboard.updateDeviceState(DeviceFactory.getVDGroup(groupConfig.getId()), DeviceState.Stopped);
		}
	}

	@Override
	public synchronized void startDevice(VirtualDevice vd) throws OmiException {
		expectState(vd, DeviceState.Stopped);
		scoreboard.updateDeviceState(vd, DeviceState.Running);
	}

	@Override
	public synchronized void stopDevice(VirtualDevice vd) throws OmiException {
		if (checkDevice(vd) == DeviceState.Stopped) {
			throw new OmiException(vd + " is already Stopped");
		}
		scoreboard.updateDeviceState(vd, DeviceState.Stopped);
	}

	@Override
	public synchronized void suspendDevice(VirtualDevice vd) throws OmiException {
		expectState(vd, DeviceState.Running);
		scoreboard.updateDeviceState(vd, DeviceState.Suspended);
	}

	@Override
	public synchronized void resumeDevice(VirtualDevice vd) throws OmiException {
		expectState(vd, DeviceState.Suspended);
		scoreboard.updateDeviceState(vd, DeviceState.Running);
	}

	@Override
	public DeviceState getDeviceState(VirtualDevice vd) throws OmiException {
		notNull(vd, "device");
		return scoreboard.getDeviceState(vd);
	}

	@Override
	public GroupScore getGroupScore(int gid) throws OmiException {
		try {
			return scoreboard.getGroupScore(gid);
		} catch (ScoreboardException e) {
			throw new OmiException(e.getMessage(), e);
		}
	}

	@Override
	public List<GroupScore> getGroupScores() throws OmiException {
		try {
			return new ArrayList<GroupScore>(scoreboard.getGroupScores());
		} catch (ScoreboardException e) {
			throw new OmiException(e.getMessage(), e);
		}
	}

	@Override
	public ModuleScore getModuleScore(VDModule module) throws OmiException {
		notNull(module, "module");
		try {
			return scoreboard.getModuleScore(module);
		} catch (ScoreboardException e) {
			throw new OmiException(e.getMessage(), e);
		}
	}

	@Override
	public List<ModuleScore> getModuleScores(int gid) throws OmiException {
		try {
			return new ArrayList<ModuleScore>(scoreboard.getModuleScores(gid));
		} catch (ScoreboardException e) {
			throw new OmiException(e.getMessage(), e);
		}
	}

	@Override
	public ServiceScore getServiceScore(VDService service) throws OmiException {
		notNull(service, "service");
		try {
			return scoreboard.getServiceScore(service);
		} catch (ScoreboardException e) {
			throw new OmiException(e.getMessage(), e);
		}
	}

	@Override
	public List<ServiceScore> getServiceScores(VDModule module) throws OmiException {
		notNull(module, "module");
		try {
			return new ArrayList<ServiceScore>(scoreboard.getServiceScores(module));
		} catch (ScoreboardException e) {
			throw new OmiException(e.getMessage(), e);
		}
	}

	@Override
	public String getInstancePath() throws OmiException {
		return PathUtils.AFA_HOME;
	}

	@Override
	public List<GroupStat> getGroupStats() throws OmiException {
		List<GroupStat> groupStats = new ArrayList<GroupStat>();
		for (WorkgroupConfig groupConfig : config.getWorkgroupConfigs()) {
			groupStats.add(groupStat(groupConfig));
		}
		return groupStats;
	}

	@Override
	public GroupStat getGroupStat(int gid) throws OmiException {
		checkGroup(gid);
		return groupStat(config.getWorkgroupConfig(gid));
	}

	private synchronized GroupStat groupStat(WorkgroupConfig groupConfig) {
		GroupStat groupStat = statsByGroup.get(groupConfig.getId());
		if (groupStat == null) {
			groupStat = new GroupStat(groupConfig.getId());
			if (groupConfig.getSvcConfig() != null) {
				for (int sid : groupConfig.getSvcConfig().getSvcIds()) {
					groupStat.addSvcStat(new SvcStat(DeviceFactory.getVDModule(groupConfig.getId(), sid, ModuleType.SVC)));
				}
			}
			statsByGroup.put(groupConfig.getId(), groupStat);
		}
		return groupStat;
	}

	@Override
	public void addTradeInfos(VDService service, byte[] infos) throws OmiException {
		notNull(service, "service");
		notNull(infos, "tradeInfos");
		tradeInfos.put(service, infos);
		records.add("addTradeInfos " + service + " " + infos.length);
	}

	@Override
	public void updateTradeWeight(VDService service, String mc, String tradeID, int weight) throws OmiException {
		checkTradeInfos(service);
		if (weight < 0) {
			throw new OmiException("Weight must not be negative: " + weight);
		}
		records.add("updateTradeWeight " + service + " " + mc + " " + tradeID + " " + weight);
	}

	@Override
	public void deleteTradeInfosByMc(VDService service, String mc, String tradeID) throws OmiException {
		checkTradeInfos(service);
		records.add("deleteTradeInfosByMc " + service + " " + mc + " " + tradeID);
	}

	/**
	 * Nothing is deployed here. The call only checks that the group is configured and that an aar
	 * with this id was transported, then records the call.
	 */
	@Override
	public void deploy(int gid, String aarId) throws OmiException {
		checkGroup(gid);
		if (!aarFile(aarId).isFile()) {
			throw new OmiException("No aar transported as " + aarId);
		}
		records.add("deploy " + gid + " " + aarId);
	}

	@Override
	public synchronized void transportAar(String aarId, byte[] aarContent) throws OmiException {
		notNull(aarContent, "aarContent");
		File file = aarFile(aarId);
		aarRepository.mkdirs();
		try {
			Files.write(file.toPath(), aarContent, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new OmiException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void removeAar(String aarId) throws OmiException {
		File file = aarFile(aarId);
		if (!file.delete()) {
			throw new OmiException("No aar transported as " + aarId);
		}
	}

	/**
	 * Like deploy, each of the three undeploy calls only validates its arguments and records
	 * itself; nothing is removed from a workgroup.
	 */
	@Override
	public void undeployProject(int gid, String projectName) throws OmiException {
		checkGroup(gid);
		notNull(projectName, "projectName");
		records.add("undeployProject " + gid + " " + projectName);
	}

	@Override
	public void undeployApp(int gid, String projectName, String appName) throws OmiException {
		checkGroup(gid);
		notNull(projectName, "projectName");
		notNull(appName, "appName");
		records.add("undeployApp " + gid + " " + projectName + " " + appName);
	}

	@Override
	public void undeployService(int gid, String projectName, String packageName) throws OmiException {
		checkGroup(gid);
		notNull(projectName, "projectName");
		notNull(packageName, "packageName");
		records.add("undeployService " + gid + " " + projectName + " " + packageName);
	}

	/** The aar file of this id in the repository folder; ids that name another folder are refused. */
	private File aarFile(String aarId) throws OmiException {
		if (aarId == null || aarId.isEmpty() || aarId.contains("/") || aarId.contains("\\") || aarId.equals("..")) {
			throw new OmiException("Bad aar id: " + aarId);
		}
		return new File(aarRepository, aarId);
	}

	private void checkGroup(int gid) throws OmiException {
		if (config.getWorkgroupConfig(gid) == null) {
			throw new OmiException("No workgroup with gid " + gid);
		}
	}

	private void checkTradeInfos(VDService service) throws OmiException {
		notNull(service, "service");
		if (!tradeInfos.containsKey(service)) {
			throw new OmiException("No trade infos added for " + service);
		}
	}

	/** The device's state; the scoreboard answers Unknown for devices it does not keep (hubs). */
	private DeviceState checkDevice(VirtualDevice vd) throws OmiException {
		notNull(vd, "device");
		DeviceState state = scoreboard.getDeviceState(vd);
		if (state == DeviceState.Unknown) {
			throw new OmiException("Device not supported: " + vd);
		}
		return state;
	}

	private void expectState(VirtualDevice vd, DeviceState expected) throws OmiException {
		DeviceState state = checkDevice(vd);
		if (state != expected) {
			throw new OmiException(vd + " is " + state + ", not " + expected);
		}
	}

	private static void notNull(Object value, String name) throws OmiException {
		if (value == null) {
			throw new OmiException(name + " must not be null");
		}
	}

	private static byte[] read(File file) throws OmiException {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new OmiException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}
}
