/*
 * Wraps another invoker so that failures of asynchronous calls flagged for storage, and carrying
 * no callback of their own, are recorded through the failure manager agent. Before delegating it
 * installs a FailtureMgrCallback on such an invocation. If the delegate throws, it passes the
 * error to doStore.
 */
package com.caldanor.hsf.service.rpc.transcation.humanredo;

import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.DelegateInvoker;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 保存调用失败的服务
 * <p>
 * 失败调用只考虑异步调用
 */
public class StoreFailureInvoker extends DelegateInvoker implements Invoker {

	public StoreFailureInvoker(Invoker delegate) {
		super(delegate);
	}

	@Override
	public Result invoke(Invocation invocation) throws RpcException {
		// Worked out before the callback is replaced below, so the catch block still sees whether
		// the caller supplied one.
		boolean hasCallback = false;
		boolean store = invocation.isStoreFailure();
		try {
			Callback cb = invocation.getCallback();
			if (cb != null) {
				hasCallback = true;
			}
			// 只考虑没有失败回调的异步调用才做保存处理
			if (!hasCallback && invocation.isAsync()) {
				if (store) {
					// cb is null on this path, because a callback is only installed when none was
					// set.
					FailtureMgrCallback ncb = new FailtureMgrCallback(cb, invocation);
					invocation.setCallback(ncb);
				}
			}
			return getInvoker().invoke(invocation);
		} catch (Throwable t) {
			// If doStore fails, its RuntimeException propagates in place of the original error.
			if (store && invocation.isAsync() && !hasCallback) {
				doStore(invocation, t);
			}
			if (t instanceof RpcException) {
				throw (RpcException) t;
			}
			// Checked and unchecked non-RPC errors are rethrown wrapped in RpcException.
			throw new RpcException("异常:", t);
		}
	}

	protected void doStore(Invocation invocation, Throwable throwable) {
		try {
			FailureMgrFactory.getInstance().getFailureMgrAgent().store(invocation, throwable);
		} catch (Throwable t) {
			throw new RuntimeException("保存失败的调用出错：" + invocation, t);
		}
	}

}
