/*
 * Plain holder of one method's call settings. Its key is only the method name, so overloads of one
 * name share a single entry.
 */
package com.caldanor.hsf.service.rpc.bootstrap;

import com.caldanor.hsf.service.rpc.Callback;

/**
 * 引用端单个方法的配置：异步、失败存储、回调、超时（毫秒）和参数类型。
 */
public class MethodConfig {

	private String name;

	private boolean async = false;

	private boolean storeFailure = false;

	private Callback callback;

	/**
	 * 毫秒数的文本
	 */
	private String timeout;

	private Class[] parameterTypes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public boolean isStoreFailure() {
		return storeFailure;
	}

	public void setStoreFailure(boolean storeFailure) {
		this.storeFailure = storeFailure;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public String getTimeout() {
		return timeout;
	}

	/**
	 * Stored as text. Nothing here parses or checks it, so whatever string is given is passed on
	 * unchanged.
	 */
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public Class[] getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(Class[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	/**
	 * 方法配置的key就是方法名，重载的方法共用一个key
	 */
	public String getMethodKey() {
		// Parameter types play no part in the key, so configs for two overloads of one name
		// produce the same key.
		return name;
	}
}
