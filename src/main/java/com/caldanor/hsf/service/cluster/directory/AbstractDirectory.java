/*
 * Base class for invoker directories that keeps the directory URL and a destroyed flag. list
 * throws RpcException once destroy has been called, and otherwise delegates to the subclass's
 * doList.
 */
package com.caldanor.hsf.service.cluster.directory;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.List;

/**
 * 服务目录基类：保存目录的url，销毁后不再列出调用者
 */
public abstract class AbstractDirectory implements Directory {

	private final URL url;

	/**
	 * Volatile so that a destroy on one thread stops list calls on other threads; subclasses read
	 * the flag too.
	 */
	protected volatile boolean destroyed = false;

	public AbstractDirectory(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	public List<Invoker> list(Invocation invocation) throws RpcException {
		if (destroyed) {
			throw new RpcException("服务目录已销毁，url：" + url);
		}
		return doList(invocation);
	}

	/**
	 * 子类列出当前的调用者
	 */
	protected abstract List<Invoker> doList(Invocation invocation) throws RpcException;

	public void destroy() {
		destroyed = true;
	}
}
