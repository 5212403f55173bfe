/*
 * Protocol message made of a string header map and a body of any type. One header names the
 * serializer used for the body.
 */
package com.caldanor.hsf.service.transport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * pigeon协议的消息：字符串消息头加任意消息体。
 * 编码时消息头写成 key=value&key=value，消息体用消息头 SERIALIZER 指定的序列化方式写出。
 * 
 * @see com.caldanor.hsf.service.transport.netty.MessageEncoder
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 2390716307445364791L;

	// 消息头，永不为null
	private Map<String, String> headers = new HashMap<String, String>();

	// 消息体
	private Object body;

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * 传入null时置为空的消息头
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers == null ? new HashMap<String, String>() : headers;
	}

	public String getHeader(String key) {
		return headers.get(key);
	}

	/**
	 * Writes into the current map, which may be a map the caller passed to setHeaders.
	 */
	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	/**
	 * 消息体的序列化方式名称，即消息头 SERIALIZER
	 */
	public String getSerializer() {
		// Returns null when no serializer header is set.
		return headers.get("SERIALIZER");
	}

	@Override
	public String toString() {
		// Prints the whole body through its own toString.
		return "Headers:" + headers + "\tBody:" + body;
	}
}
