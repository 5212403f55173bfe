package com.caldanor.hsf.service.rpc.bootstrap;

import com.caldanor.hsf.service.rpc.RpcException;

/**
 * Every constructor passes the fixed code AUTHORIZATION_EXCEPTION to RpcException, so all instances
 * carry the same code.
 */
public class AuthorizationException extends RpcException {

	private static final long serialVersionUID = 7815426752583648734L;

	public AuthorizationException() {
		super(AUTHORIZATION_EXCEPTION);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(AUTHORIZATION_EXCEPTION, message, cause);
	}

	public AuthorizationException(String message) {
		super(AUTHORIZATION_EXCEPTION, message);
	}

	public AuthorizationException(Throwable cause) {
		super(AUTHORIZATION_EXCEPTION, cause);
	}

}
