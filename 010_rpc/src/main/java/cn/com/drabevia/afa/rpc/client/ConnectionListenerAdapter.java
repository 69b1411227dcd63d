/*
 * Gives every connection event an empty body, so a listener can extend this class and override
 * only the events it needs.
 */
package cn.com.drabevia.afa.rpc.client;

import cn.com.drabevia.afa.util.URL;

/**
 * Description: 连接监听器适配器，各事件均为空实现
 */
public class ConnectionListenerAdapter implements IConnectionListener {

    @Override
    public void connected(URL url) {

    }

    @Override
    public void reconnected(URL url) {

    }

    @Override
    public void passiveDisconnected(URL url) {

    }

    @Override
    public void closed(URL url) {

    }
}
