/*
 * Keeps one group's scores in memory as a GroupScore tree of module and service scores, backed by
 * a fixed region (offset and size) of the FileChannel handed to ShmBlock. Each change runs inside
 * a process(false, ...) callback that finds or creates the target score, changes it and calls
 * storeDataToSHM before returning. When a group's module map or a module's service map is full,
 * the first Stopped entry found is evicted to make room. If none is stopped, a ScoreboardException
 * is thrown. The list getters copy map values under this object's monitor, so callers get fixed
 * snapshots.
 */
package cn.com.drabevia.afa.core.scoreboard;

import cn.com.drabevia.afa.core.PlatformConstants;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.scoreboard.score.DeviceScore;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.scoreboard.score.ModuleScore;
import cn.com.drabevia.afa.core.scoreboard.score.ServiceScore;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

class ShmGroupBlock extends ShmBlock<GroupScore> {

    /**
     * Group id of this block; it picks the VDGroup for the initial score and decides
     * isAppGroupBlock.
     */
    private final int GID;

    /**
     * Root of the in-memory tree; it is replaced by init and setData and changed only inside
     * process callbacks.
     */
    private GroupScore groupScore;

    ShmGroupBlock(FileChannel channel, int gid, int blockOffset, int blockSize) {
        super(channel, blockOffset, blockSize);
        this.GID = gid;
    }

    /**
     * Runs the base init first, then starts from an empty GroupScore for GID, dropping whatever
     * groupScore held before.
     */
    @Override
    synchronized void init() throws IOException {
        super.init();
        groupScore = getInitialData();
    }

    /**
     * Routes by device type: a VDModule or VDService gets its own score, created if missing, and
     * any other device updates the group's own score. Creating a service score may also create its
     * module score or evict Stopped entries, and it throws if a map is full.
     */
    void updateDeviceState(final VirtualDevice device, final DeviceState deviceState) throws ScoreboardException {
        process(false, new Callable<Void>() {
            @Override
            public Void call() throws ScoreboardException {
                DeviceScore targetScore;
                if (device instanceof VDModule) {
                    targetScore = getOrCreateModuleScore((VDModule) device);
                } else if (device instanceof VDService) {
                    targetScore = getOrCreateServiceScore((VDService) device);
                } else {
                    targetScore = groupScore;
                }
                targetScore.updateState(deviceState);
                storeDataToSHM();
                return null;
            }
        });
    }

    /**
     * Sets the group's process id and writes the block out within the same process call.
     */
    void updateGroupPid(final int pid) throws ScoreboardException {
        process(false, new Callable<Void>() {
            @Override
            public Void call() throws ScoreboardException {
                groupScore.setPid(pid);
                storeDataToSHM();
                return null;
            }
        });
    }

    /**
     * Creates the service's score, and its module's score, if needed before setting the
     * identifier, so saving an identifier also registers the service.
     */
    void saveServiceIdentifier(final VDService service, final String identifier) throws ScoreboardException {
        process(false, new Callable<Void>() {
            @Override
            public Void call() throws ScoreboardException {
                ServiceScore serviceScore = getOrCreateServiceScore(service);
                serviceScore.setIdentifier(identifier);
                storeDataToSHM();
                return null;
            }
        });
    }

    /**
     * Must run inside a process callback because it may change the module map. Example: with
     * MAX_MODULE_PER_GROUP entries and one of them Stopped, that entry is removed and the new
     * module takes its place. With none Stopped, the exception leaves the map unchanged.
     */
    private ModuleScore getOrCreateModuleScore(VDModule module) throws ScoreboardException {
        ModuleScore moduleScore = groupScore.getModuleScore(module);
        if (moduleScore == null) {
            Map<VDModule, ModuleScore> moduleScores = groupScore.getModuleScores();
            if (moduleScores.size() >= PlatformConstants.MAX_MODULE_PER_GROUP) {
                // When full, evict a stopped module to make room for the new one
                Map.Entry<VDModule, ModuleScore> uselessScore = null;
                for (Map.Entry<VDModule, ModuleScore> score : moduleScores.entrySet()) {
                    if (score.getValue().getState() == DeviceState.Stopped) {
                        uselessScore = score;
                        break;
                    }
                }
                if (uselessScore == null) {
                    throw new ScoreboardException("AFA4J can only support up to 16 modules per group");
                }
                moduleScores.remove(uselessScore.getKey());
            }
            moduleScore = new ModuleScore(module);
            moduleScores.put(module, moduleScore);
        }
        return moduleScore;
    }

