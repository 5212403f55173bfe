/*
 * Wraps a provider-side invoker to time each incoming call, track in-flight calls per service
 * method, and report one count URL per call to the StatisticsAgent for the delegate's URL. Unlike
 * the consumer wrapper, it reports every completed call whether or not it is async, and it reads
 * the consumer address from the RpcContext URL. Counter upkeep happens in invoke; collect builds
 * the report and only logs its own errors.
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

public class ProviderStatisticsInvoker extends DelegateInvoker implements Invoker {

    private final ConcurrentMap<String, AtomicInteger> concurrents = new ConcurrentHashMap<String, AtomicInteger>();
    

    public ProviderStatisticsInvoker(Invoker invoker) {
    	super(invoker);
    }

    public Result invoke(Invocation invocation) throws RpcException {
        Invoker invoker = getInvoker();
        // The switch is read from the delegate's URL and compared ignoring case, so "FALSE" also
        // turns reporting off.
        String statistics = invoker.getUrl().getParameter("statistics");
        
        if ("false".equalsIgnoreCase(statistics)){
        	return invoker.invoke(invocation);
        }
        
        long start = System.currentTimeMillis();
        // The counter is raised before the call and lowered in finally after collect, so the
        // reported concurrency includes this call.
        getConcurrent(invoker, invocation).incrementAndGet();
        try {
            Result result = invoker.invoke(invocation);
            if (result != null && result.getException() != null) {
                collect(invoker, invocation, start, true,result.getException());
            } else {
                collect(invoker, invocation, start, false,null);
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
    
    private void collect(Invoker invoker, Invocation invocation, long start, boolean error,Throwable except) {
    	URL url = invoker.getUrl();
        try {
        	
            long elapsed = System.currentTimeMillis() - start;
            int concurrent = getConcurrent(invoker, invocation).get();
            String application = url.getParameter("application");
            String service = url.getServiceName();
            String method = invocation.getMethodName();
            
            StatisticsAgent statistics = getStatistics(url);
            // The port of the provider's own URL goes into the report, whereas the consumer
            // wrapper uses 0.
            int localPort = url.getPort();
            String providerAddress = url.getAddress();
            // 消费者地址取自上下文中的 URL
            String consumerAddress = "";
            URL rpcUrl = RpcContext.getContext().getUrl();
            if (rpcUrl != null){
            	String[] address = rpcUrl.toString().split(":");
            	consumerAddress = address[0].substring(1);
            }
            // The context URL is cleared after reading, even when it was null, so later reads of
            // the context find no URL until one is set again.
            RpcContext.getContext().setUrl(null);

            Map<String,String> parameters = new HashMap<String, String>();
            parameters.put("application", application);
            parameters.put("interface", service);
            parameters.put("method", method);
            parameters.put("provider", providerAddress);
            parameters.put("consumer", consumerAddress);
            parameters.put("elapsed", String.valueOf(elapsed));
            parameters.put("concurrent", String.valueOf(concurrent));
            parameters.put(error?"failure":"success", "1");
            URL curl = new URL("count", NetUtils.getLocalHost(), localPort, service + "/" + method, parameters);
			statistics.count(curl);
            
        } catch (Throwable t) {//不影响代理主流程
            logger.error("收集服务调用信息出错，"
                                 + url + "，出错信息: " + t.getMessage(), t);
        }
    }
    
    private AtomicInteger getConcurrent(Invoker invoker, Invocation invocation) {
        // The key is the wrapped invoker's service name plus "." plus the method name, with the
        // same putIfAbsent-then-get step so racing threads share one counter.
        String key = getInvoker().getUrl().getServiceName() + "." + invocation.getMethodName();
        AtomicInteger concurrent = concurrents.get(key);
        if (concurrent == null) {
            concurrents.putIfAbsent(key, new AtomicInteger());
            concurrent = concurrents.get(key);
        }
        return concurrent;
    }

}
