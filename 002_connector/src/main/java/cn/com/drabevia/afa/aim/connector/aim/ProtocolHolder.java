/*
 * Per-thread holder that pairs a DefaultConnector with the AimMessage currently being handled, so
 * code on the same thread can reach both without passing them along.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import cn.com.drabevia.afa.aim.connector.aim.device.DefaultConnector;

public class ProtocolHolder {
    /**
     * initialValue makes getHolder return an empty holder the first time each thread asks, never
     * null.
     */
    private static ThreadLocal<ProtocolHolder> sessionHolder = new ThreadLocal<ProtocolHolder>() {
        @Override
        protected ProtocolHolder initialValue() {
            return new ProtocolHolder();
        }
    };

    public static ProtocolHolder getHolder() {
        return sessionHolder.get();
    }

    /**
     * Drops this thread's holder; the next getHolder on that thread starts with a new empty one.
     */
    public static void clear() {
        sessionHolder.remove();
    }

    private DefaultConnector connector;

    private AimMessage msg;

    public void setConnector(DefaultConnector connector) {
        this.connector = connector;
    }

    public DefaultConnector getConnector() {
        return this.connector;
    }

    public void setAimMessage(AimMessage msg) {
        this.msg = msg;
    }

    public AimMessage getAimMessage() {
        return this.msg;
    }
}
