/*
 * Contract for the data of one remote call as it travels from caller to invoker: method name,
 * parameter types, arguments, attachments and target address. The async, failure-storing and
 * callback settings can still be changed after the invocation is created.
 */
package com.caldanor.hsf.service.rpc;

import java.util.Map;

import com.caldanor.hsf.service.common.URL;

/**
 * 一次服务调用的全部信息：方法名、参数类型、参数、附加信息等
 */
public interface Invocation {

	String getMethodName();

	Class<?>[] getParameterTypes();

	Object[] getArguments();

	/**
	 * 随调用传递的附加信息
	 */
	Map<String, String> getAttachments();

	/**
	 * 调用的服务地址
	 */
	URL getUrl();

	boolean isAsync();

	void setAsync(boolean async);

	/**
	 * 异步调用失败时是否保存到数据库，以便人工重做
	 */
	boolean isStoreFailure();

	void setStoreFailure(boolean storeFailure);

	Callback getCallback();

	void setCallback(Callback callback);
}
