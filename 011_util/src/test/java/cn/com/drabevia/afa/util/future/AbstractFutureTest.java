/*
 * Checks AbstractFuture through a subclass whose untimed get waits only 50 ms and reports a
 * timeout as an ExecutionException. It covers single completion, failures surfacing as the
 * ExecutionException cause, and listeners running both on completion and when added afterwards.
 */
package cn.com.drabevia.afa.util.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AbstractFutureTest {

	/** Like the RPC response future: get() is redirected to the timed get. */
	static class TimedFuture extends AbstractFuture {
		public Object get() throws InterruptedException, ExecutionException {
			try {
				// The inherited timed get throws TimeoutException when the future is not done by
				// the deadline. It is wrapped because this get() may only throw ExecutionException
				// or InterruptedException.
				return get(50, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				throw new ExecutionException(e);
			}
		}
	}

	@Test
	public void timedGetWaitsByItselfAndCompletesOnce() throws Exception {
		TimedFuture future = new TimedFuture();
		try {
			// Nothing has completed the future yet, so the 50 ms wait runs out.
			future.get();
			fail();
		} catch (ExecutionException e) {
			assertEquals(TimeoutException.class, e.getCause().getClass());
		}
		RuntimeException failure = new RuntimeException("boom");
		future.setFailure(failure);
		// The first completion wins: setSuccess returns false and the stored failure stays.
		assertFalse(future.setSuccess("late"));
		assertFalse(future.isSuccess());
		try {
			future.get(1, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			// The cause is the very exception object passed to setFailure.
			assertSame(failure, e.getCause());
		}
	}

	@Test
	public void listenersFireOnCompletionAndAtOnceWhenAlreadyDone() {
		final AtomicInteger calls = new AtomicInteger();
		IFutureListener listener = new IFutureListener() {
			public void operationCompleted(IFuture future) {
				calls.incrementAndGet();
			}
		};
		TimedFuture future = new TimedFuture();
		future.addListener(listener);
		assertEquals(0, calls.get());
		future.setSuccess("v");
		// setSuccess ran the queued listener on this thread before returning, so the count is
		// already 1.
		assertEquals(1, calls.get());
		future.addListener(listener);
		// Added after completion, the listener runs inside addListener itself.
		assertEquals(2, calls.get());
		assertEquals("v", future.getNow());
	}
}
