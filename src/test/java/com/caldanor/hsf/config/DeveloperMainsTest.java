package com.caldanor.hsf.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Assume;
import org.junit.Test;

import com.caldanor.hsf.config.parser.XmlParser;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.monitor.failurelog.FailureLogService;

/**
 * ContextLoaderListener.main打印本机地址；XmlParser.main读echoreference.xml建立引用echo
 */
public class DeveloperMainsTest {

	/**
	 * Capacity one: a second storeFailure before the test polls would make add throw
	 * IllegalStateException.
	 */
	static final BlockingQueue<List<Map<String, Object>>> STORED = new ArrayBlockingQueue<List<Map<String, Object>>>(1);

	public static class Store implements FailureLogService {
		public void storeFailure(List<Map<String, Object>> failureList) {
			STORED.add(failureList);
		}
	}

	@Test
	public void mainsPrintAddressesAndBuildEchoReference() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped so the printed text can be inspected, and restored in finally even
		// if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			ContextLoaderListener.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertFalse(printed.toString().contains("127.0.0.1"));

		// echoreference.xml直连127.0.0.1:2688
		ServiceConfig config = new ServiceConfig();
		config.setHost("127.0.0.1");
		config.setPort(2688);
		try {
			// If the port is taken, export throws RpcException and the test is skipped rather than
			// failed.
			new ServiceExporter(config).export(new Store(), FailureLogService.class);
		} catch (RpcException busy) {
			// 端口被占用（如示例web应用正在运行）
			Assume.assumeNoException(busy);
		}
		XmlParser.main(new String[0]);
		List<Map<String, Object>> batch = Collections.singletonList(Collections.<String, Object>singletonMap("k", "v"));
		((FailureLogService) XmlParser.getBean("echo")).storeFailure(batch);
		// poll does not wait, so this relies on storeFailure being synchronous: the provider has
		// stored the batch before the call returns. Equality is by list content, since the batch
		// crossed RPC.
		assertEquals(batch, STORED.poll());
	}
}
