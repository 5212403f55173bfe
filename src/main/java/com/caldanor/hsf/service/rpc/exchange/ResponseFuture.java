package com.caldanor.hsf.service.rpc.exchange;

import com.caldanor.hsf.service.rpc.exchange.impl.Response;
import com.caldanor.hsf.service.transport.TransportException;

/**
 * Handle for a pending response; get blocks, while addCallback is notified when the response
 * arrives.
 */
public interface ResponseFuture {
	/**
	 * 等待消息返回
	 * @return
	 * @throws TransportException
	 */
	Response get() throws TransportException;
	/**
	 * 等待消息返回，设置超时时间
	 * @param timeout
	 * @return
	 * @throws TransportException
	 */
	Response get(long timeout) throws TransportException;
	/**
	 * 当有消息来的时候通知
	 * @param callback
	 */
	void addCallback(ResponseCallback callback);
	/**
	 * 获取是否已经调用完成
	 * @return
	 */
	boolean isDone();
}
