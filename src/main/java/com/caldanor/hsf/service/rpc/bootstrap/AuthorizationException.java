package com.caldanor.hsf.service.rpc.bootstrap;

import com.caldanor.hsf.service.rpc.RpcException;

/**
 * Every constructor passes the fixed code 4 to RpcException, so all instances carry the same code.
 */
public class AuthorizationException extends RpcException {

	private static final long serialVersionUID = 7815426752583648734L;

	public AuthorizationException() {
		super(4);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(4, message, cause);
	}

	public AuthorizationException(String message) {
		super(4, message);
	}

	public AuthorizationException(Throwable cause) {
		super(4, cause);
	}

}
