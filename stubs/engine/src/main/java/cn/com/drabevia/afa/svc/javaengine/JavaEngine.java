/*
 * Stand-in for the platform's Java trade engine (one engine of a svc module). Trades are JScript
 * classes deployed under mc/tc. The engine takes trade requests (RequestMessage) at the group's VDHub,
 * runs each trade on a worker thread with an EnvContextHolder bound to it, and answers under the
 * request's session id with the script's send packet (or fails the caller's future with the trade's
 * ERR_CODE/ERR_MSG). Its part of the component contracts:
 * - __RSP__["__REPLY__"] == false: the response was already sent, no second one;
 * - __ASYNC__/__AMC__/__ATC__ in the request or response dict: after the trade, trade __AMC__/__ATC__
 *   is requested (no response) with the finished trade's request data (__RCVPCK__);
 * - SUSPEND_END leaves the trade waiting until resume(context), which runs its script again
 *   (a resume that comes before the suspension has unwound runs right after it);
 * - request message properties (such as __CLOGDIR__) become items of the trade's request dict.
 */
package cn.com.drabevia.afa.svc.javaengine;

import cn.com.drabevia.afa.hibernate.HBSessionHolder;
import cn.com.drabevia.afa.mybatis.MBSessionHolder;
import cn.com.drabevia.afa.svc.javaengine.context.JavaTradeContextHolder;
import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.MessageHandler;
import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.bus.message.RequestMessage;
import cn.com.drabevia.afa.bus.message.ResponseMessage;
import cn.com.drabevia.afa.svc.Svc;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.context.JavaContext;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.util.future.AbstractFuture;
import cn.com.drabevia.afa.util.future.IFuture;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaEngine {
	private static final Logger logger = LoggerFactory.getLogger(JavaEngine.class);

	private final Svc svc;
	private final Map<String, Class<? extends JScript>> deployed = new ConcurrentHashMap<String, Class<? extends JScript>>();
	// contexts have no equals, so running trades are keyed by identity
	private final Map<JavaContext, Trade> running = new ConcurrentHashMap<JavaContext, Trade>();
	private final ExecutorService workers;

	public JavaEngine(final int gid) {
		this.svc = new Svc(gid);
		this.workers = Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicInteger seq = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "JavaEngine-" + gid + "-" + seq.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
		svc.getBus().register(svc.getVDHub(), new MessageHandler() {
			@Override
			public void onMessage(Message message) throws Exception {
				if (!(message instanceof RequestMessage)) {
					throw new IllegalArgumentException("The hub takes trade requests only: " + message);
				}
				accept((RequestMessage) message);
			}
		});
	}

	public Svc getSvc() {
		return svc;
	}

	public void deploy(String mc, String tc, Class<? extends JScript> scriptClass) {
		deployed.put(key(mc, tc), scriptClass);
	}

	public boolean isDeployed(String mc, String tc) {
		return deployed.containsKey(key(mc, tc));
	}

	private static String key(String mc, String tc) {
		return mc + "/" + tc;
	}

	/** A new instance of the script deployed as mc/tc. */
	public JScript newScript(String mc, String tc, JavaDict req, JavaDict rsp) {
		Class<? extends JScript> scriptClass = deployed.get(key(mc, tc));
		if (scriptClass == null) {
			throw new IllegalArgumentException("Trade " + key(mc, tc) + " is not deployed");
		}
		try {
			Constructor<? extends JScript> constructor = scriptClass.getDeclaredConstructor(JavaDict.class, JavaDict.class);
			constructor.setAccessible(true);
			return constructor.newInstance(req, rsp);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the script of " + key(mc, tc), e);
		}
	}

	/** The request dict of a trade: its codes and the received data under __RCVPCK__. */
	public JavaDict createReqDict(String mc, String tc, Object data) {
		JavaDict req = new JavaDict();
		req.setItem("__MC__", mc);
		req.setItem("__TC__", tc);
		req.setItem("__RCVPCK__", data);
		return req;
	}

	/** Runs script as trade mc/tc; the future completes with the EndNode the trade ends on. */
	public IFuture start(String mc, String tc, JScript script) {
		JavaContext context = new JavaContext(this, mc, tc, script.__REQ__, script.__RSP__, null);
		return begin(context, script);
	}

	/**
	 * Binds a context for trade mc/tc to the calling thread, as if it ran a trade script, so
	 * components can be called directly. Undo with exit().
	 */
	public JavaContext enter(String mc, String tc) {
		JavaContext context = new JavaContext(this, mc, tc, createReqDict(mc, tc, null), new JavaDict(), null);
		EnvContextHolder.setHolder(new EnvContextHolder(this, context));
		return context;
	}

	public void exit() {
		EnvContextHolder.removeHolder();
		releaseThreadResources();
	}

	/** What a trade bound to its thread: DB sessions, the log filter map, its log file. */
	private static void releaseThreadResources() {
		AppLogger.resetLogFile();
		HBSessionHolder.getHolder().closeSessions();
		MBSessionHolder.getHolder().closeSessions();
		JavaTradeContextHolder.getHolder().clearFilterMap();
	}

	/** Continues a trade that ended on SUSPEND_END. */
	public void resume(JavaContext context) {
		Trade trade = running.get(context);
		if (trade == null) {
			throw new IllegalStateException("No running trade for " + context);
		}
		synchronized (trade) {
			if (!trade.suspended) {
				trade.resumeRequested = true;
				return;
			}
			trade.suspended = false;
		}
		workers.execute(runner(context));
	}

	public void shutdown() {
		svc.getBus().unregister(svc.getVDHub());
		workers.shutdownNow();
	}

	private void accept(RequestMessage request) {
		JavaDict req = createReqDict(request.getMC(), request.getTC(), request.getData());
		for (Map.Entry<String, Object> property : request.getProperties().entrySet()) {
			req.setItem(property.getKey(), property.getValue());
		}
		JavaDict rsp = new JavaDict();
		JScript script = newScript(request.getMC(), request.getTC(), req, rsp);
		begin(new JavaContext(this, request.getMC(), request.getTC(), req, rsp, request), script);
	}

	private IFuture begin(JavaContext context, JScript script) {
		context.setScript(script);
		Trade trade = new Trade();
		running.put(context, trade);
		workers.execute(runner(context));
		return trade.done;
	}

	private Runnable runner(final JavaContext context) {
		return new Runnable() {
			@Override
			public void run() {
				JavaEngine.this.run(context);
			}
		};
	}

	private void run(JavaContext context) {
		Trade trade = running.get(context);
		INode end;
		while (true) {
			EnvContextHolder.setHolder(new EnvContextHolder(this, context));
			try {
				end = context.getScript().execute();
			} catch (Throwable e) {
				AppLogger.error(e);
				end = EndNode.EXCEPTION_END;
			} finally {
				EnvContextHolder.removeHolder();
				releaseThreadResources();
			}
			synchronized (trade) {
				if (end != EndNode.SUSPEND_END) {
					break;
				}
				if (!trade.resumeRequested) {
					trade.suspended = true;
					return;
				}
				trade.resumeRequested = false;
			}
		}
		running.remove(context);
		try {
			finish(context, end);
		} finally {
			trade.done.setSuccess(end);
		}
	}

	private void finish(JavaContext context, INode end) {
		RequestMessage request = context.getRequestMessage();
		if (request != null && request.getSessionID() != null && !Boolean.FALSE.equals(context.getResponse().get("__REPLY__"))) {
			if (end == EndNode.NORMAL_END) {
				ResponseMessage response = MessageFactory.createResponseMessage();
				response.setSourceDevice(svc.getVDHub());
				response.setDestinationDevice(request.getSourceDevice());
				response.setSessionID(request.getSessionID());
				response.setReqContext(request.getReqContext());
				response.setData(context.getScript().getSndPck());
				try {
					svc.getBus().sendMessage(response);
				} catch (MessageBusException e) {
					logger.warn("Response of " + context + " not delivered: " + e.getMessage());
				}
			} else {
				ResponseFuture.exceptionCaught(request.getSessionID(), new TradeFailedException(context.getMC() + "/" + context.getTC() + " ended with " + end + ": "
						+ context.getProperty("ERR_CODE") + " " + context.getProperty("ERR_MSG")));
			}
		}
		JavaDict marked = Boolean.TRUE.equals(context.getRequest().get("__ASYNC__")) ? context.getRequest()
				: Boolean.TRUE.equals(context.getResponse().get("__ASYNC__")) ? context.getResponse() : null;
		if (marked != null) {
			RequestMessage next = MessageFactory.createRequestMessage();
			next.setMC(marked.getStringItem("__AMC__"));
			next.setTC(marked.getStringItem("__ATC__"));
			next.setSourceDevice(svc.getVDModule());
			next.setDestinationDevice(svc.getVDHub());
			next.setData(context.getRequest().get("__RCVPCK__"));
			try {
				svc.getBus().sendMessage(next);
			} catch (MessageBusException e) {
				logger.warn("Trade " + next.getMC() + "/" + next.getTC() + " after " + context + " not started: " + e.getMessage());
			}
		}
	}

	private static class Trade {
		final AbstractFuture done = new AbstractFuture() {
		};
		boolean suspended;
		boolean resumeRequested;
	}

	/** The trade a caller waited for ended on an exception. */
	public static class TradeFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		public TradeFailedException(String message) {
			super(message);
		}
	}
}
