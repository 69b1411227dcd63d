/*
 * Base class for a Netty TCP client that holds one channel to the host and port in url and keeps
 * it alive. connect() builds a fresh Bootstrap whose pipeline is a codec supplied by the subclass,
 * a 5 s all-idle timer and a ResponseHandler, then connects synchronously. Inbound messages go to
 * the message listener; outbound ones go through pushMsg (fire-and-forget) or send (returns a
 * reply future from the subclass). After the first connect attempt, success or not, a periodic
 * task on a private executor reconnects whenever the channel is inactive or the subclass reports
 * it unregistered. Shared state is guarded by synchronizing on the connector, and destroy() ends
 * it all for good.
 */
package cn.com.drabevia.afa.aim.connector;

import aim.io.netty.bootstrap.Bootstrap;
import aim.io.netty.channel.Channel;
import aim.io.netty.channel.ChannelFuture;
import aim.io.netty.channel.ChannelFutureListener;
import aim.io.netty.channel.ChannelInitializer;
import aim.io.netty.channel.ChannelOption;
import aim.io.netty.channel.ChannelPipeline;
import aim.io.netty.channel.EventLoopGroup;
import aim.io.netty.channel.socket.SocketChannel;
import aim.io.netty.channel.socket.nio.NioSocketChannel;
import aim.io.netty.handler.codec.ByteToMessageCodec;
import aim.io.netty.handler.timeout.IdleStateHandler;

import cn.com.drabevia.afa.aim.connector.aim.AimMessage;
import cn.com.drabevia.afa.aim.connector.aim.IDynamicAimListener;
import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.NamedThreadFactory;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NioClient
 */
public abstract class AbstractConnector<T> implements IConnector<T> {
    
