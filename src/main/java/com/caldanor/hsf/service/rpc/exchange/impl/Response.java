/*
 * Response message whose headers carry the ID as a decimal string, TYPE set to RESPONSE and the
 * default serializer. CancelResponse keeps the id but throws ExchangeException from getBody, so
 * reading a cancelled result fails instead of returning a body.
 */
package com.caldanor.hsf.service.rpc.exchange.impl;

import com.caldanor.hsf.service.rpc.exchange.ExchangeException;
import com.caldanor.hsf.service.transport.Constants;
import com.caldanor.hsf.service.transport.Message;

/**
 * 响应消息
 */
public class Response extends Message {
	// ID KEY
	public static final String ID_KEY = "ID";
	// TYPE KEY
	public static final String TYPE_KEY = "TYPE";
	// 响应消息 类型
	public static final String TYPE_RESPONSE = "RESPONSE";
	
	/** ok. */
	public static final byte OK = 20;
    /** error. */
    public static final byte ERROR = 30;

	/**
	 * 已取消请求的响应，读取消息体时抛出异常
	 */
	public static class CancelResponse extends Response {

		public CancelResponse(long id) {
			super(id);
		}

		@Override
		public Object getBody() {
			throw new ExchangeException("服务请求被取消");
		}
	}
	
	/**
	 * 构建方法
	 * 
	 * @param id
	 */
	public Response(long id) {
		setId(id);
		getHeaders().put(TYPE_KEY, TYPE_RESPONSE);
		getHeaders().put("SERIALIZER", Constants.DEFAULT_SERIALIZATION);
	}

	/**
	 * 从消息构建响应
	 * 
	 * @param msg
	 */
	Response(Message msg) {
		// Takes over the received message's headers, so TYPE and ID come from the wire rather than
		// being set here.
		setHeaders(msg.getHeaders());
		setBody(msg.getBody());
	}

	/**
	 * 获取ID
	 * 
	 * @return
	 */
	public long getId() {
        String id = getHeaders().get(ID_KEY);
		// Long.parseLong rejects a missing or non-numeric ID header with NumberFormatException.
		return Long.parseLong(id);
	}

	/**
	 * 设置ID
	 * 
	 * @param id
	 */
	public void setId(long id) {
        getHeaders().put(ID_KEY, String.valueOf(id));
	}
	
	@Override
	public String toString(){
		// Calls getBody, so toString on a CancelResponse throws ExchangeException.
		return "Headers:" + getHeaders().toString() + "\tBody:" + getBody();
	}
	
}
