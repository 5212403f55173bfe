package com.caldanor.hsf.service.transport;

import com.caldanor.hsf.service.transport.channel.PigeonChannel;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;

import java.util.Collection;

/**
 * 服务端
 */
public interface Server {
	/**
	 * 广播消息，把消息广播给所有连接该Server的Client
	 * 
	 * @param message
	 * @throws TransportException
	 */
	public void broadcast(Message message) throws TransportException;

	/**
	 * 关闭服务端
	 * 
	 * @throws Exception
	 */
	public void stop() throws Exception;

	/**
	 * 是否活跃
	 */
	public boolean isActive();

	/**
	 * 启动服务
	 * 
	 * @throws Exception
	 */
	public void start() throws Exception;

	/**
	 * 获取所有已连接的客户端通道
	 */
	public Collection<PigeonChannel> getChannels();

	/**
	 * 获取服务端的通道处理器
	 */
	public PigeonChannelHandler getHandler();
}
