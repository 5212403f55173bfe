package com.caldanor.hsf.service.transport;

/**
 * pigeon协议解码失败所抛的异常
 * 
 * @see Message
 */
public class MessageDecodeException extends RuntimeException {

	private static final long serialVersionUID = 5402331805930376617L;

	private Message message;

	/**
	 * Keeps the message whose body failed to decode (its headers are already set) together with
	 * the cause t.
	 */
	public MessageDecodeException(Message msg, Throwable t) {
		super(t);
		message = msg;
	}

	public Message getMsg() {
		return message;
	}

}
