/*
 * An unchecked exception that keeps the Message which failed to encode alongside the cause,
 * readable through getMsg.
 */
package com.caldanor.hsf.service.transport;

/**
 * pigeon协议编码失败所抛的异常
 * 
 * @see Message
 */
public class MessageEncodeException extends RuntimeException {

	private static final long serialVersionUID = -127917146876174831L;

	private Message message;

	public MessageEncodeException(Message msg, Throwable t) {
		super(t);
		message = msg;
	}

	public Message getMsg() {
		return message;
	}

	public void setMsg(Message message) {
		this.message = message;
	}

}
