/*
 * Serializable outcome of a call holding either a return value or a throwable. The constructor
 * used decides which one, and recreate turns it back into a normal return or a throw.
 */
package com.caldanor.hsf.service.rpc;

import java.io.Serializable;

/**
 * 调用结果：返回值或异常
 */
public class RpcResult implements Result, Serializable {

	private static final long serialVersionUID = 1L;

	private Object result;

	private Throwable exception;

	public RpcResult() {
	}

	public RpcResult(Object result) {
		this.result = result;
	}

	public RpcResult(Throwable exception) {
		this.exception = exception;
	}

	public boolean hasException() {
		return exception != null;
	}

	public Object getResult() {
		return result;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * Rethrows the stored throwable itself rather than wrapping it. With neither field set, it
	 * returns null.
	 */
	public Object recreate() throws Throwable {
		if (exception != null) {
			throw exception;
		}
		return result;
	}

	@Override
	public String toString() {
		return "RpcResult [result=" + result + ", exception=" + exception + "]";
	}
}
