/*
 * Starts a provider, a consumer and a cancelled subscription while no registry is running, then
 * starts two registry stubs. It checks that reconnection replays registration and subscription,
 * that consumers follow providers joining and leaving, and that a service registered only with the
 * extra registry is found there. Answers are polled through await because every change arrives
 * asynchronously.
 */
package com.caldanor.hsf.service.registry.impl;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.rpc.bootstrap.RegistryLoader;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;
import com.caldanor.hsf.service.rpc.notify.Notification;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;
import com.caldanor.hsf.stub.registry.RegistryServerStub;

/**
 * 注册中心发现。注册中心未启动时的注册和订阅在重连后补上；提供者加入、离开时消费方收到推送；
 * extraRegister/specialFindRegister走指定的注册中心。
 */
public class RegistryDiscoveryTest {

	/**
	 * Chosen at class load so that the static settings block can use them.
	 */
	private static final int REGISTRY_PORT = NetUtils.getAvailablePort();
	private static final int EXTRA_PORT = NetUtils.getAvailablePort();

	static {
		// A 200 ms reconnect period keeps retries quick. extraRegister and specialFindRegister
		// send Discovery.extra to the registry named extra for registration and lookup.
		TestSettings.use("service.host=127.0.0.1\nregistry.host=127.0.0.1\nregistry.port=" + REGISTRY_PORT
				+ "\nregistry.reconnect.period=200\nextraRegister=extra:Discovery.extra\nextra.host=127.0.0.1\nextra.port="
				+ EXTRA_PORT + "\nspecialFindRegister=Discovery.extra:extra\n");
	}

	private static ServiceConfig config(String name, int port) {
		ServiceConfig config = LocalConfig.of(name, port);
		config.addParam("timeout", "3000");
		return config;
	}

	/**
	 * Collects the distinct answers of a run of calls. A failed call adds "failed" instead of
	 * throwing, so await keeps polling.
	 */
	private static Set<String> answers(EchoService echo, int calls) {
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < calls; i++) {
			try {
				seen.add(echo.echo("x"));
			} catch (RuntimeException e) {
				seen.add("failed");
			}
		}
		return seen;
	}

	/** Calls until the set of answers is the expected one, for at most 10 seconds. */
	private static void await(EchoService echo, Set<String> expected) throws InterruptedException {
		Set<String> seen = null;
		// Up to 100 rounds of 20 calls with 100 ms pauses. seen is assigned inside the condition,
		// so the final assertion reports the last round's answers.
		for (int i = 0; i < 100 && !expected.equals(seen = answers(echo, 20)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, seen);
	}

	private static Set<String> set(String... values) {
		return new HashSet<String>(java.util.Arrays.asList(values));
	}

	@Test
	public void consumersFollowProvidersThroughRegistry() throws Exception {
		int portA = NetUtils.getAvailablePort();
		int portB = NetUtils.getAvailablePort();
		// 注册中心未启动：注册和订阅都进入失败列表，等待重试
		new ServiceExporter(config("Discovery.echo", portA)).exportAndRegistry(new EchoServiceImpl("a"), EchoService.class);
		// Created while the registry is down, so its subscription must wait for the reconnect.
		EchoService echo = (EchoService) new ServiceReference(config("Discovery.echo", 0)).get(EchoService.class);
		// 注册中心未启动时订阅又取消：重连后不再订阅
		RegistryAgent agent = RegistryImpl.getRegistry(new RegistryLoader().loadRegistries().get(0));
		final AtomicInteger cancelled = new AtomicInteger();
		NotificationListener listener = new NotificationListener() {
			public void handleNotification(Notification notification) {
				cancelled.incrementAndGet();
			}
		};
		URL cancelledUrl = URL.valueOf("netty://127.0.0.1:0/Discovery.cancelled");
		// Subscribe and unsubscribe while disconnected. notified records the count, so the check
		// at the end shows the cancelled subscription was not replayed.
		agent.subscribe(cancelledUrl, listener);
		agent.unsubscribe(cancelledUrl, listener);
		int notified = cancelled.get();

		RegistryServerStub registry = RegistryServerStub.start(REGISTRY_PORT);
		RegistryServerStub extra = RegistryServerStub.start(EXTRA_PORT);
		try {
			// a becomes reachable only after the reconnect replays both a's registration and the
			// consumer's subscription.
			await(echo, set("a:x"));

			new ServiceExporter(config("Discovery.echo", portB)).exportAndRegistry(new EchoServiceImpl("b"), EchoService.class);
			// b's registration is pushed to the consumer, which then reaches both providers.
			await(echo, set("a:x", "b:x"));

			// b离开：消费方收到新的列表，只调用a
			for (URL url : agent.lookup(URL.valueOf("netty://127.0.0.1:0/Discovery.echo"))) {
				// Only b's URL is unregistered, and the consumer must go back to a alone.
				if (url.getPort() == portB) {
					agent.unregister(url);
				}
			}
			await(echo, set("a:x"));

			// 只登记到extra注册中心的服务，由specialFindRegister从extra找到
			ServiceExporter c = new ServiceExporter(config("Discovery.extra", NetUtils.getAvailablePort()));
			c.export(new EchoServiceImpl("c"), EchoService.class);
			c.exportToExtraRegister();
			EchoService special = (EchoService) new ServiceReference(config("Discovery.extra", 0)).get(EchoService.class);
			await(special, set("c:x"));
			// The listener count is unchanged since the unsubscribe.
			assertEquals(notified, cancelled.get());
		} finally {
			registry.stop();
			extra.stop();
		}
	}
}
