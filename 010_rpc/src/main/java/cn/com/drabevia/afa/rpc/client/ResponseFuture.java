/*
 * Tracks each outstanding request by ID in a static map from construction until a response, a
 * write failure, a cancel or a timeout removes it. Netty write listeners call requestSent and
 * exceptionCaught, the response path calls responseReceived, and a watchdog thread started when
 * the class loads scans the map every 100 ms and fails overdue futures. Whether a request was
 * marked sent decides whether its timeout reads as server side or client side. Responses of type 4
 * complete nothing; they only record elapsed milliseconds on a matching future.
 */
package cn.com.drabevia.afa.rpc.client;

import cn.com.drabevia.afa.rpc.common.Result;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;
import cn.com.drabevia.afa.util.future.AbstractFuture;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 响应结果异步承诺
 */
public class ResponseFuture extends AbstractFuture {

    private static final Logger logger = LoggerFactory.getLogger(ResponseFuture.class);

    /**
     * 等待响应的调用列表
     */
    private static final Map<Long, ResponseFuture> FUTURES = new ConcurrentHashMap<Long, ResponseFuture>();

    // 请求ID
    private final long ID;

    // 超时阀值，纳秒级别
    private final long TIMEOUT;

    // 开始时间，纳秒
    private final long BEGIN_TIME = System.nanoTime();

    // 请求是否已发送
    private volatile boolean requestSent;

    // 服务端响应耗时
    private AtomicLong connRspTime = new AtomicLong(0);

    static {
        // One watchdog per class load; as a daemon thread it does not keep the JVM alive.
        Thread watchdogThread = new Thread(new FutureWatchdog());
        watchdogThread.setName("Rpc-ResponseFuture-Watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
    }

    /**
     * Description: 初始化方法
     *
     * @param id       消息ID
     * @param timeout 调用超时时间，毫秒
     */
    public ResponseFuture(long id, long timeout) {
        this.ID = id;
        this.TIMEOUT = TimeUnit.MILLISECONDS.toNanos(timeout);
        // Registration happens at construction, so a future must be created before its request is
        // written or a quick reply would find no entry.
        FUTURES.put(id, this);
    }

    public Object get() throws InterruptedException, ExecutionException {
        try {
            // The watchdog may fail the future first with a timeout status; either way the caller
            // gets an ExecutionException wrapping an RpcException.
            return get(TIMEOUT, TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            // Removal makes a response that arrives later go to the late-response log.
            FUTURES.remove(ID);
            // 按照是否出现requestsent回调判定超时
            String msg;
            if (isRequestSent()) {
                msg = "Error Code: 3, Error Message: Server side timeout";
            } else {
                msg = "Error Code: 2, Error Message: Client side timeout";
            }
            throw new ExecutionException(new RpcException(msg));
        }
    }

    /**
     * Also drops this future from the pending map, so a later response is only logged as late.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        FUTURES.remove(ID);
        return super.cancel(mayInterruptIfRunning);
    }

    /**
     * Description: 接收到一个响应结果,在响应接收处理线程中调用
     *
     * @param response 响应结果
     */
    public static void responseReceived(RpcResponse response) {
        if (response == null) {
            throw new IllegalStateException("Response cannot be null");
        }
        // 针对心跳信息表达的含义不同，分别做不同处理
        if (response.getType() == 4) {
            // 心跳记录服务端响应耗时
            ResponseFuture future = FUTURES.get(response.getId());
            if (future != null) {
                // Nanoseconds become whole milliseconds: 2,500,000 ns elapsed records 2.
                future.setConnRspTime((System.nanoTime() - future.BEGIN_TIME) / 1000000);
            }
            return;
        }
        // ConcurrentHashMap.remove is atomic, so of a real response, a watchdog timeout,
        // exceptionCaught or cancel, only one gets the future.
        ResponseFuture future = FUTURES.remove(response.getId());
        if (future == null) {
            // 对应请求已超时被移除，响应迟到
            logger.warn("The timeout response finally returned at {}, response: {}",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), response);
            return;
        }

        byte status = response.getStatus();
        if (status == RpcResponse.OK) {
            Result result = (Result) response.getData();
            // Status OK with a Result whose exception is set still fails the future, with that
            // exception.
            if (result.getException() == null) {
                future.setSuccess(result.getValue());
            } else {
                future.setFailure(result.getException());
            }
        } else {
            Throwable cause = new RpcException("Error Code: " + status + ", Error Message: " + response.getData());
            // The trace is emptied, so these errors show no client-side frames.
            cause.setStackTrace(new StackTraceElement[0]);
            future.setFailure(cause);
        }
    }

    /**
     * Description: 调用过程中发生异常
     *
     * @param requestId 请求ID
     * @param cause      异常
     */
    public static void exceptionCaught(long requestId, Throwable cause) {
        ResponseFuture future = FUTURES.remove(requestId);
        if (future != null) {
            future.setFailure(cause);
        }
    }

    /**
     * Description: 请求消息已发出
     *
     * @param requestId 请求ID
     */
    public static void requestSent(long requestId) {
        // get, not remove, keeps the future waiting for its reply.
        ResponseFuture future = FUTURES.get(requestId);
        if (future != null) {
            future.requestSent = true;
        }
    }


    /**
     * Description: 判断请求消息是否已发出
     *
     * @return 请求消息是否已发出
     */
    public boolean isRequestSent() {
        return requestSent;
    }

    /**
     * 判断是否超时
     *
     * @return 是否超时
     */
    private boolean isTimeout() {
        // Subtracting nanoTime values stays correct across counter wraparound; with TIMEOUT 100
        // ms, 150 ms elapsed counts as timed out.
        if (System.nanoTime() - BEGIN_TIME > TIMEOUT) {
            return true;
        }
        return false;
    }

    public long getID() {
        return this.ID;
    }

    public long getConnRspTime() {
        return connRspTime.get();
    }

    public void setConnRspTime(long connRspTime) {
        this.connRspTime.set(connRspTime);
    }

    /**
     * 超时检测
     */
    private static class FutureWatchdog implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // ConcurrentHashMap values iterate weakly consistent, so other threads can
                    // remove entries during the scan without breaking it.
                    for (ResponseFuture future : FUTURES.values()) {
                        if (future == null || future.isDone()) {
                            continue;
                        }
                        if (future.isTimeout()) {
                            // 按请求是否已发出区分服务端超时与客户端超时
                            RpcResponse timeoutResponse = new RpcResponse(future.ID);

                            byte status;
                            String errorMsg;
                            if (future.isRequestSent()) {
                                status = RpcResponse.SERVER_TIMEOUT;
                                errorMsg = "Server side timeout";
                            } else {
                                status = RpcResponse.CLIENT_TIMEOUT;
                                errorMsg = "Client side timeout";
                            }
                            timeoutResponse.setStatus(status);
                            timeoutResponse.setData(errorMsg);
                            // Timeouts go through responseReceived, so the future is removed and
                            // failed by the same path as a real error reply.
                            responseReceived(timeoutResponse);
                        }
                    }
                    // With a 100 ms scan, a timeout can be detected up to about 100 ms late.
                    Thread.sleep(100);
                } catch (Throwable e) {
                    // Catching Throwable keeps the loop alive; even an interrupt during sleep is
                    // only logged.
                    logger.error("Exception when scan the timeout invocation of remoting", e);
                }
            }
        }
    }
}
