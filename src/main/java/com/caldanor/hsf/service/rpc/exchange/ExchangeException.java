/*
 * Unchecked exception holding only a message text; callers need not declare or catch it.
 */
package com.caldanor.hsf.service.rpc.exchange;

/**
 * 消息交换出错时抛出的异常，如读取已取消请求的响应
 */
public class ExchangeException extends RuntimeException {

	private static final long serialVersionUID = 7146937312457936524L;

	public ExchangeException(String message) {
		super(message);
	}
}
