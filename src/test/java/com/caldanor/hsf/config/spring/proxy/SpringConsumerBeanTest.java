/*
 * Exports EchoServiceImpl named p on a free port, then loads consumer.xml with Spring. It checks
 * that the echo and given beans reach that provider: name() answers synchronously, while echo()
 * returns null at once and its reply "p:hi" arrives through Replies. The test.port system property
 * is set to the provider's port before the XML is loaded.
 */
package com.caldanor.hsf.config.spring.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;

/**
 * Spring引用端：Spring XML中的SpringConsumerBean是可用的代理（同步方法、带回调的异步方法）
 */
public class SpringConsumerBeanTest {

	/**
	 * Static so every Replies instance, however it is created, reports to the one queue the test
	 * polls.
	 */
	private static final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();

	public static class Replies implements Callback {
		public void onMessage(Object response) {
			replies.add(response);
		}

		public void onException(Throwable throwable) {
			replies.add(throwable);
		}
	}

	@Test
	public void consumerBeanIsWorkingProxy() throws Exception {
		int port = NetUtils.getAvailablePort();
		ServiceConfig config = LocalConfig.of(EchoService.class.getName(), port);
		config.addParam("version", "1.0");
		new ServiceExporter(config).export(new EchoServiceImpl("p"), EchoService.class);

		System.setProperty("test.port", String.valueOf(port));
		GenericXmlApplicationContext spring = new GenericXmlApplicationContext("classpath:com/caldanor/hsf/config/spring/proxy/consumer.xml");
		try {
			EchoService echo = spring.getBean("echo", EchoService.class);
			assertEquals("p", echo.name());
			assertNull(echo.echo("hi"));
			// Waits up to 5 seconds for the callback; if nothing arrives, poll returns null and
			// the comparison fails.
			assertEquals("p:hi", replies.poll(5, TimeUnit.SECONDS));
			assertEquals("p", spring.getBean("given", EchoService.class).name());
		} finally {
			spring.close();
		}
	}
}
