/*
 * Keeps one Netty client channel per instance open to the URL's host and port, and accepts a new
 * channel only after a blocking check-in request on it gets a reply. The constructor connects at
 * once; after the first success a task on a shared scheduler calls connect again on each interval
 * tick, and connect returns at once unless the channel is inactive and the instance is open.
 * connect, close and the reconnect-task setup all synchronize on the instance, so the reconnect
 * thread and close never interleave. request and send wrap data in an RpcRequest, and replies come
 * back through ResponseFuture's pending map. The optional listener hears connected, reconnected,
 * passive disconnects and close.
 */
package cn.com.drabevia.afa.rpc.client;

import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_CHECKIN_TIMEOUT;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_HEARTBEAT_INTERVAL;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_RECONNECT_INTERVAL;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_HEARTBEAT_INTERVAL;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_RECONNECT_INTERVAL;

import cn.com.drabevia.afa.rpc.common.NamedThreadFactory;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.rpc.common.codec.CodecFactory;
import cn.com.drabevia.afa.rpc.common.codec.ICodec;
import cn.com.drabevia.afa.rpc.common.handler.DeserializationHandler;
import cn.com.drabevia.afa.rpc.common.handler.SerializationHandler;
import cn.com.drabevia.afa.rpc.common.message.RpcRequest;
import cn.com.drabevia.afa.rpc.common.serialization.ISerialization;
import cn.com.drabevia.afa.rpc.common.serialization.SerializationFactory;
import cn.com.drabevia.afa.util.URL;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 连接对象
 */

class DefaultConnection implements IConnection {

    private static final Logger logger = LoggerFactory.getLogger(DefaultConnection.class);

    private volatile URL url;

    // 客户端连接启动器
    private Bootstrap bootstrap;

    private EventLoopGroup bossGroup;

    // 客户端获取的有效连接
    private volatile Channel channel;

    private volatile boolean closed;

    /**
     * Static, so every DefaultConnection shares these two threads; while two connections block
     * inside connect, reconnect attempts for the others wait.
     */
    private static final ScheduledThreadPoolExecutor reconnectExecutorService = new ScheduledThreadPoolExecutor(2,
            new NamedThreadFactory("RpcClient-ReconnectWorker", true));

    /**
     * Created by the first successful connect; later connects keep the same task, because
     * initReconnectFuture schedules again only when it is null or cancelled.
     */
    private volatile ScheduledFuture<?> reconnectFuture;

    /**
     * Set by the first failed reconnect so later failures skip the full error log; a successful
     * connect clears it, so the next outage is logged in full once again.
     */
    private AtomicBoolean hasWroteReconnectErrorLog = new AtomicBoolean(false);

    /**
     * Counts failed reconnects since the last success: failure 1 logs an error with its trace,
     * then failures 20, 40, 60 and so on log a warning.
     */
    private AtomicInteger reconnectFailedCount = new AtomicInteger(0);

    private static final int RECONNECT_FAILED_WARNING_INTERVAL = 20;

    private IConnectionListener connectionListener;

    /**
     * Description: 初始化方法
     *
     * @param url                连接地址
     * @param connectionListener 连接状态监听
     * @param bossGroup          事件处理组
     */
    public DefaultConnection(URL url, IConnectionListener connectionListener, EventLoopGroup bossGroup)
            throws RpcException {
        // The host is checked before any Netty objects are built, so a bad URL fails without
        // touching the event loop group.
        String host = url.getHost();
        if (host == null || host.isEmpty())
            throw new IllegalArgumentException("Host cannot be null or empty");
        this.url = url;
        this.connectionListener = connectionListener;
        this.bossGroup = bossGroup;
        // initBootstrap runs outside the try, so its IllegalArgumentException reaches the caller
        // unwrapped and close is not called.
        initBootstrap();
        try {
            connect();
        } catch (Throwable e) {
            // A failed first connect leaves no reconnect task yet; close only marks the instance
            // closed, closes any channel that was opened and fires the listener's closed event.
            close();
            // RpcException passes through unchanged; any other failure, including the cause thrown
            // from the Netty connect future, is wrapped in one.
            if (e instanceof RpcException)
                throw (RpcException) e;
            throw new RpcException(e.getMessage(), e);
        }
    }


