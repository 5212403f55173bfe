/*
 * Wraps a consumer call so that failures are written to the failure log. For asynchronous calls it
 * replaces the callback with a FailureLogCallback before invoking. Failures after the call come
 * either as an exception inside the result or as a thrown RpcException. collect turns each one
 * into a map of service, method, addresses, message and time, and passes it to the
 * FailureLogAgentImpl singleton. collect catches its own errors, so recording never changes the
 * call's outcome.
 */
package com.caldanor.hsf.service.rpc.filter.internal;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.filter.Filter;
import com.caldanor.hsf.service.rpc.monitor.failurelog.FailureLogAgent;
import com.caldanor.hsf.service.rpc.monitor.failurelog.FailureLogAgentImpl;
import com.caldanor.hsf.service.rpc.monitor.failurelog.FailureLogCallback;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerFailureInvokeFilter implements Filter {

	private final Log logger = LogFactory.getLog(ConsumerFailureInvokeFilter.class);

	public Result invoke(Invoker invoker, Invocation invocation) throws RpcException {
		try {
			// The callback must be swapped before invoke, so the invoker receives the wrapping
			// callback.
			if (invocation.isAsync()) {
				Callback cb = invocation.getCallback();
				FailureLogCallback ncb = new FailureLogCallback(cb, invocation);
				invocation.setCallback(ncb);
			}
			Result result = invoker.invoke(invocation);
			if (result.hasException()) {
				collect(invoker, invocation, result.getException());
			}
			return result;
		} catch (RpcException e) {
			// The same exception is rethrown after recording, so callers see no difference.
			collect(invoker, invocation, e);
			throw e;
		} catch (Throwable t) {
			// Throwables other than RpcException are wrapped with an empty message and are not
			// recorded.
			throw new RpcException("", t);
		}
	}

	private FailureLogAgent getAgent() {
        return FailureLogAgentImpl.getInstance();
	}
	


	private void collect(Invoker invoker, Invocation invocation, Throwable except) {
		try {
			String service = invoker.getUrl().getServiceName();
			String method = invocation.getMethodName();
			String remoteAddress = invoker.getUrl().getAddress();
			// When the invoker URL has no address, the invocation URL's address is used instead,
			// and an empty string if that is also missing.
			if(remoteAddress == null || "".equals(remoteAddress)) {
				URL url = invocation.getUrl();
				if(url != null) {
					remoteAddress = url.getAddress();
				}
				if(remoteAddress == null) {
					remoteAddress = "";
				}
			}
			String localAddress = NetUtils.getLocalAddress().toString();
			// A null throwable produces no record.
			if (except != null) {
				Map<String,Object> failureMap = new HashMap<String, Object>();
				failureMap.put("serviceName", service);
				failureMap.put("method", method);
				failureMap.put("client", localAddress);
				failureMap.put("server", remoteAddress);
				failureMap.put("message", except.getMessage());
				failureMap.put("throwable", except.toString());
				// The time is stored as epoch milliseconds in string form.
				failureMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
				getAgent().storeFailure(failureMap);
			}
		} catch (Throwable t) {
			// Any error while recording is only logged, together with the invocation URL.
			logger.error("收集服务调用信息出错，" + invocation.getUrl()
					+ ", 出错信息: " + t.getMessage(), t);
		}

	}

}
