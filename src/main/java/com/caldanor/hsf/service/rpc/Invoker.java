package com.caldanor.hsf.service.rpc;

import com.caldanor.hsf.service.common.URL;

/**
 * Invoker是远程通信框架中的一个核心概念，用于获取服务Provider的信息并进行调用
 */
public interface Invoker {
    /**
     * get service provider url which the invoker related to.
     *
     * @return url
     */
    URL getUrl();

    /**
     * 远程接口是否可用
     *
     * @return true可用 false不可用
     */
    boolean isAvailable();

    /**
     * 远程调用
     *
     * @param request Invocation封装了服务调用的所有信息，包括服务名称、服务方法、方法参数等
     * @return the result of this invocation
     * @throws RpcException 调用异常
     */
    Result invoke(Invocation request) throws RpcException;

    /**
     * 销毁invoker
     */
    void destroy();
}
