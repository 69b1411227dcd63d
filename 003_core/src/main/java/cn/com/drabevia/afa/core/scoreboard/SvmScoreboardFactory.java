/*
 * Each create call returns whatever SvmScoreboard.getInstance yields; nothing is built here.
 */
package cn.com.drabevia.afa.core.scoreboard;

public class SvmScoreboardFactory implements IScoreboardFactory {
	public IScoreboard create() {
		return SvmScoreboard.getInstance();
	}
}
