/*
 * Runs two client checks. The first starts an RpcServer for a CalcService on a free local port and
 * sends the service's note method through a LazyConnection, then checks that isClosed follows the
 * connection's state. The second registers a ResponseFuture under id -101 and feeds it responses
 * through the static responseReceived, which finds the future by that id.
 */
package cn.com.drabevia.afa.rpc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.drabevia.afa.rpc.CalcService;
import cn.com.drabevia.afa.rpc.common.Invocation;
import cn.com.drabevia.afa.rpc.common.message.RpcResponse;
import cn.com.drabevia.afa.rpc.server.RpcServer;
import cn.com.drabevia.afa.util.URL;

import io.netty.channel.nio.NioEventLoopGroup;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LazyConnectionAndResponseFutureTest {

    @Test
    public void lazyConnectionReportsTheStateOfItsRealConnection() throws Exception {
        // Binding port 0 lets the OS pick a free port, and the probe socket is closed at once so
        // the RpcServer can bind that same port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        CalcService service = new CalcService();
        URL url = new URL("rpc", "127.0.0.1", port);
        RpcServer server = new RpcServer(service, url);
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        server.start();
        try {
            LazyConnection connection = new LazyConnection(url, null, group);
            connection.send(new Invocation("note", new Class<?>[] {String.class}, new Object[] {"lazy"}), true);
            // The invocation reaches the service on another thread, so the test waits up to five
            // seconds on the service's notes queue instead of checking at once.
            assertEquals("lazy", service.notes.poll(5, TimeUnit.SECONDS));
            assertFalse(connection.isClosed());
            connection.close();
            assertTrue(connection.isClosed());
        } finally {
            // The finally block releases the event loop group and the server even when an
            // assertion fails.
            group.shutdownGracefully();
            server.destroy();
        }
    }

    @Test
    public void interimResponseRecordsElapsedMillisAndCancelDropsThePendingFuture() {
        ResponseFuture future = new ResponseFuture(-101L, 10000);
        RpcResponse interim = new RpcResponse(-101L);
        // The test name treats type 4 as an interim response. responseReceived looks up the future
        // by the response id, which matches the -101 the future was created with.
        interim.setType((byte) 4);
        ResponseFuture.responseReceived(interim);
        // The message argument prints the recorded value on failure. The elapsed time must be at
        // least 0 and below the 10000 given to the future.
        assertTrue(String.valueOf(future.getConnRspTime()), future.getConnRspTime() >= 0 && future.getConnRspTime() < 10000);

        assertTrue(future.cancel(true));
        // The -1 marker would be overwritten if the second interim response still reached this
        // future, so keeping -1 shows that cancel removed it from the lookup.
        future.setConnRspTime(-1);
        ResponseFuture.responseReceived(interim);
        assertEquals(-1, future.getConnRspTime());
    }
}
