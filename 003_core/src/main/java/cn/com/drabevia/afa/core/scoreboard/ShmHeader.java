/*
 * Holds the list of group ids registered in the scoreboard's header block. addGidIfAbsent appends
 * an id and stores the list only when the id was missing, so registering the same group again
 * writes nothing.
 */
package cn.com.drabevia.afa.core.scoreboard;

import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

class ShmHeader extends ShmBlock<List<Integer>> {

    private List<Integer> groupIds;

    ShmHeader(FileChannel channel, int blockOffset, int blockSize) {
        super(channel, blockOffset, blockSize);
        // groupIds starts empty at construction, before init is called.
        groupIds = getInitialData();
    }

    void addGidIfAbsent(final int gid) throws ScoreboardException {
        process(false, new Callable<Void>() {
            @Override
            public Void call() throws ScoreboardException {
                if (!groupIds.contains(gid)) {
                    groupIds.add(gid);
                    storeDataToSHM();
                }
                return null;
            }
        });
    }

    /**
     * Wraps the live list with synchronizedList instead of copying it, so the caller also sees ids
     * added later.
     */
    List<Integer> getGroupIds() throws ScoreboardException {
        return process(true, new Callable<List<Integer>>() {
            @Override
            public List<Integer> call() throws ScoreboardException {
                return Collections.synchronizedList(groupIds);
            }
        });
    }

    @Override
    protected List<Integer> getInitialData() {
        return new ArrayList<>();
    }

    @Override
    protected List<Integer> getData() {
        return groupIds;
    }

    @Override
    protected void setData(List<Integer> data) {
        groupIds = data;
    }

}
