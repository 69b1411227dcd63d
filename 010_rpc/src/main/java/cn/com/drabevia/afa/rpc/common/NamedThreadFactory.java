/*
 * Thread factory that names threads prefix-1, prefix-2 and so on, using a counter per factory that
 * starts at 1. The daemon flag is fixed at construction and is false when the one-argument
 * constructor is used.
 */
package cn.com.drabevia.afa.rpc.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Description: 按前缀命名线程（prefix-N）的线程工厂
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * The atomic counter keeps names distinct when several threads ask for new threads at once.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String prefix;

    private final boolean daemon;

    public NamedThreadFactory(String prefix) {
        this(prefix, false);
    }

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
