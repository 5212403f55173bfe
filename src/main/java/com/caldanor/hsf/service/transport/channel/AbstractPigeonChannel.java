/*
 * Base for channels that keeps per-channel attributes in a concurrent map and supplies the
 * connection check that subclass send implementations run first. Every attribute write goes
 * through setAttribute, so a null value removes the key instead of being stored.
 */
package com.caldanor.hsf.service.transport.channel;

import com.caldanor.hsf.service.transport.TransportException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 此类是通道的公共方法抽象
 * 
 */
public abstract class AbstractPigeonChannel implements PigeonChannel {

	/**
	 * 通道上的公共属性
	 */
	protected ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	/**
	 * 发送消息，有两个参数，目前只实现第一个参数
	 */
	public void send(Object message, long timeout) throws TransportException {
		// Subclasses call super.send before writing, so a disconnected channel fails here before
		// any bytes go out. The message and timeout are not otherwise used here.
		if (!isConnected()) {
			throw new TransportException(this, "发送消息失败：通道已关闭! (" + getLocalAddress() + " -> " + getRemoteAddress() + ")");
		}
	}

	public String toString() {
		return getLocalAddress() + " -> " + getRemoteAddress();
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Each entry is routed through setAttribute, so a null value in the input map deletes any
	 * existing key of that name.
	 */
	public void addAttributes(Map<String, Object> attributes) {
		Set<Map.Entry<String, Object>> attrs = attributes.entrySet();
		for (Map.Entry<String, Object> attr : attrs) {
			setAttribute(attr.getKey(), attr.getValue());
		}
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public void setAttribute(String key, Object value) {
		if (value == null) { // The null value unallowed in the ConcurrentMap.
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

}
