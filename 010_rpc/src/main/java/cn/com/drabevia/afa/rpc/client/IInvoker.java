package cn.com.drabevia.afa.rpc.client;

import cn.com.drabevia.afa.rpc.common.Invocation;

/**
 * Description: 远程服务执行器
 */
public interface IInvoker<T> {

    /**
     * Description: 获取远程服务接口类型
     *
     * @return 远程服务接口类型
     */
    Class<T> getInterface();

    /**
     * Description: 远程方法调用
     *
     * @param invocation 方法调用元数据
     * @return 调用结果
     * @throws Throwable 抛出异常
     */
    Object invoke(Invocation invocation) throws Throwable;

    /**
     * Description: 摧毁执行器
     */
    void destroy();
}
