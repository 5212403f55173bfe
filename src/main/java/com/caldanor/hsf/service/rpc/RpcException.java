/*
 * Unchecked failure of a remote call that carries an integer category code, which isBiz uses to
 * tell business failures from the other categories.
 */
package com.caldanor.hsf.service.rpc;

/**
 * 远程调用异常。code：1网络异常，2超时，3业务异常，4权限异常
 */
public class RpcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static final int UNKNOWN_EXCEPTION = 0;

	public static final int NETWORK_EXCEPTION = 1;

	public static final int TIMEOUT_EXCEPTION = 2;

	public static final int BIZ_EXCEPTION = 3;

	public static final int AUTHORIZATION_EXCEPTION = 4;

	/**
	 * Constructors that take no code leave this at 0, which is UNKNOWN_EXCEPTION.
	 */
	private int code;

	public RpcException() {
	}

	public RpcException(String message) {
		super(message);
	}

	public RpcException(String message, Throwable cause) {
		super(message, cause);
	}

	public RpcException(Throwable cause) {
		super(cause);
	}

	public RpcException(int code) {
		this.code = code;
	}

	public RpcException(int code, String message) {
		super(message);
		this.code = code;
	}

	public RpcException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public RpcException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean isBiz() {
		// Only code 3 counts here, so an exception built without a code is never a business one.
		return code == BIZ_EXCEPTION;
	}
}
