/*
 * Checks cluster failure modes, load balancing and route filtering against echo providers on four
 * local ports, all found through a registry stub. start runs once: it starts the stub, picks four
 * distinct ports and exports a provider for every scenario. refer and the XML references build
 * consumer proxies, and names and set turn each "name:text" answer into the provider name for
 * comparison. Bad keeps static counters and flags, so its call count and healed state carry over
 * from one test method to the next in the same JVM.
 */
package com.caldanor.hsf.service.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.caldanor.hsf.config.parser.XmlParser;
import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.RpcContext;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;
import com.caldanor.hsf.service.rpc.protocol.AbstractProtocol;
import com.caldanor.hsf.stub.registry.RegistryServerStub;

/**
 * 集群方式、负载均衡、路由过滤：提供者a、b、c、d在127.0.0.1的四个端口上，经注册中心替身发现
 */
public class ClusterTest {

	/**
	 * Used as the interface attribute of every reference in the parsed XML.
	 */
	private static final String IFACE = EchoService.class.getName();

	/**
	 * Index 0 to 3 holds the ports of providers a, b, c and d. Index 2 serves only the LB and R
	 * services, and index 3 serves only CM.available.
	 */
	private static int[] ports = new int[4];

	/** echo失败的提供者，healed后恢复 */
	public static class Bad extends EchoServiceImpl {
		/**
		 * Counts every echo call, failing or not, so the forking check can see that b was also
		 * called.
		 */
		static final AtomicInteger calls = new AtomicInteger();
		/**
		 * Read by the failback retry thread, hence volatile. While it is false every echo throws.
		 */
		static volatile boolean healed;
		/**
		 * Set by the first successful echo, so the test can poll until a background retry
		 * succeeds.
		 */
		static volatile String served;

		Bad() {
			super("b");
		}

		public String echo(String text) {
			calls.incrementAndGet();
			if (!healed) {
				throw new IllegalStateException("b down");
			}
			// The assignment yields the answer, so the same value is recorded and returned.
			return served = super.echo(text);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		int registryPort = NetUtils.getAvailablePort();
		// routeIdentity.level=1 is the process-wide value. Provider c sets no level of its own, so
		// it gets level 1 in the route tests.
		TestSettings.use("service.host=127.0.0.1\nregistry.host=127.0.0.1\nregistry.port=" + registryPort
				+ "\nrouteIdentity.level=1\n");

		RegistryServerStub.start(registryPort);
		// Seeded with the registry port. getAvailablePort can return a port it has already
		// returned if nothing has bound it yet, so the do-while retries until the set accepts a
		// new one.
		Set<Integer> used = new HashSet<Integer>(Arrays.asList(registryPort));
		for (int i = 0; i < ports.length; i++) {
			do {
				ports[i] = NetUtils.getAvailablePort();
			} while (!used.add(ports[i]));
		}
		// Each mode gets a on port 0 and Bad on port 1. CM.available instead gets a and d (port
		// 3), and d's connection is cut later.
		for (String mode : new String[] { "available", "failover", "failfast", "failsafe", "forking" }) {
			export(0, "CM." + mode, new EchoServiceImpl("a"));
			if (!"available".equals(mode)) {
				export(1, "CM." + mode, new Bad());
			}
		}
		export(3, "CM.available", new EchoServiceImpl("d"));
		// failback has only b, so the first call always fails and must be retried in the
		// background.
		export(1, "CM.failback", new Bad());
		for (int i = 0; i < 3; i++) {
			// Takes "a", "b" or "c" for i = 0, 1 or 2.
			String name = "abc".substring(i, i + 1);
			export(i, "LB.rr", new EchoServiceImpl(name));
			export(i, "LB.hash", new EchoServiceImpl(name));
			// c gets weight 0, so random selection should never pick it.
			export(i, "LB.random", new EchoServiceImpl(name), "weight", i == 2 ? "0" : "5");
			// Route attributes: a is zone east with level 5, b is zone west with level 10, and c
			// is zone "e.*" with the default level 1.
			for (String route : new String[] { "eq", "gt", "le", "regex", "tl", "param" }) {
				if (i == 0) {
					export(i, "R." + route, new EchoServiceImpl(name), "routeIdentity.zone", "east", "routeIdentity.level", "5");
				} else if (i == 1) {
					export(i, "R." + route, new EchoServiceImpl(name), "routeIdentity.zone", "west", "routeIdentity.level", "10");
				} else {
					export(i, "R." + route, new EchoServiceImpl(name), "routeIdentity.zone", "e.*");
				}
			}
		}
	}