    /**
     * The module lookup comes first, so a full module map can throw here even when the service map
     * has room. New scores go in through addServiceScore, while eviction removes entries straight
     * from the map returned by getServiceScores.
     */
    private ServiceScore getOrCreateServiceScore(VDService service) throws ScoreboardException {
        ModuleScore moduleScore = getOrCreateModuleScore(service.getVDModule());
        ServiceScore serviceScore = moduleScore.getServiceScore(service);
        if (serviceScore == null) {
            Map<VDService, ServiceScore> serviceScores = moduleScore.getServiceScores();
            if (serviceScores.size() >= PlatformConstants.MAX_SERVICE_PER_MODULE) {
                // When full, evict a stopped service to make room for the new one
                Map.Entry<VDService, ServiceScore> uselessScore = null;
                for (Map.Entry<VDService, ServiceScore> score : serviceScores.entrySet()) {
                    if (score.getValue().getState() == DeviceState.Stopped) {
                        uselessScore = score;
                        break;
                    }
                }
                if (uselessScore == null) {
                    throw new ScoreboardException("AFA4J can only support up to 128 services per module");
                }
                serviceScores.remove(uselessScore.getKey());
            }
            serviceScore = new ServiceScore(service);
            moduleScore.addServiceScore(serviceScore);
        }
        return serviceScore;
    }

    /**
     * Reading a state can write: the module and service getters create and store a missing score,
     * so asking about an unseen device registers it. A full map turns the query into a
     * ScoreboardException.
     */
    DeviceState getDeviceState(VirtualDevice device) throws ScoreboardException {
        DeviceScore deviceScore;
        if (device instanceof VDModule) {
            deviceScore = getModuleScore((VDModule) device);
        } else if (device instanceof VDService) {
            deviceScore = getServiceScore((VDService) device);
        } else {
            deviceScore = getGroupScore();
        }
        return deviceScore.getState();
    }

    /**
     * Passes true to process, unlike every mutating call here, and returns the live root rather
     * than a copy.
     */
    GroupScore getGroupScore() throws ScoreboardException {
        return process(true, new Callable<GroupScore>() {
            @Override
            public GroupScore call() throws ScoreboardException {
                return groupScore;
            }
        });
    }

    /**
     * The first lookup avoids a write when the module already exists. The re-check inside
     * process(false, ...) catches a module created by another caller between the two lookups, so
     * it is not created or stored twice.
     */
    ModuleScore getModuleScore(final VDModule module) throws ScoreboardException {
        ModuleScore moduleScore = getGroupScore().getModuleScore(module);
        if (moduleScore == null) {
            moduleScore = process(false, new Callable<ModuleScore>() {
                @Override
                public ModuleScore call() throws ScoreboardException {
                    ModuleScore moduleScore = groupScore.getModuleScore(module);
                    if (moduleScore == null) {
                        moduleScore = getOrCreateModuleScore(module);
                        storeDataToSHM();
                    }
                    return moduleScore;
                }
            });
        }
        return moduleScore;
    }

    List<ModuleScore> getModuleScores() throws ScoreboardException {
        GroupScore groupScore = getGroupScore();
        // The copy gives callers a read-only snapshot that later map changes do not alter. It is
        // taken under this block's lock, which process holds while a score is created or evicted.
        synchronized (this) {
            return Collections.unmodifiableList(new ArrayList<>(groupScore.getModuleScores().values()));
        }
    }

    /**
     * getModuleScore runs first and may create the module. The service is then created in a
     * separate process call, where getOrCreateServiceScore repeats the lookup before creating
     * anything.
     */
    ServiceScore getServiceScore(final VDService service) throws ScoreboardException {
        ModuleScore moduleScore = getModuleScore(service.getVDModule());
        ServiceScore serviceScore = moduleScore.getServiceScore(service);
        if (serviceScore == null) {
            serviceScore = process(false, new Callable<ServiceScore>() {
                @Override
                public ServiceScore call() throws ScoreboardException {
                    ServiceScore serviceScore = getOrCreateServiceScore(service);
                    storeDataToSHM();
                    return serviceScore;
                }
            });
        }
        return serviceScore;
    }

    /**
     * Takes the snapshot under this object's monitor, as getModuleScores does, after
     * getModuleScore has created the module if it was missing.
     */
    List<ServiceScore> getServiceScores(VDModule module) throws ScoreboardException {
        ModuleScore moduleScore = getModuleScore(module);
        synchronized (this) {
            return Collections.unmodifiableList(new ArrayList<>(moduleScore.getServiceScores().values()));
        }
    }

    /**
     * Flattens every module's services into one unmodifiable list, ordered by the module map and
     * then by each service map.
     */
    List<ServiceScore> getServiceScores() throws ScoreboardException {
        GroupScore groupScore = getGroupScore();
        List<ServiceScore> serviceScores = new ArrayList<>();
        synchronized (this) {
            for (ModuleScore moduleScore : groupScore.getModuleScores().values()) {
                serviceScores.addAll(moduleScore.getServiceScores().values());
            }
        }
        return Collections.unmodifiableList(serviceScores);
    }

    /**
     * True for every group except the platform work group identified by PLAT_WORKGROUP_ID.
     */
    boolean isAppGroupBlock() {
        return GID != PlatformConstants.PLAT_WORKGROUP_ID;
    }

    /**
     * getData, setData and getInitialData are the hooks through which ShmBlock reads, replaces and
     * resets groupScore.
     */
    @Override
    protected GroupScore getData() {
        return groupScore;
    }

    @Override
    protected void setData(GroupScore data) {
        this.groupScore = data;
    }

    @Override
    protected GroupScore getInitialData() {
        return new GroupScore(DeviceFactory.getVDGroup(GID));
    }

}
