/*
 * Keeps value, cause and the cancelled flag under the object's own monitor; the first completion
 * call wins and later ones return false. Waiters block in wait() until notifyAll in complete wakes
 * them. Listeners queued before completion run on the completing thread after the lock is
 * released, and listeners added later run at once on the adding thread.
 */
package cn.com.drabevia.afa.util.future;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A future completed once, by {@link #setSuccess(Object)}, {@link #setFailure(Throwable)} or
 * {@link #cancel(boolean)}. Listeners run on completion, or at once when added after it.
 */
public abstract class AbstractFuture implements IFuture {
	private static final Logger logger = LoggerFactory.getLogger(AbstractFuture.class);

	private boolean done;
	private Object value;
	private Throwable cause;
	private boolean cancelled;
	/**
	 * Set to null on completion, so addListener touches the list only while done is false.
	 */
	private List<IFutureListener> listeners = new ArrayList<IFutureListener>();

	public boolean setSuccess(Object value) {
		return complete(value, null, false);
	}

	public boolean setFailure(Throwable cause) {
		return complete(null, cause, false);
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		// The stored CancellationException becomes the cause, so isSuccess is false and cause()
		// returns it.
		return complete(null, new CancellationException(), true);
	}

	private boolean complete(Object value, Throwable cause, boolean cancelled) {
		List<IFutureListener> toNotify;
		synchronized (this) {
			if (done) {
				return false;
			}
			this.done = true;
			this.value = value;
			this.cause = cause;
			this.cancelled = cancelled;
			// The list is taken and the field cleared inside the lock. A concurrent addListener
			// therefore either lands in this list or sees done and runs the listener itself, so no
			// listener is missed or run twice.
			toNotify = listeners;
			listeners = null;
			notifyAll();
		}
		// Listeners run outside the lock, so a slow listener does not hold the monitor that
		// isDone, get and other threads need.
		for (IFutureListener listener : toNotify) {
			notifyListener(listener);
		}
		return true;
	}

	private void notifyListener(IFutureListener listener) {
		try {
			listener.operationCompleted(this);
		} catch (Exception e) {
			// A listener's exception is logged and dropped, so the remaining listeners still run
			// and the completing call still returns true.
			logger.warn("A future listener failed", e);
		}
	}

	public synchronized boolean isDone() {
		return done;
	}

	public synchronized boolean isSuccess() {
		return done && cause == null;
	}

	public synchronized Throwable cause() {
		return cause;
	}

	public synchronized Object getNow() {
		// Returns null before completion, and also after a failure or cancel.
		return value;
	}

	@SuppressWarnings("unchecked")
	public <T> T get() throws InterruptedException, ExecutionException {
		await();
		return (T) result();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!await(timeout, unit)) {
			throw new TimeoutException();
		}
		return (T) result();
	}

	private synchronized Object result() throws ExecutionException {
		if (cancelled) {
			// Cancellation rethrows the stored CancellationException itself; any other cause is
			// wrapped in an ExecutionException.
			throw (CancellationException) cause;
		}
		if (cause != null) {
			throw new ExecutionException(cause);
		}
		return value;
	}

	public IFuture addListener(IFutureListener listener) {
		synchronized (this) {
			if (!done) {
				listeners.add(listener);
				return this;
			}
		}
		notifyListener(listener);
		return this;
	}

	public synchronized IFuture await() throws InterruptedException {
		while (!done) {
			// The loop re-checks done, so a spurious wakeup does not return early.
			wait();
		}
		return this;
	}

	private synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		// The deadline is fixed once and left is recomputed after each wake. For example, a 50 ms
		// wait woken at 20 ms waits only 30 ms more. A timeout of zero or less returns the current
		// done without waiting.
		for (long left = unit.toNanos(timeout); !done && left > 0; left = deadline - System.nanoTime()) {
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return done;
	}
}
