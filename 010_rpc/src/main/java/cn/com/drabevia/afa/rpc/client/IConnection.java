package cn.com.drabevia.afa.rpc.client;

import cn.com.drabevia.afa.rpc.common.IResetable;
import cn.com.drabevia.afa.rpc.common.RpcException;

/**
 * Description: 连接远程的通道接口
 */
interface IConnection extends IResetable{

    /**
     * Description: 关闭连接
     */
    void close();

    /**
     * Description: 连接是否关闭
     *
     * @return 是否关闭
     */
    boolean isClosed();

    /**
     * Description: 发送请求消息
     *
     * @param data 发送数据
     * @param timeoutInMillis 调用超时时间
     * @return 响应future
     */
    ResponseFuture request(Object data, long timeoutInMillis) throws RpcException;

    /**
     * Description: 发送消息
     *
     * @param data 发送数据
     * @param awaitSent 是否等待消息发出
     */
    void send(Object data, boolean awaitSent) throws RpcException;
}
