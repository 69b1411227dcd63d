package cn.com.drabevia.afa.core.scoreboard;

/**
 * 获取记分板接口的工厂接口
 * 
 */
public interface IScoreboardFactory {
	/**
	 * 创建并返回一个记分板对象
	 * 
	 * @return IScoreboard 实现了记分板接口的对象
	 */
	IScoreboard create();
}
