package cn.com.drabevia.afa.util.future;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Handle for an asynchronous result, with blocking and timed waits plus completion listeners.
 */
public interface IFuture {

	boolean cancel(boolean mayInterruptIfRunning);

	boolean isDone();

	<T> T get() throws InterruptedException, ExecutionException;

	<T> T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;

	Object getNow();

	boolean isSuccess();

	Throwable cause();

	IFuture addListener(IFutureListener listener);

	IFuture await() throws InterruptedException;
}