    /**
     * Description: 初始化BootStrap
     */
    private void initBootstrap() throws RpcException {
        // 获取心跳间隔时长
        long heartbeatInterval = url.getParameter(KEY_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL);
        // The interval becomes the all-idle time of IdleStateHandler below, in milliseconds, and a
        // zero there would turn idle detection off.
        if (heartbeatInterval <= 0)
            throw new IllegalArgumentException("Heartbeat interval must be greater than 0");
        ISerialization serialization = SerializationFactory.getSerialization(url);
        ICodec codec = CodecFactory.getCodec(url);
        // The same codec instance and its encoder and decoder are reused for every channel this
        // bootstrap creates, including reconnects.
        codec.setClientSide(true);
        bootstrap = new Bootstrap();
        bootstrap.group(this.bossGroup);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ChannelPipeline pipeline = ch.pipeline();
                // Netty runs inbound handlers head to tail and outbound handlers tail to head, so
                // this order keeps the codec nearest the socket and ResponseHandler last for
                // incoming data.
                pipeline.addLast(codec.getEncoder());
                pipeline.addLast(codec.getDecoder());
                pipeline.addLast(new SerializationHandler(serialization, true));
                pipeline.addLast(new DeserializationHandler(serialization, true));
                // Reader and writer idle times are 0, so only an all-idle event fires, after
                // heartbeatInterval milliseconds with neither a read nor a write.
                pipeline.addLast(new IdleStateHandler(0, 0, heartbeatInterval, TimeUnit.MILLISECONDS));
                pipeline.addLast(new ResponseHandler());
            }
        });
    }

    /**
     * Description: 连接
     *
     * @return 是否连接成功
     * @throws Throwable 抛出异常
     */
    private synchronized boolean connect() throws Throwable {
        // This early return lets the reconnect task call connect on every tick; it also stops a
        // reconnect from reopening a connection after close.
        if (isClosed() || isConnected())
            return false;

        // An older, inactive channel is closed before it is replaced so its resources are
        // released.
        Channel oldChannel = this.channel;
        if (oldChannel != null) {
            oldChannel.close();
        }
        String host = url.getHost();
        int port = url.getPort();
        // sync blocks the caller, either the constructor or a reconnect worker thread, until the
        // TCP connect completes.
        ChannelFuture future = bootstrap.connect(host, port).sync();
        // sync()会抛出异常
        if (!future.isSuccess()) {
            throw future.cause();
        }

        // The field is set before check-in; if check-in fails, it refers to a closed channel,
        // isConnected reports false, and the next reconnect tick tries again.
        this.channel = future.channel();

        checkin(channel);

        // The reconnect task is scheduled only after check-in succeeds, so a first connect that
        // fails never leaves a task running.
        initReconnectFuture();

        // 重置重连累计日志
        hasWroteReconnectErrorLog.set(false);
        reconnectFailedCount.set(0);

        // 监听连接关闭事件
        if (connectionListener != null) {
            // The close listener is added only after a successful check-in, so a channel closed by
            // a failed check-in raises no passiveDisconnected event.
            channel.closeFuture().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    // 检测连接是否被动关闭
                    if (!isClosed()) {
                        // close sets the closed flag before closing the channel, so a channel
                        // closed by close is not reported here; any other close, local or remote,
                        // is.
                        connectionListener.passiveDisconnected(url);
                    }
                }
            });
            // 如果存在监听器，就触发连接成功事件
            connectionListener.connected(url);
        }
        return true;
    }

    @Override
    public void reset(URL url) {
    }

    /**
     * 签入服务端，服务校验。
     * 长连接完成连接后，该调用负责校验服务端服务是否可用，否则抛出异常。
     *
     * @param channel 待校验连接通道
     * @throws RpcException 抛出异常
     */
    private void checkin(final Channel channel) throws RpcException {
        // 把心跳间隔加入url中，作为签入数据发送给服务端
        String localData = url.addParameterIfAbsent(KEY_HEARTBEAT_INTERVAL,
                String.valueOf(DEFAULT_HEARTBEAT_INTERVAL)).toFullString();
        // The request keeps its default needReply value; its reply is matched through the
        // ResponseFuture registered below under the same ID.
        final RpcRequest request = new RpcRequest();
        request.setType((byte) 3);
        request.setData(localData);
        // 同步服务校验，限制超时时间5s
        ResponseFuture responseFuture = new ResponseFuture(request.getId(), DEFAULT_CHECKIN_TIMEOUT);
        try {
            // The write listener marks the future as sent, so a later timeout reads as server
            // side; if the write fails, it fails the future at once.
            channel.writeAndFlush(request).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    long requestId = request.getId();
                    if (future.isSuccess()) { // 发送成功
                        ResponseFuture.requestSent(requestId);
                    } else {
                        ResponseFuture.exceptionCaught(requestId, future.cause());
                    }
                }
            });
            // Blocks until a reply, a failure, or DEFAULT_CHECKIN_TIMEOUT; a timeout arrives as an
            // ExecutionException from ResponseFuture.get.
            responseFuture.get();
            logger.info("Succeeded to connect to {}", url.getAddress());
        } catch (Throwable e) {
            // Removes this request from the pending set and closes the unchecked channel, so the
            // failed check-in leaves nothing behind and the reconnect task tries again.
            responseFuture.cancel(true);
            channel.close();
            logger.error("Failed to connect to {} cause by this connection is invalid!", url.getAddress());
            // Every failure, including a remote error in the reply, reaches connect as an
            // RpcException.
            throw new RpcException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        // close is idempotent; a second call does nothing and fires no second closed event.
        if (isClosed()) {
            return;
        }
        setClosed(true);
        // The reconnect task is cancelled before the channel closes, so it cannot reopen the
        // connection in between.
        cancelReconnectFuture();

        if (channel != null) {
            channel.close();
        }

        if (connectionListener != null) {
            connectionListener.closed(url);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private void setClosed(boolean closed) {
        this.closed = closed;
    }

    private boolean isConnected() {
        if (channel != null) {
            // A non-null but inactive channel counts as disconnected; the reconnect task relies on
            // this.
            return channel.isActive();
        }
        return false;
    }

    @Override
    public ResponseFuture request(Object data, long timeoutInMillis) throws RpcException {
        // Only the closed flag is checked; a write on an inactive channel fails through the write
        // listener instead, which fails the returned future.
        checkConnection();

        final RpcRequest request = new RpcRequest();
        request.setNeedReply(true);
        request.setData(data);
        // The future goes into the pending map before the write, so a fast reply always finds it.
        final ResponseFuture future = new ResponseFuture(request.getId(), timeoutInMillis);
        try {
            channel.writeAndFlush(request).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    long requestId = request.getId();
                    if (future.isSuccess()) { // 发送成功
                        ResponseFuture.requestSent(requestId);
                    } else {
                        ResponseFuture.exceptionCaught(requestId, future.cause());
                    }
                }
            });
        } catch (Throwable e) {
            // cancel removes the future from the pending map so it cannot leak when writeAndFlush
            // throws.
            future.cancel(true);
            throw new RpcException(e.getMessage(), e);
        }
        return future;
    }

    @Override
    public void send(Object data, boolean awaitSent) throws RpcException {
        checkConnection();

        final RpcRequest request = new RpcRequest();
        // No ResponseFuture is registered, so any reply to this request is only logged as late by
        // ResponseFuture.
        request.setNeedReply(false);
        request.setData(data);
        if (awaitSent) {
            // syncUninterruptibly waits for the write and rethrows its failure cause; without
            // awaitSent, write failures are not reported.
            channel.writeAndFlush(request).syncUninterruptibly();
        } else {
            channel.writeAndFlush(request);
        }
    }

    private void checkConnection() throws RpcException {
        if (isClosed()) {
            throw new RpcException("Failed to send request, caused by: the connection is closed");
        }
    }


    private synchronized void initReconnectFuture() {
        int reconnectInterval = getReconnectInterval();
        // A reconnect interval of zero or less turns automatic reconnection off.
        if (reconnectInterval > 0 && (reconnectFuture == null || reconnectFuture.isCancelled())) {
            // Fixed delay means the next tick counts from the end of a slow connect attempt, so
            // attempts never overlap for one connection.
            reconnectFuture = reconnectExecutorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isConnected()) {
                            if (!hasWroteReconnectErrorLog.get()) {
                                logger.info("Reconnect to {}", url.getAddress());
                            }
                            boolean connected = connect();
                            // 监听器执行连接成功事件
                            if (connected && connectionListener != null) {
                                connectionListener.reconnected(url);
                            }
                        }
                    } catch (Throwable t) {
                        int failedCount = reconnectFailedCount.incrementAndGet();
                        if (!hasWroteReconnectErrorLog.get()) {
                            hasWroteReconnectErrorLog.set(true);
                            logger.error("Cannot reconnect to {}", url.getAddress(), t);
                        } else if (failedCount % RECONNECT_FAILED_WARNING_INTERVAL == 0) {
                            logger.warn("Cannot reconnect to {}, cause by {}", url.getAddress(), t);
                        }
                    }
                }
            }, reconnectInterval, reconnectInterval, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void cancelReconnectFuture() {
        try {
            if (reconnectFuture != null && !reconnectFuture.isDone()) {
                reconnectFuture.cancel(true);
                // purge drops the cancelled task from the shared executor's queue, so closed
                // connections do not pile up there.
                reconnectExecutorService.purge();
            }
        } catch (Throwable e) {
            // Failures here are only logged, so close still goes on to close the channel and
            // notify the listener.
            logger.warn(e.getMessage(), e);
        }
    }

    private int getReconnectInterval() {
        int defaultInterval = DEFAULT_RECONNECT_INTERVAL;
        try {
            // A reconnect interval that cannot be read as an integer falls back to
            // DEFAULT_RECONNECT_INTERVAL instead of failing the connect.
            return url.getParameter(KEY_RECONNECT_INTERVAL, defaultInterval);
        } catch (Exception e) {
            logger.error("ReconnectInterval must be an integer");
        }
        return defaultInterval;
    }
}
