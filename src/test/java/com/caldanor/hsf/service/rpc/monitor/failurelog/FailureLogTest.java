/*
 * Turns on failure logging with failurelog.url pointing at a Receiver that this test exports
 * itself. It then makes 101 echo calls that each throw and waits for the batch the Receiver gets.
 * PORT is chosen before the static block, so the settings and both exports share one netty port.
 * The batches queue hands each received list from the provider's thread to the test thread.
 */
package com.caldanor.hsf.service.rpc.monitor.failurelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

/**
 * failurelog=true 时失败的调用被收集，满 101 条即成批送到 failurelog.url 的 FailureLogService
 */
public class FailureLogTest {

	private static final int PORT = NetUtils.getAvailablePort();

	static {
		// The settings are applied in a static initializer, so they are in place before the test
		// creates any exporter or reference. The URL path is the same name that Receiver is
		// exported under.
		TestSettings.use("service.host=127.0.0.1\nfailurelog=true\nfailurelog.url=netty://127.0.0.1:" + PORT + "/FailureLogTest.log\n");
	}

	/**
	 * Capacity is ten. add throws IllegalStateException if more batches arrive before the test
	 * takes them.
	 */
	private static final BlockingQueue<List<Map<String, Object>>> batches = new ArrayBlockingQueue<List<Map<String, Object>>>(10);

	public static class Receiver implements FailureLogService {
		public void storeFailure(List<Map<String, Object>> failureList) {
			// Runs on a server thread, so the list is passed through the blocking queue instead of
			// being checked here.
			batches.add(failureList);
		}
	}

	private static ServiceConfig config(String name) {
		return LocalConfig.of(name, PORT);
	}

	@Test
	public void failedCallsReachTheServiceInOneBatch() throws Exception {
		new ServiceExporter(config("FailureLogTest.log")).export(new Receiver(), FailureLogService.class);
		new ServiceExporter(config("FailureLogTest.echo")).export(new EchoServiceImpl("p"), EchoService.class);
		EchoService echo = (EchoService) new ServiceReference(config("FailureLogTest.echo")).get(EchoService.class);

		// Exactly 101 failures, the batch size named in the class comment, so one full batch is
		// sent.
		for (int i = 0; i < 101; i++) {
			try {
				echo.fail("no " + i);
			} catch (RuntimeException expected) {
			}
		}
		// Waits up to five seconds; if no batch arrives by then, poll returns null.
		List<Map<String, Object>> batch = batches.poll(5, TimeUnit.SECONDS);
		assertEquals(101, batch.size());
		// Only the first entry is checked: it belongs to the first call, whose exception message
		// contains "no 0".
		assertEquals("FailureLogTest.echo", batch.get(0).get("serviceName"));
		assertEquals("fail", batch.get(0).get("method"));
		assertTrue(String.valueOf(batch.get(0).get("message")).contains("no 0"));
	}
}
