/*
 * Runs with useShortConnection on. One test calls a provider concurrently and requires that the
 * call finishing first does not close the connection the other call is waiting on. The other test
 * requires that a provider registered after subscription reaches the consumer through its exported
 * clientSubscribeService, with one such export shared by all references.
 */
package com.caldanor.hsf.service.registry.impl;

import static org.junit.Assert.assertEquals;


import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;
import com.caldanor.hsf.stub.registry.RegistryServerStub;

/**
 * useShortConnection=true：注册中心通过消费方的clientSubscribeService推送地址列表
 */
public class ShortConnectionSubscribeTest {

	/**
	 * Chosen at class load so the static settings can name it. The stub is started only in the
	 * second test.
	 */
	private static final int REGISTRY_PORT = NetUtils.getAvailablePort();

	static {
		TestSettings.use("service.host=127.0.0.1\nregistry.host=127.0.0.1\nregistry.port=" + REGISTRY_PORT
				+ "\nuseShortConnection=true\n");
	}

	/** echo("slow")一秒后才回答 */
	public static class SlowEcho extends EchoServiceImpl {
		/**
		 * Answers with the prefix "s". An interrupt during the one-second sleep is ignored and the
		 * answer is still returned.
		 */
		public SlowEcho() { super("s"); }
		public String echo(String text) {
			if ("slow".equals(text)) {
				try { Thread.sleep(1000); } catch (InterruptedException e) { }
			}
			return super.echo(text);
		}
	}

	@Test
	public void callEndingFirstLeavesTheOtherCallsConnectionOpen() throws Exception {
		// The same config serves export and reference, so the consumer goes straight to this port.
		ServiceConfig config = LocalConfig.of("ShortConnection.slow", NetUtils.getAvailablePort());
		config.addParam("timeout", "3000");
		new ServiceExporter(config).export(new SlowEcho(), EchoService.class);
		final EchoService echo = (EchoService) new ServiceReference(config).get(EchoService.class);
		// A one-element array lets the other thread hand back its result. join below makes the
		// write visible.
		final String[] slow = new String[1];
		Thread other = new Thread() {
			public void run() { slow[0] = echo.echo("slow"); }
		};
		other.start();
		// Gives the slow call time to be in flight before the fast call starts.
		Thread.sleep(300);
		// 先结束的调用不能关掉另一个调用还在等回答的连接
		assertEquals("s:fast", echo.echo("fast"));
		// Waits for the slow call before reading its result.
		other.join();
		assertEquals("s:slow", slow[0]);
	}

	@Test
	public void providerListIsPushedThroughClientSubscriber() throws Exception {
		RegistryServerStub registry = RegistryServerStub.start(REGISTRY_PORT);
		try {
			// No host or port is set, so the consumer can only learn of providers from the
			// registry.
			ServiceConfig consumer = new ServiceConfig();
			consumer.setServiceName("ShortConnection.echo");
			consumer.addParam("timeout", "3000");
			// 订阅时还没有提供者，只有推送能让消费方找到它
			EchoService echo = (EchoService) new ServiceReference(consumer).get(EchoService.class);

			// Registered after the consumer subscribed, so only a push can tell the consumer about
			// it.
			ServiceConfig provider = new ServiceConfig();
			provider.setHost("127.0.0.1");
			provider.setPort(NetUtils.getAvailablePort());
			provider.setServiceName("ShortConnection.echo");
			new ServiceExporter(provider).exportAndRegistry(new EchoServiceImpl("a"), EchoService.class);

			String answer = null;
			// Up to 50 attempts. A call that fails before the push arrives is retried after 100
			// ms.
			for (int i = 0; i < 50 && answer == null; i++) {
				try {
					answer = echo.echo("x");
				} catch (RuntimeException e) {
					Thread.sleep(100);
				}
			}
			assertEquals("a:x", answer);

			// 再订阅一个服务：共用已发布的clientSubscribeService，不再另开端口
			ServiceConfig other = new ServiceConfig();
			// A second reference with its own subscription.
			other.setServiceName("ShortConnection.other");
			new ServiceReference(other).get(EchoService.class);
			int callbacks = 0;
			// Counts the export keys naming clientSubscribeService. Exactly one means both
			// references share the same callback export.
			for (Object key : ServiceMgr.allExportKeys()) {
				if (key.toString().contains("clientSubscribeService")) {
					callbacks++;
				}
			}
			assertEquals(1, callbacks);
		} finally {
			registry.stop();
		}
	}
}
