/*
 * Serializable carrier of one call's data, usually built from a reflected Method and its
 * arguments. The setters turn null arrays and maps into empty ones, so parameter types, arguments
 * and attachments are never null. The callback is transient, so it is null after deserialization.
 * The timeout exists only on this class and not on the Invocation interface.
 */
package com.caldanor.hsf.service.rpc;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.caldanor.hsf.service.common.URL;

/**
 * Invocation的实现，可序列化（回调不参与序列化）
 */
public class RpcInvocation implements Invocation, Serializable {

	private static final long serialVersionUID = 1L;

	private String methodName;

	/**
	 * Empty rather than null by default, matching what the setters store when given null.
	 */
	private Class<?>[] parameterTypes = new Class<?>[0];

	private Object[] arguments = new Object[0];

	private Map<String, String> attachments = new HashMap<String, String>();

	private URL url;

	private boolean async;

	private boolean storeFailure;

	/**
	 * Stays 0 unless setTimeout is called.
	 */
	private long timeout;

	// Callback不可序列化
	private transient Callback callback;

	public RpcInvocation() {
	}

	/**
	 * Copies the method's name and declared parameter types. A null arguments array, as for a
	 * no-argument method, is stored as an empty array.
	 */
	public RpcInvocation(Method method, Object[] arguments) {
		setMethodName(method.getName());
		setParameterTypes(method.getParameterTypes());
		setArguments(arguments);
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(Class<?>[] parameterTypes) {
		this.parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes;
	}

	public Object[] getArguments() {
		return arguments;
	}

	// 无参方法的参数为null时保存为空数组
	public void setArguments(Object[] arguments) {
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	public Map<String, String> getAttachments() {
		return attachments;
	}

	public void setAttachments(Map<String, String> attachments) {
		// Keeps the caller's map itself, so later changes to that map show in this invocation.
		this.attachments = attachments == null ? new HashMap<String, String>() : attachments;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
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

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		// Prints the arrays element by element. The url, flags, timeout and callback are left out
		// of the text.
		return "RpcInvocation [methodName=" + methodName + ", parameterTypes=" + Arrays.toString(parameterTypes)
				+ ", arguments=" + Arrays.toString(arguments) + ", attachments=" + attachments + "]";
	}
}
