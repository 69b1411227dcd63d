/*
 * Stand-in for the platform's EnvContextHolder: what a trade thread reaches through
 * EnvContextHolder.getHolder() - its context, the engine and the svc module it runs in (scoreboard,
 * VDModule, VDHub, message bus, parameter store). The engine binds one to each trade thread.
 */
package cn.com.drabevia.afa.svc.holder;

import cn.com.drabevia.afa.bus.IMessageBus;
import cn.com.drabevia.afa.core.device.VDHub;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;
import cn.com.drabevia.afa.svc.Svc;
import cn.com.drabevia.afa.svc.context.IContext;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;
import cn.com.drabevia.afa.svc.parammemorize.ParamMemorize;

public class EnvContextHolder {
	private static final ThreadLocal<EnvContextHolder> HOLDER = new ThreadLocal<EnvContextHolder>();

	private final JavaEngine engine;
	private final IContext context;

	public EnvContextHolder(JavaEngine engine, IContext context) {
		this.engine = engine;
		this.context = context;
	}

	/** The holder bound to this trade thread, or null outside a trade. */
	public static EnvContextHolder getHolder() {
		return HOLDER.get();
	}

	public static void setHolder(EnvContextHolder holder) {
		HOLDER.set(holder);
	}

	public static void removeHolder() {
		HOLDER.remove();
	}

	public IContext getContext() {
		return context;
	}

	public JavaEngine getEngine() {
		return engine;
	}

	public Svc getSvc() {
		return engine.getSvc();
	}

	public IScoreboard getScoreboard() {
		return getSvc().getScoreboard();
	}

	public VDModule getVDModule() {
		return getSvc().getVDModule();
	}

	public VDHub getVDHub() {
		return getSvc().getVDHub();
	}

	public IMessageBus getBus() {
		return getSvc().getBus();
	}

	public ParamMemorize getParamMemorize() {
		return getSvc().getParamMemorize();
	}
}
