package com.caldanor.hsf.service.rpc.exchange.impl;

import com.caldanor.hsf.service.transport.Constants;
import com.caldanor.hsf.service.transport.Message;

import java.util.concurrent.atomic.AtomicLong;

public class Request extends Message {

	/** 请求 类型 **/
	public static final String TYPE_REQUEST = "REQUEST";
	/** 消息ID KEY **/
	public static final String ID_KEY = "ID";
	/** 消息类型 KEY **/
	public static final String TYPE_KEY = "TYPE";
	/** 生成ID 用此原子变量 **/
	private static final AtomicLong INVOKE_ID = new AtomicLong(0);
	
	private boolean longRequest = false;
	
	public boolean isLongRequest() {
		return longRequest;
	}

	public void setLongRequest(boolean longRequest) {
		this.longRequest = longRequest;
	}
	
	/**
	 * A new request gets a fresh id and a hessian serializer header.
	 */
	public Request() {
        getHeaders().put(ID_KEY, String.valueOf(newId()));
        getHeaders().put(TYPE_KEY, TYPE_REQUEST);
        getHeaders().put("SERIALIZER", Constants.DEFAULT_SERIALIZATION);
    }

	/**
	 * 从消息构建请求
	 * 
	 * @param msg
	 */
	Request(Message msg) {
        // A counter value is consumed here even though the headers of msg are applied afterwards.
        getHeaders().put(ID_KEY, String.valueOf(newId()));
		setHeaders(msg.getHeaders());
		setBody(msg.getBody());
	}

	/**
	 * 返回ID
	 * 
	 * @return
	 */
	public long getId() {
        // Throws NumberFormatException when the ID header is missing or not numeric.
        return Long.valueOf(getHeaders().get(ID_KEY));
	}
	
	/**
	 * 生成新ID
	 * 
	 * @return
	 */
	private static long newId() {
		// getAndIncrement() When it grows to MAX_VALUE, it will grow to
		// MIN_VALUE, and the negative can be used as ID
		return INVOKE_ID.getAndIncrement();
	}
}
