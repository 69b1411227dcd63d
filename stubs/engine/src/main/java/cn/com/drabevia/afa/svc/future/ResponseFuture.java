/*
 * Stand-in for the platform's svc ResponseFuture: a future waiting for the reply to a bus message.
 * It is registered under its id (given, or generated) until a reply with that id arrives
 * (responseReceived), the sending fails (exceptionCaught) or its timeout passes (failed with a
 * TimeoutException). A timeout of zero or less never expires.
 */
package cn.com.drabevia.afa.svc.future;

import cn.com.drabevia.afa.util.future.AbstractFuture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class ResponseFuture extends AbstractFuture {
	private static final Map<String, ResponseFuture> FUTURES = new ConcurrentHashMap<String, ResponseFuture>();
	private static final AtomicLong SEQ = new AtomicLong(0);
	private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ResponseFuture-Timer");
			thread.setDaemon(true);
			return thread;
		}
	});

	static {
		TIMER.setRemoveOnCancelPolicy(true);
	}

	private final String id;
	private final long timeoutMillis;
	private volatile ScheduledFuture<?> timeoutTask;

	public ResponseFuture(long timeoutMillis) {
		this("response_future_" + SEQ.incrementAndGet(), timeoutMillis);
	}

	public ResponseFuture(String id, long timeoutMillis) {
		this.id = id;
		this.timeoutMillis = timeoutMillis;
		FUTURES.put(id, this);
		if (timeoutMillis > 0) {
			timeoutTask = TIMER.schedule(new Runnable() {
				@Override
				public void run() {
					if (FUTURES.remove(ResponseFuture.this.id, ResponseFuture.this)) {
						setFailure(new TimeoutException("No response for " + ResponseFuture.this.id + " within " + ResponseFuture.this.timeoutMillis + " ms"));
					}
				}
			}, timeoutMillis, TimeUnit.MILLISECONDS);
		}
	}

	public String getId() {
		return id;
	}

	/** Completes the future registered under id with the reply; false if none waits for it. */
	public static boolean responseReceived(String id, Object reply) {
		ResponseFuture future = id == null ? null : FUTURES.remove(id);
		if (future == null) {
			return false;
		}
		future.cancelTimeout();
		return future.setSuccess(reply);
	}

	/** Fails the future registered under id. */
	public static void exceptionCaught(String id, Throwable cause) {
		ResponseFuture future = id == null ? null : FUTURES.remove(id);
		if (future != null) {
			future.cancelTimeout();
			future.setFailure(cause);
		}
	}

	/** Whether a future waits under id. */
	public static boolean isWaiting(String id) {
		return id != null && FUTURES.containsKey(id);
	}

	private void cancelTimeout() {
		ScheduledFuture<?> task = timeoutTask;
		if (task != null) {
			task.cancel(false);
		}
	}

	@Override
	public String toString() {
		return "ResponseFuture[" + id + "]";
	}
}
