/*
 * Handle to an asynchronous result. Callers can block with get or await, with or without a
 * timeout, or poll with getNow and isDone. They can also check success or the failure cause,
 * cancel, and register listeners that are handed this future.
 */
package cn.com.drabevia.afa.aim.connector.future;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface IFuture{
    
	boolean cancel();
	
	boolean isCancelled();

    boolean isDone();

    <T> T get() throws InterruptedException, ExecutionException;

    <T> T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
    
    Object getNow();
    
    boolean isSuccess();

    Throwable cause();

    IFuture addListener(IFutureListener listener);

    IFuture removeListener(IFutureListener listener);

    IFuture await() throws InterruptedException;

    IFuture awaitUninterruptibly();

    boolean await(long timeout, TimeUnit unit) throws InterruptedException;

    boolean awaitUninterruptibly(long timeout, TimeUnit unit);
    
}
