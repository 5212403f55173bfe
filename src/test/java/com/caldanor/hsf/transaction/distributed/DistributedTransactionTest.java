/*
 * Runs two echo providers on separate ports under one service name and calls both while a
 * transactonId header is set. It then sends a transaction command for that id. With both providers
 * up, the command succeeds. After NettyProtocol.destroy(), the command throws, and the message
 * must name both ports.
 */
package com.caldanor.hsf.transaction.distributed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.bootstrap.RequestHeader;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyProtocol;

/**
 * 事务中调用过的提供者被记下，事务命令转给它们的transCommandService
 */
public class DistributedTransactionTest {

	static {
		TestSettings.use("service.host=127.0.0.1\n");
	}

	private static EchoService provider(int port) {
		ServiceConfig config = LocalConfig.of("DistributedTransactionTest.echo", port);
		new ServiceExporter(config).export(new EchoServiceImpl(), EchoService.class);
		return (EchoService) new ServiceReference(config).get(EchoService.class);
	}

	/**
	 * The header is set only around the two calls. Both calls carry the given transaction id, and
	 * later calls carry none.
	 */
	private static void callBoth(String transId, EchoService p1, EchoService p2) {
		RequestHeader.putString("transactonId", transId);
		p1.echo("a");
		p2.echo("b");
		RequestHeader.removeString("transactonId");
	}

	@Test
	public void commandReachesEveryProviderOfTheTransaction() throws Exception {
		int port1 = NetUtils.getAvailablePort();
		EchoService p1 = provider(port1);
		int port2 = NetUtils.getAvailablePort();
		EchoService p2 = provider(port2);

		// 两个提供者都回答了命令才不抛异常
		callBoth("tx-1", p1, p2);
		DistributedTransactionManagerUtil.executeCommand("tx-1", "commit", true);

		// 提供者都停了：命令送不到的地址就是事务中记下的两个
		callBoth("tx-2", p1, p2);
		// Stopping netty after the tx-2 calls leaves both recorded addresses unreachable when the
		// rollback is sent.
		NettyProtocol.destroy();
		try {
			DistributedTransactionManagerUtil.executeCommand("tx-2", "rollback", true);
			fail();
		} catch (DistributedTransactionException e) {
			// The message must contain ":" plus each port, so every unreachable provider is
			// reported. The message is also used as the assertion's failure text.
			assertTrue(e.getMessage(), e.getMessage().contains(":" + port1) && e.getMessage().contains(":" + port2));
		}
	}
}
