/*
 * Keeps a static, process-wide record of the providers each distributed transaction has called,
 * and sends later transaction commands to them. addUrl records providers as calls happen.
 * executeCommand removes the transaction's entry and, when asked to propagate, calls sendCommand
 * once per recorded provider. Each send is a synchronous RPC to transCommandService on that
 * provider's host and port. All state lives in the concurrent transUrls map, so calls for
 * different transactions may run on different threads.
 */
package com.caldanor.hsf.transaction.distributed;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 分布式事务管理：记录每个事务（transactonId）调用过的服务提供者，
 * 事务命令（如commit、rollback）下达时转发给这些提供者的transCommandService。
 */
public class DistributedTransactionManagerUtil {

	private static Log logger = LogFactory.getLog(DistributedTransactionManagerUtil.class);

	/**
	 * 服务端接收事务命令的服务名（NettyServerHandler）
	 */
	private static final String TRANS_COMMAND_SERVICE = "transCommandService";

	/**
	 * transId -> (protocol://host:port -> 提供者URL)，同一提供者只记一次
	 */
	private static final ConcurrentMap<String, Map<String, URL>> transUrls = new ConcurrentHashMap<String, Map<String, URL>>();

	/**
	 * 记录事务中调用过的提供者
	 */
	public static void addUrl(String transId, URL url) {
		if (transId == null || url == null) {
			return;
		}
		// 发送事务命令本身的调用不记录
		if (TRANS_COMMAND_SERVICE.equals(url.getServiceName())) {
			return;
		}
		Map<String, URL> urls = transUrls.get(transId);
		if (urls == null) {
			// putIfAbsent followed by get means that when two threads add the first provider of
			// one transaction at once, both write into the single map that won.
			transUrls.putIfAbsent(transId, new ConcurrentHashMap<String, URL>());
			urls = transUrls.get(transId);
		}
		// The key leaves out the service name, so calls to two services on the same protocol, host
		// and port share one entry, holding the URL of the latest call.
		urls.put(url.getProtocol() + "://" + url.getAddress(), url);
	}

	/**
	 * 执行事务命令，之后忘掉该事务。propagate为true时把命令发给事务中的每个提供者
	 * （服务transCommandService，方法名为命令，参数为[transId]）；
	 * 有提供者出错时其余的照常发送，最后抛出异常。
	 */
	public static void executeCommand(String transId, String command, boolean propagate)
			throws DistributedTransactionException {
		if (transId == null) {
			return;
		}
		// Removing first forgets the transaction whatever happens next: with propagate false, no
		// recorded providers or failed sends, a second call with the same transId finds nothing to
		// send.
		Map<String, URL> urls = transUrls.remove(transId);
		if (logger.isInfoEnabled()) {
			logger.info("执行分布式事务命令：" + command + "，事务：" + transId);
		}
		if (!propagate || urls == null || urls.isEmpty()) {
			return;
		}
		List<String> failed = new ArrayList<String>();
		Throwable cause = null;
		for (URL provider : urls.values()) {
			try {
				sendCommand(provider, transId, command);
			} catch (Throwable t) {
				logger.error("向" + provider.getAddress() + "发送分布式事务命令" + command + "出错，事务：" + transId, t);
				failed.add(provider.getAddress());
				// Only the first failure becomes the cause; later ones are only logged and listed
				// by address.
				if (cause == null) {
					cause = t;
				}
			}
		}
		if (!failed.isEmpty()) {
			throw new DistributedTransactionException("分布式事务" + transId + "的命令" + command + "未能送达：" + failed, cause);
		}
	}

	private static void sendCommand(URL provider, String transId, String command) throws Throwable {
		// Only protocol, host and port are taken from the recorded URL. The service is
		// transCommandService, the same name addUrl skips.
		URL url = new URL(provider.getProtocol(), provider.getHost(), provider.getPort(), TRANS_COMMAND_SERVICE);
		Protocol protocol = ProtocolFactory.getProtocol(url.getProtocol());
		Invoker invoker = protocol.refer(url);
		RpcInvocation invocation = new RpcInvocation();
		invocation.setUrl(invoker.getUrl());
		invocation.setMethodName(command);
		invocation.setArguments(new Object[] {transId});
		invocation.setAsync(false);
		invocation.setTimeout(Constants.DEFAULT_TIMEOUT);
		Result result = invoker.invoke(invocation);
		// A null result counts as success; an exception carried in the result is rethrown so
		// executeCommand lists this provider as failed.
		if (result != null && result.getException() != null) {
			throw result.getException();
		}
	}
}
