/*
 * Returns the one shared ShmScoreboard instance on every call.
 */
package cn.com.drabevia.afa.core.scoreboard;

public class ShmScoreboardFactory implements IScoreboardFactory {

    @Override
    public IScoreboard create() {
        return ShmScoreboard.getInstance();
    }

}
