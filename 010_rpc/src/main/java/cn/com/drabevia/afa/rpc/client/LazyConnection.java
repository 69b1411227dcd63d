/*
 * Defers building a DefaultConnection until the first request or send, then forwards every call to
 * it. Until then, isClosed reports true, close does nothing, and reset only replaces the URL the
 * later connection will use. initConnection is synchronized and checks the field again, so
 * concurrent first calls create a single connection.
 */
package cn.com.drabevia.afa.rpc.client;

import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.util.URL;

import io.netty.channel.EventLoopGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 服务代理通道，延迟首次连接
 */
class LazyConnection implements IConnection {

    private static final Logger logger = LoggerFactory.getLogger(LazyConnection.class);

    // 通道监听器
    private IConnectionListener connectionListener;

    private EventLoopGroup bossGroup;

    /**
     * Volatile, so the unsynchronized null checks in request and send see a connection built by
     * another thread.
     */
    private volatile IConnection connection;

    private volatile URL url;

    /**
     * Description: 初始化
     *
     * @param url                连接地址
     * @param connectionListener 连接监听器
     * @param bossGroup          事件处理组
     */
    public LazyConnection(URL url, IConnectionListener connectionListener, EventLoopGroup bossGroup) {
        this.url = url;
        this.connectionListener = connectionListener;
        this.bossGroup = bossGroup;
    }

    @Override
    public void reset(URL url) {
        if (connection != null) {
            // Once connected, the delegate's reset is called; the URL is still replaced here, but
            // it is only read if another connection has to be built.
            connection.reset(url);
        }
        this.url = url;
    }

    @Override
    public void close() {
        // Before first use, nothing is marked closed, so a later request or send still opens a
        // connection.
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public boolean isClosed() {
        if (connection != null) {
            return connection.isClosed();
        }
        return true;
    }

    @Override
    public ResponseFuture request(Object data, long timeoutInMillis) throws RpcException {
        if (connection == null) {
            initConnection();
        }
        return connection.request(data, timeoutInMillis);
    }

    @Override
    public void send(Object data, boolean awaitSent) throws RpcException {
        if (connection == null) {
            initConnection();
        }
        connection.send(data, awaitSent);
    }

    /**
     * If the DefaultConnection constructor throws, the field stays null and the next request or
     * send tries again.
     */
    private synchronized void initConnection() throws RpcException {
        if (connection != null) {
            return;
        }
        logger.info("Lazy connect to {}", url);
        connection = new DefaultConnection(url, connectionListener, bossGroup);
    }
}
