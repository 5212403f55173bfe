/*
 * Keeps one mutable context per thread, created on first use, holding a free-form map and the
 * remote address.
 */
package com.caldanor.hsf.service.rpc;

import java.util.HashMap;
import java.util.Map;

import com.caldanor.hsf.service.common.URL;

/**
 * 每个线程一个的调用上下文：请求头等信息及对方地址
 */
public class RpcContext {

	/**
	 * The instance lives as long as its thread, and this class never resets the map or the
	 * address.
	 */
	private static final ThreadLocal<RpcContext> LOCAL = new ThreadLocal<RpcContext>() {
		@Override
		protected RpcContext initialValue() {
			return new RpcContext();
		}
	};

	public static RpcContext getContext() {
		return LOCAL.get();
	}

	private final Map<String, Object> map = new HashMap<String, Object>();

	private URL url;

	/**
	 * The private constructor means instances come only from getContext, one per thread.
	 */
	private RpcContext() {
	}

	public Map<String, Object> getMap() {
		return map;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}
}
