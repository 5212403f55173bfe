/*
 * Contract for a wire protocol. The server wraps an implementation with getObjectInvoker and
 * publishes it with export, which returns an Exporter. The client gets a remote Invoker from
 * refer.
 */
package com.caldanor.hsf.service.rpc.protocol;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

public interface Protocol {
    /**
     * 获取协议名
     */
	String getName();
	
	/**
     * 获取缺省端口
     */
    int getDefaultPort();

    /**
     * 该方法主要是服务端使用的方法，根据接口的实现类构建Invoker对象。
     */
    Invoker getObjectInvoker(Object instance, URL url) throws RpcException;
    
    /**
     * 暴露远程服务
     */
    Exporter export(Invoker invoker) throws RpcException;
    
    /**
     * 引用远程服务
     */
    Invoker refer(URL url) throws RpcException;
   
}
