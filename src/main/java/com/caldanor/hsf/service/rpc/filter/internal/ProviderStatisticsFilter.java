/*
 * Records timing and outcome for each provider call unless the invoker URL sets statistics to
 * false. A per service-and-method counter counts calls in flight. It goes up before the call and
 * down in finally. In between, collect builds a "count" URL holding elapsed time, concurrency,
 * addresses and success or failure. It hands that URL to the StatisticsAgent that
 * StatisticsAgentFactory returns for the invoker URL. Only RpcExceptions and exceptions inside
 * results count as failures.
 */
package com.caldanor.hsf.service.rpc.filter.internal;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcContext;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.filter.Filter;
import com.caldanor.hsf.service.rpc.monitor.statistics.StatisticsAgent;
import com.caldanor.hsf.service.rpc.monitor.statistics.StatisticsAgentFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * StatisticsFilter
 * 
 * 
 */
public class ProviderStatisticsFilter implements Filter {
	private final Log logger = LogFactory
			.getLog(ProviderStatisticsFilter.class);

	/**
	 * Counters are keyed by service and method, so all invokers of one service share a counter.
	 */
	private final ConcurrentMap<String, AtomicInteger> concurrents = new ConcurrentHashMap<String, AtomicInteger>();

	public Result invoke(Invoker invoker, Invocation invocation)
			throws RpcException {

		String statistics = invoker.getUrl().getParameter("statistics");
		// Only "false", in any case, turns statistics off; a missing parameter leaves them on.
		if ("false".equalsIgnoreCase(statistics)) {
			return invoker.invoke(invocation);
		}

		long start = System.currentTimeMillis();
		// Incrementing before the call and decrementing in finally keeps the counter balanced on
		// every exit path, including exceptions that are not recorded.
		getConcurrent(invoker, invocation).incrementAndGet();
		try {
			try {
				Result result = invoker.invoke(invocation);
				// A null result is counted as a success.
				if (result != null && result.hasException()) {
					collect(invoker, invocation, start, true,
							result.getException());
				} else {
					collect(invoker, invocation, start, false, null);
				}
				return result;
			} catch (RpcException e) {
				collect(invoker, invocation, start, true, e);
				throw e;
			}
		} finally {
			getConcurrent(invoker, invocation).decrementAndGet();
		}
	}

	private StatisticsAgent getStatistics(URL url) {
		return StatisticsAgentFactory.getInstance().getAgent(url);
	}

	private void collect(Invoker invoker, Invocation invocation, long start,
			boolean error, Throwable exception) {
		URL url = invoker.getUrl();
		try {
			// Elapsed time covers the downstream invoke, in milliseconds.
			long elapsed = System.currentTimeMillis() - start; // 计算调用耗时
			// This is read before the finally decrement, so the current call is included: a lone
			// call reports 1.
			int concurrent = getConcurrent(invoker, invocation).get(); // 当前并发数
			String application = url.getParameter("application");
			String service = url.getServiceName();
			String method = invocation.getMethodName();
			StatisticsAgent statistics = getStatistics(url);
			int localPort = url.getPort();
			String remoteAddress = url.getAddress();
			String localAddress = "";

			URL rpcUrl = RpcContext.getContext().getUrl();
			if (rpcUrl != null) {
				String[] address = rpcUrl.toString().split(":");
				localAddress = address[0].substring(1);
			}

			// The context URL is cleared after being read, whether or not it was set.
			RpcContext.getContext().setUrl(null);

			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("application", application);
			parameters.put("interface", service);
			parameters.put("method", method);
			// "provider" is filled from the invoker URL's address and "consumer" from the address
			// taken from the context.
			parameters.put("provider", remoteAddress);
			parameters.put("consumer", localAddress);
			parameters.put("elapsed", String.valueOf(elapsed));
			parameters.put("concurrent", String.valueOf(concurrent));
			// Exactly one of "failure" or "success" is set, with value "1".
			parameters.put(error ? "failure" : "success", "1");
			// The count URL uses the local host and the invoker URL's port, with "service/method"
			// as its path.
			URL curl = new URL("count",
					NetUtils.getLocalHost(), localPort, service + "/" + method,
					parameters);
			statistics.count(curl);

		} catch (Throwable t) {
			// Errors are logged with the message only, no stack trace, and never reach the caller.
			logger.error("收集服务调用信息出错，" + url.toString()
					+ ", 出错信息: " + t.getMessage());
		}
	}

	private AtomicInteger getConcurrent(Invoker invoker,
			Invocation invocation) {
		String key = invoker.getUrl().getServiceName() + "."
				+ invocation.getMethodName();
		AtomicInteger concurrent = concurrents.get(key);
		// putIfAbsent followed by a re-read makes racing threads share one counter per key.
		if (concurrent == null) {
			concurrents.putIfAbsent(key, new AtomicInteger());
			concurrent = concurrents.get(key);
		}
		return concurrent;
	}

}
