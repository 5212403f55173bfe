package com.caldanor.hsf.service.rpc.protocol;

import com.caldanor.hsf.service.rpc.Invoker;

/**
 * Exporter。
 *
 */
public interface Exporter {

    /**
     * 获取服务的Invoker
     *
     * @return Invoker
     */
    Invoker getInvoker();
    
    /**
     * 撤消服务输出
     */
    void unexport();

    /**
     * 获取serviceKey
     */
	String getServiceKey();

}
