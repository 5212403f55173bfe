package com.caldanor.hsf.service.transport.channel;

import com.caldanor.hsf.service.transport.TransportException;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * pigeon通道的抽象接口
 * 
 */
public interface PigeonChannel {

	public InetSocketAddress getRemoteAddress();

	public InetSocketAddress getLocalAddress();

	public void send(Object message) throws TransportException;
  
	/**
	 * @param message 消息
	 * @param timeout 超时时间
	 * @exception TransportException 通行异常
	 */
	public void send(Object message, long timeout) throws TransportException;

	public boolean isConnected();

	public void close();

	/**
	 * 判定是否有通道上的某一属性
	 * @param key 属性名称
	 * @return 是否有此属性
	 */
	public boolean hasAttribute(String key);

	/**
	 * 获得通道上的某一属性
	 * @param key 属性名称
	 * @return 属性值
	 */
	public Object getAttribute(String key);

	/**
	 * 设置通道上的某一属性
	 * @param key 属性名称
	 * @param value 属性值
	 */
	public void setAttribute(String key, Object value);

	/**
	 * 删除通道上的某一属性
	 * @param key 属性名称
	 */
	public void removeAttribute(String key);

	/**
	 * 获取所有通道上的属性
	 * @return 所有属性
	 */
	public Map<String, Object> getAttributes();

	/**
	 * 加载属性
	 * @param attributes 属性集合
	 */
	public void addAttributes(Map<String, Object> attributes);
}
