/*
 * Serves one service object over a Netty TCP server and sends replies back over the connection
 * each request arrived on. start() reads serialization, codec, thread and port settings from the
 * URL, builds an optional invocation pool, one acceptor loop and a worker loop group, then binds
 * the port. Each accepted connection gets a generated id, kept in the channels map until the
 * connection closes, and RequestHandler is given that id. reply and replyRsppck look a connection
 * up by that id, so they only work while it is still open.
 */
package cn.com.drabevia.afa.rpc.server;

import cn.com.drabevia.afa.rpc.common.IResetable;
import cn.com.drabevia.afa.rpc.common.NamedThreadFactory;
import cn.com.drabevia.afa.rpc.common.Result;
import cn.com.drabevia.afa.rpc.common.RpcConstants;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.rpc.common.codec.CodecFactory;
import cn.com.drabevia.afa.rpc.common.codec.ICodec;
import cn.com.drabevia.afa.rpc.common.handler.DeserializationHandler;
import cn.com.drabevia.afa.rpc.common.handler.SerializationHandler;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;
import cn.com.drabevia.afa.rpc.common.serialization.ISerialization;
import cn.com.drabevia.afa.rpc.common.serialization.SerializationFactory;
import cn.com.drabevia.afa.util.LUID;
import cn.com.drabevia.afa.util.URL;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RpcServer implements IResetable {
    private final Object                 serviceInstance;

    private volatile URL                 url;

    private Channel                      serverChannel;
    private EventLoopGroup               bossGroup;
    private EventLoopGroup               workerGroup;
    private ExecutorService              invocationExecutor;

    private volatile boolean             started;

    /**
     * Keyed by connection id; written by I/O threads when connections open and close, and read by
     * reply callers on other threads, hence the concurrent map.
     */
    private Map<String, Channel>         channels            = new ConcurrentHashMap<String, Channel>();

    private IChannelListener             channelListener;

    public RpcServer(Object serviceInstance, URL url) {
        this(serviceInstance, url, null);
    }

    public RpcServer(final Object serviceInstance, URL url, IChannelListener channelListener) {
        // Accepts ports 1 to 65534: both 0 and 65535 fail the strict comparisons and throw.
        if (url.getPort() > 0 && url.getPort() < 65535) {
            this.serviceInstance = serviceInstance;
            this.url = url;
            this.channelListener = channelListener;
        } else {
            throw new IllegalArgumentException("Port must be greater than 0 and less than 65535");
        }
    }

    /**
     * 启动服务
     * 
     * @throws RpcException
     */
    public void start() throws RpcException {
        ISerialization serialization = SerializationFactory.getSerialization(url);
        ICodec codec = CodecFactory.getCodec(url);

        // Null when both thread limits are 0, and RequestHandler then receives null.
        invocationExecutor = createInvocationExecutor(url);

        int ioWorkerThreads = url.getParameter(RpcConstants.KEY_IO_EVENT_THREADS, RpcConstants.DEFAULT_IO_EVENT_THREADS);
        // A negative count is raised to 0, which makes Netty pick its own default number of event
        // loop threads.
        if (ioWorkerThreads < 0) ioWorkerThreads = 0;

        bossGroup = new NioEventLoopGroup(1, new NamedThreadFactory("RpcServer-IoAcceptor"));
        workerGroup = new NioEventLoopGroup(ioWorkerThreads, new NamedThreadFactory("RpcServer-IoWorker"));
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup);
        bootstrap.channel(NioServerSocketChannel.class);

        bootstrap.childHandler(new ChannelInitializer<Channel>() {
            protected void initChannel(Channel ch) throws Exception {
                // The id is captured by the close listener and handed to RequestHandler, so a
                // later reply can find this connection again.
                final String channelId = LUID.newInstance().asLongText();
                channels.put(channelId, ch);
                // Dropping the entry on close makes later replies for this id throw RpcException
                // instead of writing to a dead channel.
                ch.closeFuture().addListener(new ChannelFutureListener() {
                    public void operationComplete(ChannelFuture future) throws Exception {
                        channels.remove(channelId);
                        if (channelListener != null) channelListener.closed(channelId);
                    }
                });
                ChannelPipeline pipeline = ch.pipeline();
                // Netty passes inbound events from head to tail and outbound writes from tail to
                // head, so the order of these handlers decides which one sees raw frames and which
                // sees objects.
                pipeline.addLast(codec.getEncoder());
                pipeline.addLast(codec.getDecoder());
                pipeline.addLast(new SerializationHandler(serialization, false));
                pipeline.addLast(new DeserializationHandler(serialization, false));
                // Registered under its simple class name so it can be found in the pipeline by
                // that name.
                pipeline.addLast(RequestHandler.class.getSimpleName(), new RequestHandler(serviceInstance, channelId, invocationExecutor));
            }
        });

        try {
            // sync() blocks until the bind completes and rethrows its failure, for example when
            // the port is already in use.
            serverChannel = bootstrap.bind(url.getPort()).sync().channel();
        } catch (Throwable e) {
            // Releases the loops and the pool so a failed start leaves no threads running; started
            // stays false, so destroy() does nothing afterwards.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            if (invocationExecutor != null) invocationExecutor.shutdownNow();
            throw new RpcException(e.getMessage(), e);
        }

        started = true;
    }

    /**
     * 根据url的参数创建执行线程池
     */
    private ExecutorService createInvocationExecutor(URL url) {
        int minThreads = url.getParameter(RpcConstants.KEY_MIN_THREADS, RpcConstants.DEFAULT_MIN_THREADS);
        int maxThreads = url.getParameter(RpcConstants.KEY_MAX_THREADS, RpcConstants.DEFAULT_MAX_THREADS);
        int keepAliveTime = url.getParameter(RpcConstants.KEY_THREAD_KEEPALIVE_TIME, RpcConstants.DEFAULT_THREAD_KEEPALIVE_TIME);
        int queueSize = url.getParameter(RpcConstants.KEY_QUEUE_SIZE, RpcConstants.DEFAULT_QUEUE_SIZE);
        // Checked before validation, so min 0 and max 0 return null even if other values are
        // negative; min 10 with max 5 throws.
        if (minThreads == 0 && maxThreads == 0) {
            return null;
        } else if (minThreads < 0 || minThreads > maxThreads || keepAliveTime < 0 || queueSize < 0) {
            throw new IllegalArgumentException("Argument of thread pool is illegal");
        }

        // Keep-alive is in milliseconds. When the bounded queue is full and maxThreads are busy,
        // RejectedPolicy decides what happens to the task.
        return new ThreadPoolExecutor(minThreads, maxThreads, keepAliveTime, TimeUnit.MILLISECONDS,
                                      new LinkedBlockingQueue<Runnable>(queueSize), new NamedThreadFactory("RpcServer-InvWorker"),
                                      new RejectedPolicy());
    }

    /**
     * 停止服务
     */
    public void destroy() {
        // Guards against destroy before a successful start, when the channel and groups may not
        // exist.
        if (!started) return;
        try {
            // Waits for the listening socket to close before the event loops that serve it are
            // shut down.
            serverChannel.close().sync();
        } catch (InterruptedException e) {
            // Still waits for the close to finish, then keeps the interrupt for the caller.
            serverChannel.closeFuture().syncUninterruptibly();
            Thread.currentThread().interrupt();
        }

        // shutdownGracefully returns at once, so destroy() does not wait for the loops to finish.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();

        // shutdownNow interrupts running invocations and discards queued ones.
        if (invocationExecutor != null) invocationExecutor.shutdownNow();

        started = false;
    }

    @Override
    public void reset(URL url) {
    }

    /**
     * Differs from reply only in also setting type 4 on the response.
     */
    public void replyRsppck(String channelId, long requestId, Object data) throws RpcException {
        RpcResponse response = new RpcResponse(requestId);
        Channel channel = channels.get(channelId);
        if (channel == null) throw new RpcException("The channel[" + channelId + "] had been closed, cannot send the RspPck");
        response.setStatus(RpcResponse.OK);
        response.setType((byte) 4);
        Result result = null;
        // A Throwable is wrapped as a failure result so the caller receives the exception, not a
        // normal value.
        if (data instanceof Throwable) {
            result = new Result((Throwable) data);
        } else {
            result = new Result(data);
        }
        response.setData(result);
        // The write is asynchronous; a send failure is not reported to the caller of this method.
        channel.writeAndFlush(response);
    }

    /**
     * channelId is the id given to RequestHandler; an RpcException means the connection has
     * already closed.
     */
    public void reply(String channelId, long requestId, Object data) throws RpcException {
        Channel channel = channels.get(channelId);
        if (channel == null) throw new RpcException("The channel[" + channelId + "] had been closed, cannot send the response");
        RpcResponse response = new RpcResponse(requestId);
        response.setStatus(RpcResponse.OK);
        Result result = null;
        if (data instanceof Throwable) {
            result = new Result((Throwable) data);
        } else {
            result = new Result(data);
        }
        response.setData(result);
        channel.writeAndFlush(response);
    }

}
