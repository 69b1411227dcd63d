package cn.com.drabevia.afa.rpc.client;

import cn.com.drabevia.afa.util.URL;

/**
 * Description: 连接事件监听
 */
public interface IConnectionListener {

    /**
     * Description: 连接首次成功连接
     *
     * @param url 连接地址
     */
    void connected(URL url);

    /**
     * Description: 连接关闭后重新连接成功
     *
     * @param url 连接地址
     */
    void reconnected(URL url);

    /**
     * Description: 连接被动断开，连接对象未被执行关闭，但监测到通道关闭
     *
     * @param url 连接地址
     */
    void passiveDisconnected(URL url);

    /**
     * Description: 连接已关闭
     *
     * @param url 连接地址
     */
    void closed(URL url);
}
