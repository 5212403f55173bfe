package com.caldanor.hsf.service.heartbeat.memcache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.caldanor.hsf.cache.CacheManager;
import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyProtocol;

/**
 * The heartbeat monitor moves a stopped provider out of the memcache table and back when it answers again.
 */
public class MemHeartBeatTest {

	private static final String A = "MemHeartBeatTest.a:0.0.0";
	private static final String B = "MemHeartBeatTest.b:0.0.0";

	@BeforeClass
	public static void settings() {
		TestSettings.use("service.host=127.0.0.1\nuseMemcache=true\nmemcache.servers=127.0.0.1:11211\n");
	}

	private static void export(String name, int port) {
		ServiceConfig config = LocalConfig.of(name, port);
		new ServiceExporter(config).export(new EchoServiceImpl(name), EchoService.class);
	}

	private static boolean has(String key, String value) throws InterruptedException {
		Thread.sleep(100);
		List list = CacheManager.get(key, List.class);
		return list != null && list.contains(value);
	}

	/** memcached outlives earlier runs: start from an empty table */
	private static void emptyTable() {
		CacheManager.remove("all_service_key");
		CacheManager.remove("enable_invoker_list");
		CacheManager.remove("unenable_invoker_list");
	}

	@Test(timeout = 20000)
	public void stoppedProviderMovesOutAndBack() throws Exception {
		emptyTable();
		int port = NetUtils.getAvailablePort();
		String address = "127.0.0.1:" + port;
		String channel = "netty:" + address;
		export("MemHeartBeatTest.a", port);
		export("MemHeartBeatTest.b", port);
		// a list memcached has lost must not stop the move half done
		CacheManager.remove(A);

		MemHeartBeaterListener listener = new MemHeartBeaterListener();
		// heartbeat_period counts whole minutes; the test probes every 200 ms
		Field period = MemHeartBeatExecutor.class.getDeclaredField("beatPeriod");
		period.setAccessible(true);
		period.setLong(MemHeartBeatExecutor.getInstance(), 200L);
		listener.contextInitialized(null);
		try {
			NettyProtocol.destroy();
			while (!has(B + "_unable", address)) {
			}
			assertFalse(has(B, address));
			assertFalse(has("enable_invoker_list", channel));
			assertTrue(has("unenable_invoker_list", channel));

			// started again with service a alone: b comes back only through the monitor
			export("MemHeartBeatTest.a", port);
			while (!has(B, address)) {
			}
			assertFalse(has(B + "_unable", address));
			assertFalse(has("unenable_invoker_list", channel));
			assertTrue(has("enable_invoker_list", channel));
		} finally {
			listener.contextDestroyed(null);
		}
	}

	@Test(timeout = 20000)
	public void channelThatAnswersTheRetryIsProbedAgain() throws Exception {
		emptyTable();
		int port = NetUtils.getAvailablePort();
		String channel = "netty:127.0.0.1:" + port;
		export("MemHeartBeatTest.c", port);
		MemHeartBeatExecutor executor = MemHeartBeatExecutor.getInstance();

		// the first probe fails; the provider is back before the retry, one second later, ends
		NettyProtocol.destroy();
		executor.beatServices();
		export("MemHeartBeatTest.c", port);
		Thread.sleep(3000);
		assertTrue(has("enable_invoker_list", channel));

		// stopped for good: a later round retries and moves it out
		NettyProtocol.destroy();
		while (!has("unenable_invoker_list", channel)) {
			executor.beatServices();
		}
		assertFalse(has("enable_invoker_list", channel));
	}
}
