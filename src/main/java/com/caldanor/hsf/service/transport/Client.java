package com.caldanor.hsf.service.transport;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

/**
 * send(message) returns without waiting for a reply, while send(message, timeout) waits up to
 * timeout for one.
 */
public interface Client {

	/**
	 * 发送消息完成后不等待对方响应
	 * 
	 * @param message
	 * @throws TransportException
	 */
	public void send(Message message) throws TransportException;

	/**
	 * 发送消息完成后等待对方响应
	 * 
	 * @param message
	 * @param timeout
	 * @throws TransportException
	 */
	public void send(Message message, long timeout) throws TransportException;

	/**
	 * 获取Client的PigeonChannel
	 */
	public PigeonChannel getChannel();

	/**
	 * 如果连接可用，返回true，否则返回false
	 */
	boolean isConnected();

	/**
	 * 关闭client
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception;

	/**
	 * 和指定的地址建立连接
	 * 
	 * @throws Exception
	 */
	public void connect() throws Exception;

	/**
	 * 获取连接信息
	 */
	public URL getUrl();
}
