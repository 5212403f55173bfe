package com.caldanor.hsf.service.rpc;

/**
 * 服务调用的回调接口，用以监听服务调用的成功与失败事件
 */
public interface Callback {
    /**
     * 当服务调用正常执行时，此方法被调用
     *
     * @param response 服务方法执行结果
     */
    void onMessage(Object response);

    /**
     * 当服务方法执行时抛出异常，此方法被调用
     *
     * @param throwable 抛出异常
     */
	void onException(Throwable throwable);
}
