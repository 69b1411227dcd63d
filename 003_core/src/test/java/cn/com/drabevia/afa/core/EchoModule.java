package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.config.ModuleConfig;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;

/**
 * Test module: stands in for an engine's lsr module hosting services.
 */
public class EchoModule extends AbstractServiceContainer<EchoService> {

	public EchoModule(int gid, ModuleConfig config, IScoreboard scoreboard) {
		super(gid, config, scoreboard);
	}

	@Override
	protected ModuleType getModuleType() {
		return ModuleType.LSR;
	}
}
