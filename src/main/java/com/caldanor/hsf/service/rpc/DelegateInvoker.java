/*
 * Base for invokers that wrap another invoker. Address, availability, destruction and text form
 * all come from the wrapped one, and invoke is left to subclasses.
 */
package com.caldanor.hsf.service.rpc;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.caldanor.hsf.service.common.URL;

/**
 * 包装另一个Invoker的Invoker，getUrl、isAvailable、destroy交给被包装的Invoker
 */
public abstract class DelegateInvoker implements Invoker {

	protected Log logger = LogFactory.getLog(getClass());

	private final Invoker invoker;

	public DelegateInvoker(Invoker invoker) {
		this.invoker = invoker;
	}

	public Invoker getInvoker() {
		return invoker;
	}

	public URL getUrl() {
		return invoker.getUrl();
	}

	public boolean isAvailable() {
		return invoker.isAvailable();
	}

	public void destroy() {
		invoker.destroy();
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" instead of throwing when the wrapped invoker is null.
		return String.valueOf(invoker);
	}
}
