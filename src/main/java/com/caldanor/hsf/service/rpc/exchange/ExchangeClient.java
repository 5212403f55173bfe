package com.caldanor.hsf.service.rpc.exchange;

import com.caldanor.hsf.service.rpc.exchange.impl.Request;
import com.caldanor.hsf.service.transport.TransportException;

import java.net.InetSocketAddress;

/**
 * Request/response client over one transport connection; request returns a future rather than
 * blocking for the reply.
 */
public interface ExchangeClient {
	
	/**
	 * 发送请求
	 * @param request
	 * @return
	 * @throws TransportException
	 */
	public ResponseFuture request(Request request) throws TransportException;

	/**
	 * 发送请求
	 * @param request
	 * @param timeout
	 * @return
	 * @throws TransportException
	 */
	public ResponseFuture request(Request request, long timeout) throws TransportException;
	
	/**
	 * if close is graceful means will wait until all pending request finished.
	 */
	public void close(long timeout);

	/**
	 * 关闭客户端
	 */
	public void close();
	
	/**
	 * 是否建立了连接
	 * @return
	 */
	public boolean isConnected();
	/**
	 * 远程地址
	 */
	public InetSocketAddress getRemoteAddress();
	/**
	 * 本地地址
	 */
	public InetSocketAddress getLocalAddress();

	/**
	 * Opens a new underlying connection in place of the current one; the implementation shown logs
	 * failures instead of throwing.
	 */
	public void reConnection();
}
