/*
 * Implements the scoreboard over one file opened read-write and shared through a FileChannel. A
 * header block at offset 0 lists the registered group ids, and each group has its own fixed-size
 * block after it. Blocks are created lazily, one per group id, and kept in a map of futures so
 * concurrent callers share a single initialized block. Initialization registers the host group and
 * records this process's pid, and destruction clears every block only when the host is the
 * platform work group. Device-facing calls log ScoreboardException and return defaults, while the
 * score getters propagate it.
 */
package cn.com.drabevia.afa.core.scoreboard;

import cn.com.drabevia.afa.core.PathUtils;
import cn.com.drabevia.afa.core.PlatformConstants;
import cn.com.drabevia.afa.core.device.VDGroup;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.lifecycle.DefaultLifecycle;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.scoreboard.score.ModuleScore;
import cn.com.drabevia.afa.core.scoreboard.score.ServiceScore;
import cn.com.drabevia.afa.util.ProcessUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ShmScoreboard extends DefaultLifecycle implements IScoreboard {

    /**
     * The header takes bytes 0 to 1023, and group blocks start right after it.
     */
    private static final int HEADER_BLOCK_SIZE = 1024;
    private static final int GROUP_BLOCK_SIZE = 4096;

    private static final String SCOREBOARD_FILE_PATH = PathUtils.SCOREBOARD_FILE;

    private static final Logger logger = LoggerFactory.getLogger(ShmScoreboard.class);

    private static final ShmScoreboard INSTANCE = new ShmScoreboard();

    private RandomAccessFile scoreboardFile;
    private FileChannel scoreboardChannel;

    private ShmHeader header;
    /**
     * Holds futures rather than blocks, so a block that one thread is still initializing is
     * awaited by the others instead of being built twice.
     */
    private ConcurrentMap<Integer, Future<ShmGroupBlock>> groupBlocks = new ConcurrentHashMap<>();

    private VDGroup hostGroup;

    private ShmScoreboard() {}

    public static ShmScoreboard getInstance() {
        return INSTANCE;
    }

    /**
     * Order matters: the header must be initialized before the host's gid is added, and the host's
     * block must exist before its pid is written. Any failure, including opening the file, is
     * rethrown as LifecycleException.
     */
    @Override
    protected void initInternal() throws LifecycleException {
        if (hostGroup == null) {
            throw new LifecycleException("Host group can not be null");
        }
        if (SCOREBOARD_FILE_PATH == null) {
            throw new LifecycleException("Path of the scoreboard file can not be null");
        }
        try {
            // Mode rw creates the file if it does not exist.
            scoreboardFile = new RandomAccessFile(SCOREBOARD_FILE_PATH, "rw");
            scoreboardChannel = scoreboardFile.getChannel();
            header = new ShmHeader(scoreboardChannel, 0, HEADER_BLOCK_SIZE);
            header.init();
            header.addGidIfAbsent(hostGroup.getID());
            ShmGroupBlock groupBlock = getGroupBlock(hostGroup.getID());
            groupBlock.updateGroupPid(ProcessUtil.getPid());
        } catch (Exception e) {
            throw new LifecycleException(e.getMessage(), e);
        }
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        // Only the platform work group's host wipes the shared file; other hosts just drop their
        // cached blocks and close.
        if (hostGroup.getID() == PlatformConstants.PLAT_WORKGROUP_ID) {
            clearAllBlocks();
        }
        groupBlocks.clear();
        try {
            // Closing the RandomAccessFile also closes the channel every block was built on.
            scoreboardFile.close();
        } catch (IOException e) {
            throw new LifecycleException(e.getMessage(), e);
        }
    }

    /**
     * A failing group is logged and skipped so the rest are still cleared. The header is cleared
     * last, even if reading the group ids failed.
     */
    private void clearAllBlocks() {
        try {
            for (int gid : header.getGroupIds()) {
                try {
                    getGroupBlock(gid).clear();
                } catch (ScoreboardException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        } catch (ScoreboardException e) {
            logger.error(e.getMessage(), e);
        }
        header.clear();
    }

    @Override
    public void updateDeviceState(VirtualDevice device, DeviceState deviceState) {
        try {
            ShmGroupBlock groupBlock = getGroupBlock(device);
            if (groupBlock == null) {
                logger.error("Do not support {}", device);
            } else {
                groupBlock.updateDeviceState(device, deviceState);
            }
        } catch (ScoreboardException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public DeviceState getDeviceState(VirtualDevice device) {
        try {
            ShmGroupBlock groupBlock = getGroupBlock(device);
            if (groupBlock != null) {
                return groupBlock.getDeviceState(device);
            }
        } catch (ScoreboardException e) {
            logger.error(e.getMessage(), e);
        }
        return DeviceState.Unknown;
    }

    @Override
    public ModuleScore getModuleScore(VDModule module) throws ScoreboardException {
        return getGroupBlock(module.getGid()).getModuleScore(module);
    }

    @Override
    public List<ModuleScore> getModuleScores(int gid) throws ScoreboardException {
        return getGroupBlock(gid).getModuleScores();
    }

    @Override
    public GroupScore getGroupScore(int gid) throws ScoreboardException {
        return getGroupBlock(gid).getGroupScore();
    }

    /**
     * Iterates the header's ids, so it loads a block for every group registered in the file, not
     * only for those already used in this process.
     */
    @Override
    public List<GroupScore> getGroupScores() throws ScoreboardException {
        List<GroupScore> groupScores = new ArrayList<>();
        for (int gid : header.getGroupIds()) {
            groupScores.add(getGroupScore(gid));
        }
        return groupScores;
    }

    @Override
    public ServiceScore getServiceScore(VDService service) throws ScoreboardException {
        return getGroupBlock(service.getVDModule().getGid()).getServiceScore(service);
    }

    @Override
    public List<ServiceScore> getServiceScores(VDModule module) throws ScoreboardException {
        return getGroupBlock(module.getGid()).getServiceScores(module);
    }

    /**
     * Only the thread whose putIfAbsent wins runs the task. The others get the winner's future
     * back and wait in get until init finishes.
     */
    private ShmGroupBlock getGroupBlock(final int gid) throws ScoreboardException {
        Future<ShmGroupBlock> future = groupBlocks.get(gid);
        if (future == null) {
            Callable<ShmGroupBlock> callable = new Callable<ShmGroupBlock>() {
                @Override
                public ShmGroupBlock call() throws Exception {
                    // Group blocks are laid out one after another behind the header block
                    int offset = gid * GROUP_BLOCK_SIZE + HEADER_BLOCK_SIZE;
                    ShmGroupBlock groupBlock = new ShmGroupBlock(scoreboardChannel, gid, offset, GROUP_BLOCK_SIZE);
                    groupBlock.init();
                    return groupBlock;
                }
            };
            FutureTask<ShmGroupBlock> task = new FutureTask<>(callable);
            future = groupBlocks.putIfAbsent(gid, task);
            if (future == null) {
                future = task;
                task.run();
            }
        }
        try {
            return future.get();
        } catch (Exception e) {
            // Removes the failed future only if it is still the mapped one, so the next call
            // retries initialization instead of hitting the cached failure.
            groupBlocks.remove(gid, future);
            if (e instanceof ScoreboardException) {
                throw (ScoreboardException) e;
            }
            throw new ScoreboardException(e.getMessage(), e);
        }
    }

    /**
     * Maps a device to its group id: a group by its own id, a module by its gid, a service through
     * its module. Other types return null, which callers log or treat as Unknown.
     */
    private ShmGroupBlock getGroupBlock(VirtualDevice device) throws ScoreboardException {
        int gid;
        if (device instanceof VDGroup) {
            gid = device.getID();
        } else if (device instanceof VDModule) {
            gid = ((VDModule) device).getGid();
        } else if (device instanceof VDService) {
            gid = ((VDService) device).getVDModule().getGid();
        } else {
            return null;
        }
        return getGroupBlock(gid);
    }

    /**
     * Must be set before init, because initInternal rejects a null host group.
     */
    @Override
    public void setHostGroup(VDGroup hostGroup) {
        this.hostGroup = hostGroup;
    }

    @Override
    public void saveServiceIdentifier(VDService service, String identifier) {
        try {
            ShmGroupBlock groupBlock = getGroupBlock(service.getVDModule().getGid());
            groupBlock.saveServiceIdentifier(service, identifier);
        } catch (ScoreboardException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Searches only the blocks already loaded in this process and skips the platform work group.
     * It returns the first service whose stored identifier equals the argument; a null identifier,
     * no match or an error gives null.
     */
    @Override
    public VDService getVDService(String identifier) {
        if (identifier == null) {
            return null;
        }
        try {
            for (int gid : groupBlocks.keySet()) {
                ShmGroupBlock groupBlock = getGroupBlock(gid);
                if (!groupBlock.isAppGroupBlock()) {
                    continue;
                }
                for (ServiceScore serviceScore : groupBlock.getServiceScores()) {
                    if (identifier.equals(serviceScore.getIdentifier())) {
                        return serviceScore.getVdService();
                    }
                }
            }
        } catch (ScoreboardException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

}
