package cn.com.drabevia.afa.rpc;

/** Remote interface used by the tests. */
public interface Calc {
    String echo(String s);

    int add(int a, int b);

    void fail(String message);

    void note(String s);

    String hold() throws InterruptedException;

    String later(String s);

    String channelId();
}
