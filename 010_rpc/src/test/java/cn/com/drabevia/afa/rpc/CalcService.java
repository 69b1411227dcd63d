/*
 * Service behind the Calc proxy in the tests. Plain methods return or throw directly, note adds to
 * notes, hold blocks on gate for up to 5 seconds, and channelId returns the calling channel from
 * the request context. later answers through RpcServer.reply from another thread. Tests inspect
 * and drive it through its public fields.
 */
package cn.com.drabevia.afa.rpc;

import cn.com.drabevia.afa.rpc.server.RequestContext;
import cn.com.drabevia.afa.rpc.server.RpcServer;
import cn.com.drabevia.afa.rpc.server.annotation.Async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Service object served by the tests. */
public class CalcService implements Calc {
    public final BlockingQueue<String> notes = new LinkedBlockingQueue<String>();
    public final CountDownLatch gate = new CountDownLatch(1);
    public volatile RpcServer server;

    public String echo(String s) {
        return "echo:" + s;
    }

    public int add(int a, int b) {
        return a + b;
    }

    public void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public void note(String s) {
        notes.add(s);
    }

    public String hold() throws InterruptedException {
        gate.await(5, TimeUnit.SECONDS);
        return "released";
    }

    @Async
    public String later(final String s) {
        // The ids are copied on the invoking thread, because the new thread gets its own fresh
        // RequestContext.
        final String channelId = RequestContext.getContext().getChannelId();
        final long requestId = RequestContext.getContext().getRequestId();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The 100 ms delay makes the reply arrive after later has already returned.
                    Thread.sleep(100);
                    server.reply(channelId, requestId, "later:" + s);
                } catch (Exception e) {
                    // A failed reply is recorded in notes, which the async test expects to find
                    // empty.
                    notes.add(e.toString());
                }
            }
        }).start();
        // This value is discarded; the caller receives "later:" plus s from reply.
        return "ignored";
    }

    public String channelId() {
        return RequestContext.getContext().getChannelId();
    }
}
