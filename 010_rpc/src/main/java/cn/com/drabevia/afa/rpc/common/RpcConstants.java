/*
 * Pairs each URL parameter key with the default used when the parameter is absent. RpcClients
 * reads "proxy" and CodecFactory reads "codec", each through url.getParameter(key, default). The
 * default names, such as "jdk", "default" and "hessian", must match names that ExtensionLoader can
 * resolve. Timing defaults are written as products with 1000, so DEFAULT_INVOCATION_TIMEOUT is
 * 20000.
 */
package cn.com.drabevia.afa.rpc.common;

public interface RpcConstants {
    String KEY_ASYNC = "async";

    String KEY_REPLY = "reply";

    String KEY_AWAIT_SENT = "awaitSent";

    String KEY_INVOCATION_TIMEOUT = "invocationTimeout";

    int DEFAULT_INVOCATION_TIMEOUT = 20 * 1000;

    String KEY_CODEC = "codec";

    String DEFAULT_CODEC = "default";

    String KEY_SERIALIZATION = "serialization";

    String DEFAULT_SERIALIZATION = "hessian";

    String KEY_LAZY_CONNECTING = "lazyConnecting";

    boolean DEFAULT_LAZY_CONNECTING = false;

    String KEY_CONNECTIONS = "connections";

    int DEFAULT_CONNECTIONS = 1;

    String KEY_PROXY = "proxy";

    String DEFAULT_PROXY = "jdk";

    String KEY_IO_EVENT_THREADS = "ioEventThreads";

    int DEFAULT_IO_EVENT_THREADS = 0;

    String KEY_MIN_THREADS = "minThreads";

    int DEFAULT_MIN_THREADS = Runtime.getRuntime().availableProcessors() + 1;

    String KEY_MAX_THREADS = "maxThreads";

    int DEFAULT_MAX_THREADS = DEFAULT_MIN_THREADS * 5;

    String KEY_THREAD_KEEPALIVE_TIME = "threadKeepAliveTime";

    int DEFAULT_THREAD_KEEPALIVE_TIME = 60 * 1000;

    String KEY_QUEUE_SIZE = "queueSize";

    int DEFAULT_QUEUE_SIZE = 100;

    String KEY_HEARTBEAT_INTERVAL = "heartbeatInterval";

    int DEFAULT_HEARTBEAT_INTERVAL = 10 * 1000;

    String KEY_RECONNECT_INTERVAL = "reconnectInterval";

    int DEFAULT_RECONNECT_INTERVAL = 2 * 1000;

    String KEY_CHECKIN_TIMEOUT = "checkInTimeout";

    int DEFAULT_CHECKIN_TIMEOUT = 5 * 1000;
}
