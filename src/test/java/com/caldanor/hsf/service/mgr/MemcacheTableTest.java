/*
 * Exports one service name on two ports with memcached as the service table, then unexports them
 * one at a time. It checks the per-service address list, all_service_key, enable_invoker_list and
 * the service's _unable list after each step.
 */
package com.caldanor.hsf.service.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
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

/**
 * useMemcache=true: exports and unexports keep the service table in memcached (127.0.0.1:11211 must run).
 */
public class MemcacheTableTest {

	@BeforeClass
	public static void settings() {
		// Applied once before any export, because exports write to memcached only when useMemcache
		// is on.
		TestSettings.use("service.host=127.0.0.1\nuseMemcache=true\nmemcache.servers=127.0.0.1:11211\n");
	}

	@Test
	public void exportAndUnexportKeepTheTable() {
		int port = NetUtils.getAvailablePort();
		// memcached outlives the test: a name of this run alone
		String name = "MemcacheTableTest" + port;
		export(name, port);
		int port2 = NetUtils.getAvailablePort();
		export(name, port2);

		// The table's service key is the name with ":0.0.0" appended.
		String key = name + ":0.0.0";
		String address = "127.0.0.1:" + port;
		assertTrue(CacheManager.get(key, List.class).contains(address));
		assertTrue(CacheManager.get("all_service_key", List.class).contains(key));
		assertTrue(CacheManager.get("enable_invoker_list", List.class).contains("netty:" + address));
		// After export the _unable list exists and is empty, not missing.
		assertEquals(new ArrayList<Object>(), CacheManager.get(key + "_unable", List.class));

		// one of two providers stops: the key and its _unable list stay
		ServiceMgr.findExportService("netty/" + port + "/" + name + ":1.0").unexport();
		// Only this provider's address is removed, while the service stays listed.
		assertFalse(CacheManager.get(key, List.class).contains(address));
		assertTrue(CacheManager.get("all_service_key", List.class).contains(key));
		assertEquals(new ArrayList<Object>(), CacheManager.get(key + "_unable", List.class));

		// The export key has the form "netty/<port>/<name>:1.0".
		ServiceMgr.findExportService("netty/" + port2 + "/" + name + ":1.0").unexport();
		// Holds only if nothing else in this JVM is still exported.
		assertTrue(ServiceMgr.allExportKeys().isEmpty());
		// After the last provider leaves, the address list is empty but still present, the service
		// leaves all_service_key and its _unable list is deleted.
		assertTrue(CacheManager.get(key, List.class).isEmpty());
		assertFalse(CacheManager.get("all_service_key", List.class).contains(key));
		assertNull(CacheManager.get(key + "_unable", List.class));
	}

	private static void export(String name, int port) {
		ServiceConfig config = LocalConfig.of(name, port);
		// Each provider is named "p" plus its port.
		new ServiceExporter(config).export(new EchoServiceImpl("p" + port), EchoService.class);
	}
}
