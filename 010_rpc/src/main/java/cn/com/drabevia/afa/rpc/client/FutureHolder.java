/*
 * Carries the future of an asynchronous invocation from DefaultInvoker to the caller on the same
 * thread; getFuture reads and clears it, so each future can be taken only once.
 */
package cn.com.drabevia.afa.rpc.client;

import cn.com.drabevia.afa.util.future.IFuture;

/**
 * Description: 异步调用持有类，只能用于同一线程
 */
public class FutureHolder {

    private static final ThreadLocal<IFuture> LOCAL = new ThreadLocal<IFuture>();

    static void setFuture(IFuture future) {
        LOCAL.set(future);
    }

    public static IFuture getFuture() {
        IFuture future = LOCAL.get();
        removeFuture();
        return future;
    }

    public static void removeFuture() {
        LOCAL.remove();
    }
}
