/*
 * Wraps a consumer-side invoker to time each call, track how many calls to the same service method
 * are in flight, and report one count URL per call to the StatisticsAgent for the delegate's URL.
 * invoke raises the per-method counter before delegating and lowers it in finally; collect builds
 * the report and swallows its own errors. Async calls are reported only when they throw an
 * RpcException, because their results are not inspected.
 */
package com.caldanor.hsf.service.rpc.monitor.statistics;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.DelegateInvoker;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcContext;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 消费者端访问拦截器
 */
public class ConsumerStatisticsInvoker extends DelegateInvoker implements Invoker {

    /**
     * Keyed by service name plus "." plus method name. The map belongs to this wrapper instance
     * only, so counts are not shared with other wrappers.
     */
    private final ConcurrentMap<String, AtomicInteger> concurrents = new ConcurrentHashMap<String, AtomicInteger>();
    

    public ConsumerStatisticsInvoker(Invoker invoker) {
    	super(invoker);

    }

    public Result invoke(Invocation invocation) throws RpcException {
        Invoker invoker = getInvoker();
        // Only the exact string "false" on the invocation's URL skips timing and counting; any
        // other value, or no value, keeps them on.
        String statistics = invocation.getUrl().getParameter("statistics");
        if (statistics != null && statistics.equals("false")) {
        	return invoker.invoke(invocation);
        }
        long start = System.currentTimeMillis();
        // The counter is incremented before the call and decremented in finally after collect, so
        // the reported concurrency includes the current call: a lone call reports 1.
        getConcurrent(invoker, invocation).incrementAndGet();
        try {
            Result result = invoker.invoke(invocation);
            if (!invocation.isAsync()){
            	if (result != null && result.getException() != null) {
                	collect(invoker, invocation, start, true, result.getException());
                } else {
                	collect(invoker, invocation, start, false, null);
                }
            }
            return result;
        } catch (RpcException e) {
        	collect(invoker, invocation, start, true, e);
            throw e;
        } finally {
            getConcurrent(invoker, invocation).decrementAndGet();
        }
    }
    
    private StatisticsAgent getStatistics(URL url){
    	return StatisticsAgentFactory.getInstance().getAgent(url);
    }
    
    private void collect(Invoker invoker, Invocation invocation, long start, boolean error, Throwable except) {
        try {
        	
        	long elapsed = System.currentTimeMillis() - start;
            int concurrent = getConcurrent(invoker, invocation).get();
            String application = invoker.getUrl().getParameter("application");
            String service = invoker.getUrl().getServiceName();
            String method = invocation.getMethodName();
            
            // The provider address falls back to the URL in RpcContext when the delegate's URL has
            // none, and it can stay null.
            String remoteAddress = invoker.getUrl().getAddress();
            if (remoteAddress == null || "".equals(remoteAddress)){
            	URL url = RpcContext.getContext().getUrl();
            	if (url != null){
            		remoteAddress = url.getAddress();
            	}
            }
            
            String localAddress = NetUtils.getLocalAddress().toString();
            
            StatisticsAgent statistics = getStatistics(invoker.getUrl());
            

            Map<String,String> parameters = new HashMap<String, String>();
            parameters.put("application", application);
            parameters.put("interface", service);
            parameters.put("method", method);
            parameters.put("provider", remoteAddress);
            parameters.put("consumer", localAddress);
            parameters.put("elapsed", String.valueOf(elapsed));
            parameters.put("concurrent", String.valueOf(concurrent));
            // Exactly one of failure or success is set to "1", so each report counts one outcome.
            parameters.put(error?"failure":"success", "1");
            int localPort = 0;
            // The report URL uses protocol "count", the local host, port 0 and the path service +
            // "/" + method, for example "DemoService/sayHello".
            URL curl = new URL("count", NetUtils.getLocalHost(), localPort, service + "/" + method, parameters);
            statistics.count(curl);
            
        } catch (Throwable t) {//不影响代理主流程
            logger.error("收集服务调用信息出错，"
                                 + invoker.getUrl() + ", 出错信息: " + t.getMessage(), t);
        }
    }
    
    private AtomicInteger getConcurrent(Invoker invoker, Invocation invocation) {
        String key = invoker.getUrl().getServiceName() + "." + invocation.getMethodName();
        AtomicInteger concurrent = concurrents.get(key);
        if (concurrent == null) {
            // Calling putIfAbsent and then get makes threads that race on a new key end up sharing
            // the same counter.
            concurrents.putIfAbsent(key, new AtomicInteger());
            concurrent = concurrents.get(key);
        }
        return concurrent;
    }

}
