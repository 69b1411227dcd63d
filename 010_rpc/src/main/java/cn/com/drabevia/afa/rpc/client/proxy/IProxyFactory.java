/*
 * Turns an invoker into a proxy of its service type; RpcClients chooses the factory by name.
 */
package cn.com.drabevia.afa.rpc.client.proxy;

import cn.com.drabevia.afa.rpc.client.IInvoker;
import cn.com.drabevia.afa.rpc.common.RpcException;

public interface IProxyFactory {

    <T> T getProxy(IInvoker<T> invoker) throws RpcException;
}