    private static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);
    
    protected final URL url;
    
    /**
     * Insertion-ordered, so options reach the Bootstrap in the order they were set; setting the
     * same option again replaces its value. Options are copied into a Bootstrap only in connect(),
     * and reconnects reuse that Bootstrap, so a change made while disconnected applies only after
     * the next connect().
     */
    private final Map<ChannelOption<?>, Object> options = new LinkedHashMap<ChannelOption<?>, Object>();
    
    /**
     * Must be non-null before connect(); it is read on the event-loop thread for every inbound
     * message.
     */
    private volatile IMessageListener<T> messageListener;
    
    /**
     * Read when each channel's pipeline is built and passed to its ResponseHandler, and also used
     * by the reconnect task. It should therefore be set before connect().
     */
    private IDynamicAimListener aimListener;
    
    /**
     * One-way flag: once set, connect() throws, doConnect() returns at once and the reconnect task
     * stops doing work.
     */
    private volatile boolean destroyed;
    
    /**
     * A single scheduler thread owned by this connector; destroy() shuts it down.
     */
    private final ScheduledThreadPoolExecutor reconnectExecutorService = new ScheduledThreadPoolExecutor(1,
            new NamedThreadFactory("Connector-ReconnectWorker", true));
    
    /**
     * At most one live periodic reconnect task; initReconnectFuture does not schedule another
     * while this one is not cancelled.
     */
    private volatile ScheduledFuture<?> reconnectFuture;
    
    /**
     * Counts consecutive failed reconnect runs and is reset to 0 by a successful doConnect. It
     * drives both the warning throttle and the give-up threshold.
     */
    private AtomicInteger reconnectFailedCount = new AtomicInteger(0);
    
    /**
     * Set after the first reconnect error is logged. It mutes the per-run "Reconnect to" info line
     * and limits later errors to every tenth failure; a successful connect clears it.
     */
    private AtomicBoolean hasWroteReconnectErrorLog = new AtomicBoolean(false);
    
    /**
     * Example: after the first failure is logged as an error, failures 10, 20 and 30 are each
     * logged as warnings and the rest are silent.
     */
    private static final int RECONNECT_FAILED_WARNING_INTERVAL = 10;
    
    /**
     * Seconds between reconnect checks. The first check runs 30 s after the first connect attempt.
     */
    private static final int RECONNECT_INTERVAL = 30;
    
    /**
     * 默认心跳间隔时间
     */
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 5;
    
    /**
     * Names of the three pipeline handlers, in the order they are added, so they can be looked up
     * by name.
     */
    public static final String HN_CODEC = "codecHandler";
    
    public static final String HN_IDLE_STAT = "idleStatHandler";
    
    public static final String HN_RESPONSE = "responseHandler";
    
    /**
     * Rebuilt by each connect() and reused by every reconnect attempt.
     */
    private volatile Bootstrap bootstrap;
    
    /**
     * Supplied by the caller; destroy() closes the channel but leaves this group running.
     */
    private volatile EventLoopGroup bossGroup;
    
    /**
     * Null until the first successful connect, then replaced on each later success; an old closed
     * channel stays here until that happens.
     */
    private volatile Channel channel;
    
    /**
     * Only the IP is validated here; the port and bossGroup are taken as given.
     */
    protected AbstractConnector(URL url, EventLoopGroup bossGroup) {
        if(url == null || url.getIp() == null || url.getIp().isEmpty()) {
            throw new IllegalArgumentException("Host cannot be null or empty");
        }
        this.url = url;
        this.bossGroup = bossGroup;
    }
    
    @Override
    public synchronized void connect() throws IOException {
        if(isDestroyed()) {
            throw new IllegalStateException("Connector had been destroyed");
        }
        if (isConnected()) {
            return;
        }
        if (messageListener == null) {
            throw new IllegalArgumentException("MessageListener cannot be null");
        }
        initBootstrap();
        try {
            doConnect();
        } catch (Throwable e) {
            throwIOException(e);
        }
    }
    
    /**
     * The initializer runs once per new channel, so every connection, including each reconnect,
     * gets new handler instances. ByteToMessageCodec is not sharable in Netty, which is why the
     * codec factory is called per channel.
     */
    private synchronized void initBootstrap() {
        bootstrap = new Bootstrap();
        bootstrap.group(bossGroup);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ChannelPipeline pipeline = ch.pipeline();
                pipeline.addLast(HN_CODEC, newProtocolCodec());
                // Reader and writer idle checks are disabled (0); only all-idle fires, after 5 s
                // without any read or write, and ResponseHandler answers it with a heartbeat.
                pipeline.addLast(HN_IDLE_STAT, new IdleStateHandler(0, 0, DEFAULT_HEARTBEAT_INTERVAL, TimeUnit.SECONDS));
                pipeline.addLast(HN_RESPONSE, new ResponseHandler<T>(AbstractConnector.this, aimListener));
            }
        });
        for(ChannelOption option : options.keySet()) {
            bootstrap.option(option, options.get(option));
        }
    }
    
    /**
     * Called once for every new channel and must hand back an instance that no other channel uses.
     */
    protected abstract ByteToMessageCodec<T> newProtocolCodec();
    
    /**
     * Together with isConnected() this decides whether the reconnect task skips a run and whether
     * idle events send a heartbeat.
     */
    protected abstract boolean isRegistered();
    
    /**
     * Blocks the caller, or the reconnect thread, until the TCP connect completes or fails. It
     * does nothing if destroyed or already connected, so a connected but unregistered channel is
     * left as it is.
     */
    protected synchronized void doConnect() throws IOException {
        if (isDestroyed() || isConnected()) {
            return;
        }
        Channel oldChannel = channel;
        if(oldChannel != null) {
            // The old channel is closed without waiting, so the connector keeps at most one
            // channel it means to use.
            oldChannel.close();
        }
        try {
            final ChannelFuture future = bootstrap.connect(url.getIp(), url.getPort()).sync();
            if(!future.isSuccess()) {
                throw future.cause();
            }
            channel = future.channel();
            // Ensures the periodic check exists, then clears the failure state so logging and the
            // give-up count start fresh.
            initReconnectFuture();
            hasWroteReconnectErrorLog.set(false);
            reconnectFailedCount.set(0);
        } catch (Throwable e) {
        	e.printStackTrace();
            // A server that is down at the first connect is retried by the same periodic task.
            initReconnectFuture();
            throwIOException(e);
        }
    }
    
    /**
     * The entry point the reconnect task uses; it behaves exactly like doConnect.
     */
    protected synchronized void reconnect() throws IOException {
        doConnect();
    }
    
    /**
     * Closes the channel but leaves the reconnect task running, so the connection is reopened
     * within one interval unless destroy() is called.
     */
    protected synchronized void disconnect() {
        if(channel != null) {
            channel.close();
        }
    }
    
    @Override
    public synchronized void destroy() {
        destroyed = true;
        cancelReconnectFuture();
        disconnect();
        reconnectExecutorService.shutdownNow();
    }
    
    /**
     * Runs on the event-loop thread through ResponseHandler; an exception from the listener
     * reaches that handler's exceptionCaught.
     */
    protected void messageReceived(T msg) {
        messageListener.messageReceived(msg);
    }
    
    @Override
    public void pushMsg(final T msg) throws IOException {
        checkConnector();
        if(msg instanceof AimMessage && ((AimMessage) msg).getProtocolHeader().getProtocol() == ProtocolType.REPORT) {
            channel.writeAndFlush(msg).addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if(!future.isSuccess()) {
                        if(msg instanceof AimMessage && ((AimMessage) msg).getProtocolHeader().getProtocol() == ProtocolType.REPORT) {
                            notifyReportFailListener(msg);
                        }
                        logger.warn("Fail to push message[{}], cause by: {}", msg, future.cause());
                    }
                }
            });
        } else {
            ChannelFuture channelFuture = channel.writeAndFlush(msg);
            channelFuture.syncUninterruptibly();
            if(!channelFuture.isSuccess()) {
                throwIOException(channelFuture.cause());
            }
        }
    }
    
    @Override
    public IFuture send(T msg, final int timeoutMillis) throws IOException {
        checkConnector();
        final IFuture responseFuture = createFuture(msg, timeoutMillis);
        ChannelFuture channelFuture = channel.writeAndFlush(msg);
        channelFuture.syncUninterruptibly();
        if(!channelFuture.isSuccess()) {
            responseFuture.cancel();
            throwIOException(channelFuture.cause());
        }
        return responseFuture;
    }

    public URL getUrl() {
        return url;
    }
    
    public void setDynamicAimListener(IDynamicAimListener listener) {
        this.aimListener = listener;
    }
    
    protected IDynamicAimListener getDynamicAimListener() {
        return aimListener;
    }
    
    /**
     * Per Netty, a channel reports not writable once its outbound buffer passes the high water
     * mark, so writes made faster than the socket drains fail here at once.
     */
    private void checkConnector() throws IOException {
        if(isDestroyed()) {
            throw new IOException("Connector had been destroyed");
        }
        if (!isConnected()) {
            throw new IOException("Connection is not available");
        }
        if(!channel.isWritable()) {
            throw new IOException("Cannot push message for channel is not writable");
        }
    }
    
    protected abstract IFuture createFuture(T msg, int timeoutMillis);
    
    protected abstract String getFrom();
    
    protected abstract String getTo();
    
    /**
     * 0 turns off giving up. For N > 0, destroyAimServer runs on every N-th consecutive failure;
     * with N = 3 that is failures 3, 6 and 9. The reconnect task keeps running afterwards.
     */
    protected abstract int getMaxReconnectTimes();
    
    /**
     * Called on the event-loop thread from the write listener of a failed REPORT push.
     */
    protected abstract void notifyReportFailListener(T msg);
    
    @Override
    public void setMessageListener(IMessageListener<T> messageListener) {
        ensureConfigOperation();
        this.messageListener = messageListener;
    }
    
    @Override
    public void setTcpNoDelay(boolean on) {
        ensureConfigOperation();
        options.put(ChannelOption.TCP_NODELAY, on);
    }
    
    @Override
    public void setSoLinger(int linger) {
        ensureConfigOperation();
        options.put(ChannelOption.SO_LINGER, linger);
    }
    
    @Override
    public void setSoKeepAlive(boolean on) {
        ensureConfigOperation();
        options.put(ChannelOption.SO_KEEPALIVE, on);
    }
    
    @Override
    public void setWriteBufferHighWaterMark(int writeBufferHighMark) {
        ensureConfigOperation();
        options.put(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, writeBufferHighMark);
    }
    
    @Override
    public void setWriteBufferLowWaterMark(int writeBufferLowMark) {
        ensureConfigOperation();
        options.put(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, writeBufferLowMark);
    }

    @Override
    public boolean isConnected() {
        if(channel != null) {
            return channel.isActive();
        }
        return false;
    }
    
    private boolean isDestroyed() {
        return destroyed;
    }
    
    protected Channel getChannel() {
        return channel;
    }
    
    /**
     * Configuration is refused only while a channel is active, so it is also allowed between a
     * disconnect and the next reconnect.
     */
    private void ensureConfigOperation() {
        if(isConnected()) {
            throw new IllegalStateException("Connector has bean connected");
        }
    }
    
    /**
     * Always throws: an IOException passes through unchanged, and anything else is wrapped with
     * its message and cause kept.
     */
    private void throwIOException(Throwable e) throws IOException {
        if(e instanceof IOException) {
            throw (IOException)e;
        } else {
            throw new IOException(e.getMessage(), e);
        }
    }
    
    /**
     * Does nothing while a task is live. Because the delay is fixed, a run that blocks in the
     * connect sync pushes the next run back by the time it takes.
     */
    private synchronized void initReconnectFuture() {
        if(reconnectFuture != null && !reconnectFuture.isCancelled()) {
            return;
        }
        reconnectFuture = reconnectExecutorService.scheduleWithFixedDelay(new Runnable() {
            
            @Override
            public void run() {
                // Note that a channel that is connected but not registered is still treated as
                // unhealthy here.
                if(isConnected() && isRegistered()) {
                    return;
                }
                // The server is removed from the listener before the reconnect attempt, not after
                // a failure. A listener that is unset or throws is only logged, because an exception
                // leaving run() would cancel this periodic task for good.
                try {
                    aimListener.deleteAimServer(url);
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
                // The lock keeps this run from interleaving with connect() or destroy(). The
                // future is checked again because destroy() may have cancelled it while the
                // listener call above was running.
                synchronized(AbstractConnector.this) {
                    if(reconnectFuture == null || reconnectFuture.isCancelled()) {
                        return;
                    }
                    if(!hasWroteReconnectErrorLog.get() && logger.isInfoEnabled()) {
                        logger.info("Reconnect to " + url);
                    }
                    try {
                        // If the channel is still active, reconnect() does nothing, so the server
                        // is re-added only once the subclass also reports it registered.
                        reconnect();
                        if(isConnected() && isRegistered()) {
                            aimListener.addAimServer(url, true);
                            logger.warn("Success reconnect to AIM[{}], LocalAddress={}", url, channel.localAddress().toString());
                        }
                    } catch (Throwable t) {
                        // Example: with a give-up threshold of 5, the fifth consecutive failure
                        // makes failedCount 5, and 5 % 5 == 0 triggers destroyAimServer below.
                        int failedCount = reconnectFailedCount.incrementAndGet();
                        if(!hasWroteReconnectErrorLog.get()){
                            hasWroteReconnectErrorLog.set(true);
                            if(logger.isErrorEnabled()) {
                                logger.error("Cannot reconnect to " + url + ", caused by ", t);
                            }
                        } else {
                            if(failedCount % RECONNECT_FAILED_WARNING_INTERVAL == 0 && logger.isWarnEnabled()) {
                                logger.warn("Cannot reconnect to " + url + ", caused by ", t);
                            }
                        }
                        if(getMaxReconnectTimes() != 0 && failedCount % getMaxReconnectTimes() == 0) {
                            try {
                                aimListener.destroyAimServer(url);
                            } catch (Throwable e) {
                                logger.warn(e.getMessage(), e);
                            }
                            logger.warn("Reconnect to AIM[{}] for {} times, the connection destroyed", url, getMaxReconnectTimes());
                        }
                    }
                }
            }
        }, RECONNECT_INTERVAL, RECONNECT_INTERVAL, TimeUnit.SECONDS);
    }
    
    /**
     * cancel(true) interrupts a reconnect attempt that is running, and purge drops the cancelled
     * task from the queue. Errors are only logged so that destroy() still goes on to close the
     * channel.
     */
    private synchronized void cancelReconnectFuture() {
        try {
            if (reconnectFuture != null && !reconnectFuture.isDone())
            {
                reconnectFuture.cancel(true);
                reconnectExecutorService.purge();
            }
        } catch (Throwable e) {
            logger.warn(e.getMessage(), e);
        }
    }
}
