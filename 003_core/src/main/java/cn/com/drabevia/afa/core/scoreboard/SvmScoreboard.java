/*
 * Keeps the whole scoreboard in this process's memory as a map from group id to GroupScore, each
 * holding its module and service scores. Scores are created on first lookup, and a full map throws
 * ScoreboardException instead of evicting anything. Every method that reads or changes groupScores
 * synchronizes on the instance or goes through one that does, and the nested getters re-enter that
 * monitor. getVDService skips it and reads a separate concurrent cache filled by
 * saveServiceIdentifier.
 */
package cn.com.drabevia.afa.core.scoreboard;

import cn.com.drabevia.afa.core.PlatformConstants;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDGroup;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.lifecycle.DefaultLifecycle;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;
import cn.com.drabevia.afa.core.lifecycle.LifecycleState;
import cn.com.drabevia.afa.core.scoreboard.score.DeviceScore;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.scoreboard.score.ModuleScore;
import cn.com.drabevia.afa.core.scoreboard.score.ServiceScore;
import cn.com.drabevia.afa.util.ProcessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SvmScoreboard extends DefaultLifecycle implements IScoreboard {

    private static final Logger logger = LoggerFactory.getLogger(SvmScoreboard.class);

    private static final IScoreboard INSTANCE = new SvmScoreboard();

    private VDGroup hostGroup;

    /**
     * A plain HashMap, guarded by the instance monitor that every access path holds.
     */
    private Map<Integer, GroupScore> groupScores = new HashMap<Integer, GroupScore>();
    /**
     * Maps identifier to service and is read without the monitor by getVDService. Entries are only
     * added here, never removed.
     */
    private Map<String, VDService> vdserviceCache = new ConcurrentHashMap<String, VDService>();

    private SvmScoreboard() {}

    public static IScoreboard getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the host group's score on the spot and sets this process's pid on it. A missing host
     * group or a full group map fails initialization.
     */
    @Override
    protected void initInternal() throws LifecycleException {
        if (hostGroup == null) {
            throw new LifecycleException("Host group can not be null");
        }
        try {
            GroupScore groupScore = getGroupScore(hostGroup.getID());
            groupScore.setPid(ProcessUtil.getPid());
        } catch (Exception e) {
            throw new LifecycleException(e.getMessage(), e);
        }
    }

    /**
     * Exempts the move to INITIALIZED from the base class's transition check; every other state
     * uses the default check.
     */
    @Override
    protected boolean needCheckStateTransition(LifecycleState nextState) {
        if (nextState == LifecycleState.INITIALIZED) {
            return false;
        } else {
            return super.needCheckStateTransition(nextState);
        }
    }

    @Override
    public synchronized void updateDeviceState(VirtualDevice device, DeviceState deviceState) {
        try {
            DeviceScore deviceScore = getDeviceScore(device);
            if (deviceScore == null) {
                logger.error("Do not support {}", device);
            } else {
                deviceScore.updateState(deviceState);
            }
        } catch (ScoreboardException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * A lookup creates any missing group, module or service score, so querying an unseen device
     * registers it. Unsupported types or a full map give Unknown.
     */
    @Override
    public synchronized DeviceState getDeviceState(VirtualDevice device) {
        try {
            DeviceScore deviceScore = getDeviceScore(device);
            if (deviceScore != null) {
                return deviceScore.getState();
            }
        } catch (ScoreboardException e) {
            logger.error(e.getMessage(), e);
        }
        return DeviceState.Unknown;
    }

    /**
     * Example: with MAX_MODULE_PER_GROUP modules already present, any unlisted module throws, even
     * if existing modules are Stopped, while known modules are still returned.
     */
    @Override
    public synchronized ModuleScore getModuleScore(VDModule module) throws ScoreboardException {
        GroupScore groupScore = getGroupScore(module.getGid());
        ModuleScore moduleScore = groupScore.getModuleScore(module);
        if (moduleScore == null) {
            if (groupScore.getModuleScores().size() >= PlatformConstants.MAX_MODULE_PER_GROUP) {
                throw new ScoreboardException("AFA4J can only support up to 16 modules per group");
            }
            moduleScore = new ModuleScore(module);
            groupScore.addModuleScore(moduleScore);
        }
        return moduleScore;
    }

    /**
     * Returns an unmodifiable copy, so modules added later do not appear in it.
     */
    @Override
    public synchronized List<ModuleScore> getModuleScores(int gid) throws ScoreboardException {
        GroupScore groupScore = getGroupScore(gid);
        return Collections.unmodifiableList(new ArrayList<>(groupScore.getModuleScores().values()));
    }

    /**
     * Group ids count against MAX_GROUP_PER_INSTANCE on first use, and DeviceFactory supplies the
     * VDGroup for the new score.
     */
    @Override
    public synchronized GroupScore getGroupScore(int gid) throws ScoreboardException {
        GroupScore groupScore = groupScores.get(gid);
        if (groupScore == null) {
            if (groupScores.size() >= PlatformConstants.MAX_GROUP_PER_INSTANCE) {
                throw new ScoreboardException("AFA4J can only support up to 256 groups per instance");
            }
            groupScore = new GroupScore(DeviceFactory.getVDGroup(gid));
            groupScores.put(gid, groupScore);
        }
        return groupScore;
    }

    @Override
    public synchronized List<GroupScore> getGroupScores() throws ScoreboardException {
        return Collections.unmodifiableList(new ArrayList<>(groupScores.values()));
    }

    /**
     * Calls getModuleScore first, so a new service can also create its module or fail on the
     * module limit.
     */
    @Override
    public synchronized ServiceScore getServiceScore(VDService service) throws ScoreboardException {
        ModuleScore moduleScore = getModuleScore(service.getVDModule());
        ServiceScore serviceScore = moduleScore.getServiceScore(service);
        if (serviceScore == null) {
            if (moduleScore.getServiceScores().size() >= PlatformConstants.MAX_SERVICE_PER_MODULE) {
                throw new ScoreboardException("AFA4J can only support up to 128 services per module");
            }
            serviceScore = new ServiceScore(service);
            moduleScore.addServiceScore(serviceScore);
        }
        return serviceScore;
    }

    @Override
    public synchronized List<ServiceScore> getServiceScores(VDModule module) throws ScoreboardException {
        ModuleScore moduleScore = getModuleScore(module);
        return Collections.unmodifiableList(new ArrayList<>(moduleScore.getServiceScores().values()));
    }

    @Override
    public synchronized void setHostGroup(VDGroup hostGroup) {
        this.hostGroup = hostGroup;
    }

    /**
     * Null identifiers are ignored. The cache entry is written before the score lookup, so
     * getVDService finds the service even when creating its score fails and is only logged.
     */
    @Override
    public synchronized void saveServiceIdentifier(VDService service, String identifier) {
        if (identifier == null) {
            return;
        }
        vdserviceCache.put(identifier, service);
        try {
            ServiceScore serviceScore = getServiceScore(service);
            serviceScore.setIdentifier(identifier);
        } catch (ScoreboardException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public VDService getVDService(String identifier) {
        return identifier == null ? null : vdserviceCache.get(identifier);
    }

    /**
     * Dispatches on device type; any type other than group, module or service returns null, which
     * callers log or map to Unknown.
     */
    private synchronized DeviceScore getDeviceScore(VirtualDevice device) throws ScoreboardException {
        if (device instanceof VDGroup) {
            return getGroupScore(device.getID());
        } else if (device instanceof VDModule) {
            return getModuleScore((VDModule) device);
        } else if (device instanceof VDService) {
            return getServiceScore((VDService) device);
        }
        return null;
    }

}
