/*
 * End-to-end tests that run a real RpcServer over CalcService and Calc proxies from RpcClients on
 * a free local port. Behaviour is chosen through URL query parameters: serialization, async,
 * reply, invocationTimeout, reconnectInterval, heartbeatInterval, and the server's thread and
 * queue limits. Every server and proxy a test creates is recorded, so tearDown can release the
 * gate, close every proxy and destroy every server even after a failure. Connection and channel
 * listeners feed blocking queues, so the tests can wait, up to 5 seconds each, for events in the
 * order they happen.
 */
package cn.com.drabevia.afa.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.rpc.client.ConnectionListenerAdapter;
import cn.com.drabevia.afa.rpc.client.FutureHolder;
import cn.com.drabevia.afa.rpc.client.RpcClients;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.rpc.server.ChannelListenerAdapter;
import cn.com.drabevia.afa.rpc.server.RpcServer;
import cn.com.drabevia.afa.util.URL;
import cn.com.drabevia.afa.util.future.IFuture;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RpcClientServerTest {
    /**
     * One service is shared by every server a test starts, and serve points its server field at
     * the newest one.
     */
    private final CalcService service = new CalcService();
    private final List<RpcServer> servers = new ArrayList<RpcServer>();
    private final List<Object> proxies = new ArrayList<Object>();
    /**
     * Each test gets a new port, and a test that needs a second server takes another port before
     * serving.
     */
    private int port;

    @Before
    public void setUp() throws IOException {
        port = freePort();
    }

    @After
    public void tearDown() {
        // Opening the gate frees any hold still blocking a server thread before the servers are
        // destroyed.
        service.gate.countDown();
        for (Object proxy : proxies) {
            RpcClients.closeProxy(proxy);
        }
        for (RpcServer server : servers) {
            server.destroy();
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the operating system choose a free port, which is read and released.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /** A checked RpcException not declared by the interface reaches the caller wrapped by the JDK proxy. */
    static RpcException rpcError(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (UndeclaredThrowableException e) {
            // If the wrapped exception is not an RpcException, the cast fails and so does the
            // test.
            return (RpcException) e.getUndeclaredThrowable();
        }
        // Reached only when the call returned normally.
        throw new AssertionError("no RpcException");
    }

    private URL url(String query) {
        return URL.valueOf("rpc://127.0.0.1:" + port + "?" + query);
    }

    private RpcServer serve(String query, ChannelListenerAdapter listener) throws RpcException {
        RpcServer server = new RpcServer(service, url(query), listener);
        // The field is set before start so later replies through the server that is running.
        service.server = server;
        server.start();
        servers.add(server);
        return server;
    }

    private Calc proxy(String query, ConnectionListenerAdapter listener) throws RpcException {
        Calc calc = RpcClients.getProxy(Calc.class, url(query), listener);
        proxies.add(calc);
        return calc;
    }

    @Test
    public void syncCallsReturnValuesAndRethrowRemoteExceptionsInBothSerializations() throws Exception {
        serve("", null);
        Calc calc = proxy("", null);
        assertEquals("echo:a", calc.echo("a"));
        assertEquals(5, calc.add(2, 3));
        try {
            calc.fail("bad input");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("bad input", e.getMessage());
        }

        // The first server still listens, so the jdk server needs its own port.
        port = freePort();
        serve("serialization=jdk", null);
        Calc jdk = proxy("serialization=jdk", null);
        assertEquals("echo:b", jdk.echo("b"));
        try {
            jdk.fail("jdk bad");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("jdk bad", e.getMessage());
        }
    }

    @Test
    public void asyncCallHandsItsFutureToFutureHolder() throws Exception {
        serve("", null);
        Calc calc = proxy("async=true", null);
        assertEquals(0, calc.add(40, 2)); // a primitive return gives its zero value at once
        IFuture future = FutureHolder.getFuture();
        assertEquals((Object) 42, future.get(5, TimeUnit.SECONDS));
        // The null shows that reading the future clears it, so each async call's future can be
        // taken only once.
        assertNull(FutureHolder.getFuture());
    }

    @Test
    public void oneWayCallReturnsAtOnceAndRunsOnServer() throws Exception {
        serve("", null);
        Calc calc = proxy("reply=false", null);
        // With reply=false the call does not wait for an answer, so a String method returns null.
        assertNull(calc.echo("ignored"));
        calc.note("n1");
        // The one-way call runs on the server after the client has returned, hence the wait of up
        // to 5 seconds.
        assertEquals("n1", service.notes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void asyncServiceMethodIsAnsweredLaterThroughReply() throws Exception {
        serve("", null);
        Calc calc = proxy("", null);
        // The synchronous proxy gets the value sent through reply, not "ignored".
        assertEquals("later:y", calc.later("y"));
        // Empty notes means the delayed reply raised no exception.
        assertTrue(service.notes.isEmpty());
    }

    @Test
    public void invocationTimeoutGivesRpcException() throws Exception {
        serve("", null);
        Calc calc = proxy("invocationTimeout=300", null);
        // hold waits up to 5 s on the gate, far longer than the 300 ms invocation timeout; error
        // code 3 marks the timeout.
        String message = rpcError(() -> calc.hold()).getMessage();
        assertTrue(message, message.startsWith("Error Code: 3"));
    }

    @Test
    public void connectFailuresGiveRpcException() throws Exception {
        // No server is listening yet and no serialization is named "nope", so both proxies fail
        // with RpcException.
        for (String query : new String[] {"", "serialization=nope"}) {
            try {
                proxy(query, null);
                fail(query);
            } catch (RpcException expected) {
            }
        }
        serve("serialization=jdk", null);
        try {
            // A client whose serialization differs from the server's also fails to connect.
            proxy("serialization=hessian", null);
            fail();
        } catch (RpcException expected) {
        }
    }

    @Test
    public void fullServerAnswersStatus10() throws Exception {
        // With one worker and a one-slot queue, the first hold runs, the second waits in the
        // queue, and the third is refused.
        serve("minThreads=1&maxThreads=1&queueSize=1", null);
        Calc calc = proxy("async=true", null);
        IFuture[] futures = new IFuture[3];
        for (int i = 0; i < 3; i++) {
            calc.hold();
            futures[i] = FutureHolder.getFuture();
        }
        try {
            futures[2].get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof RpcException);
            // Code 10 is the status the server returns when it refuses work because it is full.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Error Code: 10"));
        }
        // Opening the gate lets the running hold and then the queued one finish.
        service.gate.countDown();
        assertEquals("released", futures[0].get(5, TimeUnit.SECONDS));
        assertEquals("released", futures[1].get(5, TimeUnit.SECONDS));
    }

    @Test
    public void clientReconnectsAfterServerRestartAndReportsEvents() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        ConnectionListenerAdapter listener = new ConnectionListenerAdapter() {
            // Each callback queues its event name, so the test can assert the order of events.
            public void connected(URL url) { events.add("connected"); }
            public void reconnected(URL url) { events.add("reconnected"); }
            public void passiveDisconnected(URL url) { events.add("passiveDisconnected"); }
            public void closed(URL url) { events.add("closed"); }
        };
        RpcServer first = serve("", null);
        Calc calc = proxy("reconnectInterval=100", listener);
        // The first connection reports only connected, not reconnected.
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
        first.destroy();
        assertEquals("passiveDisconnected", events.poll(5, TimeUnit.SECONDS));
        serve("", null);
        // After the restart on the same port, the reconnect reports connected and then
        // reconnected.
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
        assertEquals("reconnected", events.poll(5, TimeUnit.SECONDS));
        assertEquals("echo:again", calc.echo("again"));
        RpcClients.closeProxy(calc);
        assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void reconnectWhoseCheckInFailsClosesTheChannel() throws Exception {
        final BlockingQueue<String> closed = new LinkedBlockingQueue<String>();
        RpcServer first = serve("", null);
        proxy("reconnectInterval=100", null);
        first.destroy();
        // The new server uses jdk while the client keeps its original settings, so check-in fails
        // on the reconnected channel and the server reports it closed.
        serve("serialization=jdk", new ChannelListenerAdapter() {
            public void closed(String channelId) { closed.add(channelId); }
        });
        assertNotNull(closed.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void destroyOnAnInterruptedThreadKeepsTheInterruptAndFreesThePort() throws Exception {
        RpcServer server = serve("", null);
        // The interrupt flag is set first, and the test checks that destroy still frees the port
        // and leaves the flag set.
        Thread.currentThread().interrupt();
        server.destroy();
        assertTrue(Thread.interrupted());
        // Binding the same port succeeds only if destroy released it.
        new ServerSocket(port).close();
    }

    @Test
    public void closeProxyClosesTheServerChannelAndTellsItsListener() throws Exception {
        final BlockingQueue<String> closed = new LinkedBlockingQueue<String>();
        serve("", new ChannelListenerAdapter() {
            public void closed(String channelId) { closed.add(channelId); }
        });
        Calc calc = proxy("", null);
        String channelId = calc.channelId();
        RpcClients.closeProxy(calc);
        assertEquals(channelId, closed.poll(5, TimeUnit.SECONDS));
        try {
            // Once the channel is closed, reply to its id must throw RpcException.
            service.server.reply(channelId, 1L, "late");
            fail();
        } catch (RpcException expected) {
        }
        // A closed proxy also fails with RpcException.
        rpcError(() -> calc.echo("after close"));
    }

    @Test
    public void idleClientSendsHeartbeatsSoServerKeepsTheChannel() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        serve("", null);
        // A 100 ms heartbeat interval makes the idle timer fire many times during the wait that
        // follows.
        Calc calc = proxy("heartbeatInterval=100&reconnectInterval=0", new ConnectionListenerAdapter() {
            public void passiveDisconnected(URL url) { events.add("passiveDisconnected"); }
        });
        // No passive disconnect within 800 ms, about eight heartbeat intervals, shows that the
        // idle channel was kept open.
        assertNull(events.poll(800, TimeUnit.MILLISECONDS));
        assertEquals("echo:alive", calc.echo("alive"));
    }
}
