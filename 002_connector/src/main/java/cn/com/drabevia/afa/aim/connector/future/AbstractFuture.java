/*
 * A one-shot future whose fields are all guarded by the monitor of this. complete is the only
 * place that moves it to done, and setSuccess, setFailure and cancel all go through it; waiters in
 * the await methods are woken by notifyAll. On completion the listener list is detached and set to
 * null under the lock, then the listeners run outside it. addListener either queues a listener or,
 * once done, runs it at once on the caller's thread.
 */
package cn.com.drabevia.afa.aim.connector.future;

import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed once, by setSuccess, setFailure or cancel; later attempts are ignored.
 * Listeners run on the completing thread, or at once when added to a completed future.
 */
public abstract class AbstractFuture implements IFuture {

	private static final Logger logger = LoggerFactory.getLogger(AbstractFuture.class);

	/**
	 * Set once by complete and never reset; every other field is only meaningful once this is
	 * true.
	 */
	private boolean done;

	private boolean cancelled;

	private Object result;

	private Throwable cause;

	/**
	 * Becomes null on completion; addListener checks done under the same lock first, so it never
	 * adds to a null list.
	 */
	private List<IFutureListener> listeners = new ArrayList<IFutureListener>();

	protected boolean setSuccess(Object result) {
		return complete(result, null, false);
	}

	protected boolean setFailure(Throwable cause) {
		return complete(null, cause, false);
	}

	@Override
	public boolean cancel() {
		return complete(null, new CancellationException(), true);
	}

	/**
	 * Returns false if the future is already done, so only the first call's result, cause and
	 * cancel flag are kept. The listeners are taken and detached inside the lock but run after it
	 * is released, so a listener can call get or other methods without holding this monitor.
	 */
	private boolean complete(Object result, Throwable cause, boolean cancelled) {
		List<IFutureListener> toNotify;
		synchronized (this) {
			if (done) {
				return false;
			}
			this.done = true;
			this.result = result;
			this.cause = cause;
			this.cancelled = cancelled;
			toNotify = listeners;
			listeners = null;
			notifyAll();
		}
		for (IFutureListener listener : toNotify) {
			notifyListener(listener);
		}
		return true;
	}

	private void notifyListener(IFutureListener listener) {
		try {
			listener.operationCompleted(this);
		} catch (Throwable t) {
			logger.warn("Future listener " + listener + " failed", t);
		}
	}

	@Override
	public synchronized boolean isCancelled() {
		return cancelled;
	}

	@Override
	public synchronized boolean isDone() {
		return done;
	}

	@Override
	public <T> T get() throws InterruptedException, ExecutionException {
		await();
		return this.<T>report();
	}

	@Override
	public <T> T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!await(timeout, unit)) {
			throw new TimeoutException();
		}
		return this.<T>report();
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> T report() throws ExecutionException {
		// cancel stores a CancellationException as the cause, so get on a cancelled future throws
		// ExecutionException wrapping it.
		if (cause != null) {
			throw new ExecutionException(cause);
		}
		return (T) result;
	}

	@Override
	public synchronized Object getNow() {
		// Returns null while not done, after a failure or a cancel, and also for a success whose
		// result is null.
		return result;
	}

	@Override
	public synchronized boolean isSuccess() {
		// A cancelled future has a cause, so it is never a success.
		return done && cause == null;
	}

	@Override
	public synchronized Throwable cause() {
		return cause;
	}

	@Override
	public IFuture addListener(IFutureListener listener) {
		synchronized (this) {
			if (!done) {
				listeners.add(listener);
				return this;
			}
		}
		// The future is already done here; the listener runs on the caller's thread, outside the
		// lock.
		notifyListener(listener);
		return this;
	}

	@Override
	public synchronized IFuture removeListener(IFutureListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
		return this;
	}

	@Override
	public synchronized IFuture await() throws InterruptedException {
		while (!done) {
			wait();
		}
		return this;
	}

	@Override
	public synchronized IFuture awaitUninterruptibly() {
		boolean interrupted = false;
		while (!done) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return this;
	}

	@Override
	public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		// Waiting toward a fixed deadline keeps early wake-ups from lengthening the wait: a 100 ms
		// wait woken after 40 ms waits only the 60 ms left.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (!done) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				return false;
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return true;
	}

	@Override
	public boolean awaitUninterruptibly(long timeout, TimeUnit unit) {
		boolean interrupted = false;
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		try {
			while (true) {
				try {
					// After the deadline Math.max passes 0, which returns done at once without
					// waiting; an interrupt retries with the time left and the interrupt flag is
					// set again in finally.
					return await(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
