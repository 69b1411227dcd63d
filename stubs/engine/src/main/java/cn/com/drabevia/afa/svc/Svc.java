/*
 * Stand-in for the platform's svc module (the service container the Java engine runs in) within
 * workgroup gid: its devices (VDModule, the group's VDHub), the group's message bus, the scoreboard
 * (the real in-JVM one from core) and the parameter store. Destination services (listeners, out
 * channels, schedulers) are registered here: a VDService saved under its identifier in the scoreboard,
 * with its handler on the bus.
 */
package cn.com.drabevia.afa.svc;

import cn.com.drabevia.afa.bus.LocalMessageBus;
import cn.com.drabevia.afa.bus.MessageHandler;
import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDHub;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;
import cn.com.drabevia.afa.core.scoreboard.SvmScoreboardFactory;
import cn.com.drabevia.afa.svc.parammemorize.ParamMemorize;

import java.util.concurrent.atomic.AtomicInteger;

public class Svc {
	/** Module id of the svc module; services registered here live in module SERVICE_MID. */
	private static final int SVC_MID = 2;
	private static final int SERVICE_MID = 3;

	private final int gid;
	private final VDHub vdHub;
	private final VDModule vdModule;
	private final VDModule serviceModule;
	private final LocalMessageBus bus = new LocalMessageBus();
	private final IScoreboard scoreboard = new SvmScoreboardFactory().create();
	private final ParamMemorize paramMemorize = new ParamMemorize();
	private final AtomicInteger sid = new AtomicInteger(0);

	public Svc(int gid) {
		this.gid = gid;
		this.vdHub = DeviceFactory.getVDHub(gid);
		this.vdModule = DeviceFactory.getVDModule(gid, SVC_MID, ModuleType.SVC);
		this.serviceModule = DeviceFactory.getVDModule(gid, SERVICE_MID, ModuleType.OUT);
	}

	public int getGid() {
		return gid;
	}

	public VDHub getVDHub() {
		return vdHub;
	}

	public VDModule getVDModule() {
		return vdModule;
	}

	public LocalMessageBus getBus() {
		return bus;
	}

	public IScoreboard getScoreboard() {
		return scoreboard;
	}

	public ParamMemorize getParamMemorize() {
		return paramMemorize;
	}

	/** Registers a destination service under identifier; its messages go to handler. */
	public VDService registerService(String identifier, MessageHandler handler) {
		VDService service = DeviceFactory.getVDService(serviceModule, sid.incrementAndGet());
		scoreboard.saveServiceIdentifier(service, identifier);
		bus.register(service, handler);
		return service;
	}
}
