/*
 * Wraps a consumer-side invoker so that failed calls are turned into failure maps and handed to
 * the shared failure-log agent. For async calls it first swaps the invocation's callback for a
 * FailureLogCallback that wraps the original, so failures delivered later through the callback are
 * recorded too. Sync results that carry an exception, and any RpcException thrown by the delegate,
 * are recorded by collect, which never lets its own errors escape.
 */
package com.caldanor.hsf.service.rpc.monitor.failurelog;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.DelegateInvoker;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.HashMap;
import java.util.Map;

/**
 * 消费者异常信息采集
 */
public class ConsumerFailureLogInvoker extends DelegateInvoker implements Invoker {

    public ConsumerFailureLogInvoker(Invoker invoker) {
        super(invoker);
    }

    public Result invoke(Invocation invocation) throws RpcException {
        try {
            // The swap happens before the delegate runs, so any callback fired for this call is
            // the recording wrapper.
            if (invocation.isAsync()) {
                Callback cb = invocation.getCallback();
                FailureLogCallback ncb = new FailureLogCallback(cb, invocation);
                invocation.setCallback(ncb);
            }
            Result r = getInvoker().invoke(invocation);
            if (r.hasException()) {

                collect(invocation, r.getException());
            }
            return r;
        } catch (RpcException e) {

            collect(invocation, e);
            throw e;
        } catch (Throwable t) {
            throw new RpcException("", t);
        }

    }

    private FailureLogAgent getAgent() {
        return FailureLogAgentImpl.getInstance();
    }

    private void collect(Invocation invocation, Throwable except) {
        try {
            String service = getInvoker().getUrl().getServiceName();
            String method = invocation.getMethodName();

            // The server address comes from the delegate's URL. When that is null or empty it
            // falls back to the invocation's URL and then to the empty string, so the map never
            // holds a null server.
            String remoteAddress = getInvoker().getUrl().getAddress();
            if (remoteAddress == null || "".equals(remoteAddress)) {
                URL url = invocation.getUrl();
                if (url != null) {
                    remoteAddress = url.getAddress();
                }
                if (remoteAddress == null) {
                    remoteAddress = "";
                }
            }

            String localAddress = NetUtils.getLocalAddress().toString();

            if (except != null) {
                Map<String, Object> failureMap = new HashMap<String, Object>();
                failureMap.put("serviceName", service);
                failureMap.put("method", method);
                failureMap.put("client", localAddress);
                failureMap.put("server", remoteAddress);
                failureMap.put("message", except.getMessage());
                failureMap.put("throwable", except.toString());
                // The timestamp is stored as the decimal string of the current epoch milliseconds.
                failureMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
                getAgent().storeFailure(failureMap);
            }

        } catch (Throwable t) {//不影响代理主流程
            logger.error("收集服务调用信息出错，" + invocation.getUrl() + ", 出错信息: " + t.getMessage(), t);
        }
    }
}