	/**
	 * params are name/value pairs. An odd count makes params[p + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void export(int i, String service, EchoService impl, String... params) {
		ServiceConfig config = LocalConfig.of(service, ports[i]);
		for (int p = 0; p < params.length; p += 2) {
			config.addParam(params[p], params[p + 1]);
		}
		// Registers with the stub as well as exporting, because consumers built by refer know only
		// the service name.
		new ServiceExporter(config).exportAndRegistry(impl, EchoService.class);
	}

	/**
	 * No host or port is set, so the reference must get its providers from the registry.
	 */
	private static EchoService refer(String service, String... params) {
		ServiceConfig config = new ServiceConfig();
		config.setServiceName(service);
		for (int p = 0; p < params.length; p += 2) {
			config.addParam(params[p], params[p + 1]);
		}
		return (EchoService) new ServiceReference(config).get(EchoService.class);
	}

	/** 调用n次echo，返回回答的提供者名 */
	private static List<String> names(EchoService echo, int n) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			String answer = echo.echo("x");
			// Keeps the text before the first colon, so "a:x" gives "a". A null answer (failsafe,
			// failback) stays null. An answer without a colon would make substring throw.
			names.add(answer == null ? null : answer.substring(0, answer.indexOf(':')));
		}
		return names;
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	@Test(timeout = 30000)
	public void clusterModes() throws Exception {
		// available：不可用的提供者d（连接已断）被跳过；一致性哈希总选中d的参数也不会空转
		EchoService available = refer("CM.available", "loadbalance", "consistenthash");
		Set<String> reached = new HashSet<String>();
		for (int i = 0; i < 20; i++) {
			reached.add(available.echo("k" + i).substring(0, 1));
		}
		// Twenty distinct keys under consistent hashing reach both a and d while d is still
		// connected.
		assertEquals(set("a", "d"), reached);
		// Builds the same service key that d's reference is stored under and destroys that
		// reference. Afterwards every key must be answered by a, including the keys that hash to
		// d.
		String dKey = AbstractProtocol.serviceKey(URL.valueOf("netty://127.0.0.1:" + ports[3] + "/CM.available"));
		ServiceMgr.findRefService(dKey).destroy();
		for (int i = 0; i < 20; i++) {
			assertEquals("a:k" + i, available.echo("k" + i));
		}

		// failover：b失败后重试a
		assertEquals(Arrays.asList("a", "a", "a", "a"), names(refer("CM.failover", "cluster", "failover"), 4));

		// failfast：轮循到b时直接报错，不重试
		EchoService failfast = refer("CM.failfast", "cluster", "failfast");
		// With a and b taking turns, exactly one of the two calls reaches b and fails. failfast
		// does not retry it.
		int failures = 0;
		for (int i = 0; i < 2; i++) {
			try {
				assertEquals("a:x", failfast.echo("x"));
			} catch (RpcException e) {
				failures++;
			}
		}
		assertEquals(1, failures);

		// failsafe：b的失败被忽略，得到空结果
		assertEquals(set("a", null), new HashSet<String>(names(refer("CM.failsafe", "cluster", "failsafe"), 2)));

		// forking：a、b并行调用，a的成功先返回
		int before = Bad.calls.get();
		// With forks=2 each call goes to both a and b, so two calls must add 2 to b's count even
		// though a answers both.
		assertEquals(Arrays.asList("a", "a"), names(refer("CM.forking", "cluster", "forking", "forks", "2"), 2));
		// b's forked calls can still be running after a's answer returns, so the count is polled
		// for up to 5 seconds.
		for (int i = 0; i < 50 && Bad.calls.get() < before + 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(before + 2, Bad.calls.get());

		// failback：失败时返回空结果，之后定时重发直到成功
		assertNull(refer("CM.failback", "cluster", "failback").echo("later"));
		// From here Bad.echo succeeds. served is set only by a background retry, because the call
		// above has already returned null.
		Bad.healed = true;
		// Polls for up to 10 seconds for the retry to get through.
		for (int i = 0; i < 100 && Bad.served == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("b:later", Bad.served);
	}

	@Test(timeout = 30000)
	public void loadBalance() throws Exception {
		// Parses the three references from an in-memory XML document. XmlParser.getBean then
		// returns each proxy by its id.
		new XmlParser().parse(new ByteArrayInputStream(("<hsf>"
				+ "<reference id='rr' interface='" + IFACE + "' serviceName='LB.rr' loadbalance='roundrobin'/>"
				+ "<reference id='hash' interface='" + IFACE + "' serviceName='LB.hash' loadbalance='consistenthash'/>"
				+ "<reference id='random' interface='" + IFACE + "' serviceName='LB.random' loadbalance='random'/>"
				+ "</hsf>").getBytes("UTF-8")), null);

		// 轮循：每三次调用依次经过a、b、c
		List<String> rr = names((EchoService) XmlParser.getBean("rr"), 6);
		// The first three calls reach a, b and c in some order, and the next three repeat exactly
		// that order.
		assertEquals(set("a", "b", "c"), new HashSet<String>(rr.subList(0, 3)));
		assertEquals(rr.subList(0, 3), rr.subList(3, 6));

		// 一致性哈希：相同参数总到同一提供者，不同参数分散开
		EchoService hash = (EchoService) XmlParser.getBean("hash");
		Set<String> reached = new HashSet<String>();
		for (int i = 0; i < 20; i++) {
			String answer = hash.echo("k" + i);
			// The same argument twice must reach the same provider.
			assertEquals(answer, hash.echo("k" + i));
			reached.add(answer.substring(0, 1));
		}
		// Twenty keys must not all land on one provider.
		assertTrue(reached.size() > 1);

		// 随机按权重：权重为0的c不被选中
		assertEquals(set("a", "b"), new HashSet<String>(names((EchoService) XmlParser.getBean("random"), 40)));
	}

	@Test(timeout = 30000)
	public void routeFilters() throws Exception {
		// '&gt;' and '&lt;=' are XML escapes for > and <=. With the value threadlocal, the zone is
		// read from the RpcContext map. With param(1), it is compared with the echo argument.
		new XmlParser().parse(new ByteArrayInputStream(("<hsf>"
				+ "<reference id='eq' interface='" + IFACE + "' serviceName='R.eq'><routeFilter name='zone' value='east'/></reference>"
				+ "<reference id='gt' interface='" + IFACE + "' serviceName='R.gt'><routeFilter name='level' rule='&gt;' value='5'/></reference>"
				+ "<reference id='le' interface='" + IFACE + "' serviceName='R.le'><routeFilter name='level' rule='&lt;=' value='5'/></reference>"
				+ "<reference id='regex' interface='" + IFACE + "' serviceName='R.regex'><routeFilter name='zone' rule='regex' value='east'/></reference>"
				+ "<reference id='tl' interface='" + IFACE + "' serviceName='R.tl'><routeFilter name='zone' rule='equals' value='threadlocal'/></reference>"
				+ "<reference id='param' interface='" + IFACE + "' serviceName='R.param'><routeFilter name='zone' rule='equals' value='param(1)'/></reference>"
				+ "</hsf>").getBytes("UTF-8")), null);

		// a: zone=east level=5；b: zone=west level=10；c: zone=e.*（正则），level=1来自service.properties
		assertEquals(set("a"), new HashSet<String>(names((EchoService) XmlParser.getBean("eq"), 6)));
		// Level > 5 leaves only b (10). a (5) and c (1) fail the test.
		assertEquals(set("b"), new HashSet<String>(names((EchoService) XmlParser.getBean("gt"), 6)));
		// Level <= 5 admits a (5) and c (1).
		assertEquals(set("a", "c"), new HashSet<String>(names((EchoService) XmlParser.getBean("le"), 6)));
		// a's "east" matches, and so does c's "e.*" read as a pattern, while "west" does not. The
		// provider's value therefore acts as the pattern.
		assertEquals(set("a", "c"), new HashSet<String>(names((EchoService) XmlParser.getBean("regex"), 6)));

		EchoService tl = (EchoService) XmlParser.getBean("tl");
		for (int i = 0; i < 4; i++) {
			// zone=west is set in the context before every call and must route to b.
			RpcContext.getContext().getMap().put("zone", "west");
			assertEquals("b:x", tl.echo("x"));
		}

		EchoService param = (EchoService) XmlParser.getBean("param");
		for (int i = 0; i < 4; i++) {
			// The argument chooses the zone: "east" reaches a and "west" reaches b, on every
			// round.
			assertEquals("a:east", param.echo("east"));
			assertEquals("b:west", param.echo("west"));
		}
		// No provider has zone north, so the call must fail with RpcException.
		try {
			param.echo("north");
			fail("no provider in zone north");
		} catch (RpcException e) {
		}
	}
}
