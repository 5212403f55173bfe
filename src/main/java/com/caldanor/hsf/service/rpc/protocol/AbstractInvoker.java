/*
 * Base invoker that refuses calls once destroyed. Anything a subclass's doInvoke throws reaches
 * the caller as RpcException, and an RpcException passes through unchanged.
 */
package com.caldanor.hsf.service.rpc.protocol;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * Invoker的基类：销毁后不可再调用，非RpcException的异常包装为RpcException
 */
public abstract class AbstractInvoker implements Invoker {

	protected Log logger = LogFactory.getLog(getClass());

	private final URL url;

	/**
	 * volatile so that destroy on one thread is seen by calls on other threads.
	 */
	private volatile boolean destroyed = false;

	public AbstractInvoker(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	public boolean isAvailable() {
		return !destroyed;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void destroy() {
		destroyed = true;
	}

	public Result invoke(Invocation invocation) throws RpcException {
		if (destroyed) {
			// Checked before doInvoke, so a destroyed invoker never reaches its subclass.
			throw new RpcException("服务(" + url + ")已销毁，不能再调用，调用信息:" + invocation);
		}
		try {
			return doInvoke(invocation);
		} catch (RpcException e) {
			throw e;
		} catch (Throwable e) {
			// Keeps the original throwable as the cause. The message is copied from it and may be
			// null.
			throw new RpcException(e.getMessage(), e);
		}
	}

	protected abstract Result doInvoke(Invocation invocation) throws Throwable;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + url + ")";
	}
}
