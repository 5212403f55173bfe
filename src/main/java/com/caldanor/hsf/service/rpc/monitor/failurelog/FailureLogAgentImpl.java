/*
 * Buffers failure maps in memory and ships them in batches, as an async storeFailure call, to the
 * endpoint named by failurelog.url. A single scheduled thread flushes the buffer every minute, and
 * storeFailure flushes early once more than 100 entries are waiting. Both paths go through the
 * synchronized send, which swaps in a fresh list before calling out.
 */
package com.caldanor.hsf.service.rpc.monitor.failurelog;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 错误异常数据上报代理
 */
public class FailureLogAgentImpl extends FailureLogAgent{
	//上报服务

	private URL failurelogUrl;
	private Protocol protocol;

	/**
	 * 每分钟上报一次
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory(
			"FailureLogSendTimer", true));
	private final ScheduledFuture<?> sendFuture;

	private final Log logger = LogFactory.getLog(FailureLogAgentImpl.class);


	/**
	 * The configuration key is required: without it the constructor throws IllegalStateException
	 * and no flush task is scheduled.
	 */
	public FailureLogAgentImpl() {
		String url = ServiceConfigUtils.getString("failurelog.url");
		if (url != null && !url.equals("")) {
			failurelogUrl = URL.valueOf(url);
			protocol = ProtocolFactory.getProtocol(failurelogUrl.getProtocol());
			// The first flush runs 60000 ms after construction, and each later one runs 60000 ms
			// after the previous flush finishes.
			sendFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
					public void run() {
					    try{
						    send();
					    }catch (Throwable t) { //统计不影响主流程
							logger.error("发送错误数据出错: ", t);
					    }
					}
				}, 60000, 60000, TimeUnit.MILLISECONDS);
		} else {
			throw new IllegalStateException("缺少配置参数：failurelog.url");
		}
	}

	/**
	 * Holds this object's lock for the whole remote call, so storeFailure callers wait while a
	 * batch goes out; a fresh invoker is referred on every flush.
	 */
	private synchronized void send() {
		if(failureList.isEmpty()){
			return;
		}
		try {
			// The buffer is swapped out before the call, so a batch whose send fails is logged and
			// dropped, not retried.
			List<Map<String, Object>> data = failureList;
			failureList = new ArrayList<Map<String, Object>>();
			Invoker invoker = protocol.refer(failurelogUrl);
			RpcInvocation invocation = new RpcInvocation();
			invocation.setUrl(invoker.getUrl());
			invocation.setMethodName("storeFailure");
			invocation.setArguments(new Object[] {data});
			invocation.setAsync(true);
			invocation.setStoreFailure(false);
			invoker.invoke(invocation);
		} catch (Throwable t) { //统计不影响主流程
			logger.error("发送错误数据出错: ", t);
		}
	}


	private List<Map<String, Object>> failureList = new ArrayList<Map<String, Object>>();
	public synchronized void storeFailure(Map<String, Object> map) {
		failureList.add(map);
		// The flush triggers when the list reaches 101 entries, because the check is strictly
		// greater than 100.
		if (failureList.size() > 100) {//防止过多缓冲
			send();
		}
	}
	
}
