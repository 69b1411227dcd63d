/*
 * Turns each Invocation into a message on one of a fixed set of connections to a single service
 * URL, chosen round robin. URL parameters set the number of connections, whether they connect
 * lazily, and whether a call is one-way, synchronous or asynchronous, plus its timeout. All
 * connections share one single-thread Netty event loop group that the invoker creates and shuts
 * down. destroy closes the connections and the group once, guarded by a flag checked before and
 * after taking a lock.
 */
package cn.com.drabevia.afa.rpc.client;

import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_CONNECTIONS;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_INVOCATION_TIMEOUT;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_LAZY_CONNECTING;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_ASYNC;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_AWAIT_SENT;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_CONNECTIONS;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_INVOCATION_TIMEOUT;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_LAZY_CONNECTING;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_REPLY;

import cn.com.drabevia.afa.rpc.common.Invocation;
import cn.com.drabevia.afa.rpc.common.NamedThreadFactory;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.util.URL;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Description: 默认执行器
 */

class DefaultInvoker<T> implements IInvoker<T> {

    private final Class<T> serviceType;

    // 服务地址
    private final URL url;

    private EventLoopGroup ioEventLoopGroup;

    private IConnection[] connections;

    /**
     * Round-robin counter; it increases on every call with more than one connection and may
     * overflow, which the selection in invoke handles.
     */
    private AtomicInteger connectionIndex = new AtomicInteger(0);

    private volatile boolean destroyed;

    private ReentrantLock destructionLock = new ReentrantLock();

    /**
     * Description: 初始化
     *
     * @param serviceType 服务类型
     * @param url         服务地址
     * @param listener    连接监听器
     * @throws RpcException 抛出异常
     */
    public DefaultInvoker(Class<T> serviceType, URL url, IConnectionListener listener) throws RpcException {
        this.serviceType = serviceType;
        this.url = url;
        // 每个执行器创建单线程的事件轮询组，供其所有连接共用
        ioEventLoopGroup = new NioEventLoopGroup(1, new NamedThreadFactory("RpcClient-IoWorker"));
        try {
            this.connections = createConnections(listener);
        } catch (Throwable e) {
            // If connection setup fails, no invoker exists for destroy to be called on, so the
            // event loop group is shut down here.
            ioEventLoopGroup.shutdownGracefully();
            rethrowException(e);
        }
    }

    /**
     * Description: 创建初始化连接
     *
     * @return 连接集
     * @throws Throwable                抛出异常
     * @throws IllegalArgumentException 连接数不在有效范围内
     */
    private IConnection[] createConnections(IConnectionListener listener) throws Throwable {
        boolean lazy = url.getParameter(KEY_LAZY_CONNECTING, DEFAULT_LAZY_CONNECTING);
        int connectionCount = url.getParameter(KEY_CONNECTIONS, DEFAULT_CONNECTIONS);
        // Only counts from 1 to 99 are accepted; the default applies when the parameter is absent.
        if (connectionCount <=0 || connectionCount >= 100) {
            throw new IllegalArgumentException("Number of connection per service must be greater than 0 and less than 100");
        }
        List<IConnection> connections = new ArrayList<IConnection>(connectionCount);
        try {
            for (int i=0; i<connectionCount; ++i) {
                // Lazy connections open nothing until first use; eager ones connect and check in
                // here, so an unreachable server fails the constructor.
                if (lazy) {
                    connections.add(new LazyConnection(url, listener, ioEventLoopGroup));
                } else {
                    connections.add(new DefaultConnection(url, listener, ioEventLoopGroup));
                }
            }
        } catch (Throwable e) {
            // 关闭已创建的连接
            for (IConnection connection : connections) {
                connection.close();
            }
            connections.clear();
            throw e;
        }
        return connections.toArray(new IConnection[0]);
    }

    /**
     * RpcException and unchecked exceptions pass through as they are; checked exceptions and
     * Errors are wrapped in an RpcException.
     */
    private void rethrowException(Throwable e) throws RpcException {
        if (e instanceof RpcException) {
            throw (RpcException) e;
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else {
            throw new RpcException(e.getMessage(), e);
        }
    }

    @Override
    public Class<T> getInterface() {
        return serviceType;
    }

    @Override
    public Object invoke(Invocation invocation) throws Throwable {
        if (isDestroyed()) {
            throw new RpcException("The invoker was destroyed");
        }
        // 选择服务连接
        IConnection connection;
        if (connections.length == 1) {
            connection = connections[0];
        } else {
            // Math.abs keeps the index valid after the counter overflows: with 3 connections,
            // counters 0 to 3 pick 0, 1, 2, 0, and Integer.MIN_VALUE % 3 is -2, which becomes 2.
            connection = connections[Math.abs(connectionIndex.getAndIncrement() % connections.length)];
        }
        // 执行远程方法调用
        boolean reply = url.getParameter(KEY_REPLY, true);
        // 不需要响应，只发送请求
        if (!reply) {
            boolean awaitSent = url.getParameter(KEY_AWAIT_SENT, false);
            // One-way calls return null; with awaitSent false, a failed write is not reported.
            connection.send(invocation, awaitSent);
            return null;
        }
        long timeout = url.getParameter(KEY_INVOCATION_TIMEOUT, DEFAULT_INVOCATION_TIMEOUT);
        ResponseFuture future = connection.request(invocation, timeout);
        boolean async = url.getParameter(KEY_ASYNC, false);
        if (async) {
            // Async calls return null and leave the future in FutureHolder; the caller must read
            // it on the same thread before its next async call overwrites it.
            FutureHolder.setFuture(future);
            return null;
        }
        try {
            return future.get();
        }catch (ExecutionException e) {
            // ExecutionException is unwrapped, so callers see the remote exception or the timeout
            // RpcException itself.
            throw e.getCause();
        }
    }

    @Override
    public void destroy() {
        // The unlocked check is a fast path; the recheck under the lock stops two threads from
        // closing everything twice.
        if (isDestroyed()) {
            return;
        }
        destructionLock.lock();
        try {
            if (isDestroyed()) {
                return;
            }
            // 释放所有连接
            if (connections != null) {
                for (IConnection connection : connections) {
                    connection.close();
                }
            }

            if (ioEventLoopGroup != null) {
                ioEventLoopGroup.shutdownGracefully();
            }
            // The flag is set only after the connections and group are released, so invoke can
            // still run while destruction is in progress.
            setDestroyed(true);
        } finally {
            destructionLock.unlock();
        }
    }

    private boolean isDestroyed() {
        return destroyed;
    }

    private void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }
}
