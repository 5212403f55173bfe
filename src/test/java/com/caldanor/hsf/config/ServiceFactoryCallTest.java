/*
 * Loads one generated XML file through ServiceFactory.loadDefinitions, which exports five services
 * on PORT and builds references to them. The tests then call those references synchronously and
 * asynchronously. The named subclasses give each provider its own reply prefix, so a reply shows
 * which version, group or service name was reached. Asynchronous results go to Recorder, named in
 * the XML as callback, which puts values and exceptions into the shared EVENTS queue the tests
 * poll. The last test skips ServiceFactory and talks to the same port through a raw exchange
 * client.
 */
package com.caldanor.hsf.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.exchange.ExchangeClient;
import com.caldanor.hsf.service.rpc.exchange.MessageExchanger;
import com.caldanor.hsf.service.rpc.exchange.impl.Request;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyClientHandler;
import com.caldanor.hsf.service.transport.TransportException;

/**
 * serviceconf下的XML经ServiceFactory发布并引用，同步与异步（回调）调用
 */
public class ServiceFactoryCallTest {

	public static class V2 extends EchoServiceImpl {
		public V2() { super("v2"); }
	}

	public static class G1 extends EchoServiceImpl {
		public G1() { super("g1"); }
	}

	public static class Slow extends EchoServiceImpl {
		public String echo(String text) {
			// Sleeping 2 seconds exceeds the 1 second timeout set on the services root, so the
			// slow reference's callback sees a timeout; interruption is ignored.
			try { Thread.sleep(2000); } catch (InterruptedException e) { }
			return super.echo(text);
		}
	}

	/** 同名重载的方法 */
	public interface Greeter {
		String greet(String name);

		String greet(String name, String title);
	}

	public static class Hi implements Greeter {
		public String greet(String name) { return "hi " + name; }

		public String greet(String name, String title) { return "hi " + title + " " + name; }
	}

	static final int PORT = NetUtils.getAvailablePort();

	static final BlockingQueue<Object> EVENTS = new LinkedBlockingQueue<Object>();

	public static class Recorder implements Callback {
		public void onMessage(Object response) { EVENTS.add(response); }
		public void onException(Throwable throwable) { EVENTS.add(throwable); }
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@BeforeClass
	public static void load() throws Exception {
		// A temp file is created, then replaced by a directory of the same name, to get a unique
		// empty directory.
		File dir = File.createTempFile("serviceconf", "");
		dir.delete();
		dir.mkdirs();
		TestSettings.use("service.host=127.0.0.1\n");
		String echo = "interface=\"" + EchoService.class.getName() + "\"";
		String impl = " impl=\"" + ServiceFactoryCallTest.class.getName() + "$";
		String cb = " async=\"true\" callback=\"" + Recorder.class.getName() + "\"/>";
		// 根上的timeout（秒）各引用都用；slow在最后，前面的引用不能改掉它
		write(new File(dir, "echo.xml"), "<services ip=\"127.0.0.1\" port=\"" + PORT + "\" timeout=\"1\">"
				+ "<service " + echo + " impl=\"" + EchoServiceImpl.class.getName() + "\"/>"
				+ "<service " + echo + impl + "V2\" version=\"2.0\"/>"
				+ "<service " + echo + impl + "G1\" group=\"g1\"/>"
				+ "<service " + echo + impl + "Slow\" serviceName=\"slow\"/>"
				+ "<service interface=\"" + Greeter.class.getName() + "\"" + impl + "Hi\"/>"
				+ "<reference id=\"greeter\" interface=\"" + Greeter.class.getName() + "\">"
				+ "<method name=\"greet\" parameterTypes=\"java.lang.String\" async=\"true\"/></reference>"
				+ "<reference id=\"echo\" " + echo + "/>"
				+ "<reference id=\"echoV2\" " + echo + " version=\"2.0\"/>"
				+ "<reference id=\"echoG1\" " + echo + " group=\"g1\"/>"
				+ "<reference id=\"async\" " + echo + "><method name=\"echo\"" + cb + "<method name=\"fail\"" + cb + "</reference>"
				+ "<reference id=\"slow\" " + echo + " serviceName=\"slow\"><method name=\"echo\"" + cb + "</reference>"
				+ "</services>");
		ServiceFactory.loadDefinitions(dir.getAbsolutePath(), null);
	}

	@Test
	public void syncCallsReturnValuesAndProviderExceptions() throws Throwable {
		EchoService echo = (EchoService) ServiceFactory.getService("echo");
		assertEquals("echo:hi", echo.echo("hi"));
		// The generic invoke path with null arguments reaches name(), so the default provider
		// answers "echo".
		assertEquals("echo", ServiceFactory.getServiceRef("echo").invoke("name", null));
		try {
			echo.fail("boom");
			fail();
		} catch (RpcException e) {
			// The provider's IllegalStateException arrives as the cause of an RpcException with
			// its message intact. fail() throws AssertionError, which this catch does not swallow.
			assertTrue(e.getCause() instanceof IllegalStateException);
			assertEquals("boom", e.getCause().getMessage());
		}
		assertEquals("v2:hi", ((EchoService) ServiceFactory.getService("echoV2")).echo("hi"));
		assertEquals("g1:hi", ((EchoService) ServiceFactory.getService("echoG1")).echo("hi"));
	}

	@Test
	public void configOfOneOverloadStays() {
		// 只配了greet(String)为异步，另一个同名方法的默认配置不能盖掉它
		assertNull(((Greeter) ServiceFactory.getService("greeter")).greet("ann"));
	}

	@Test
	public void asyncCallbackGetsValueFailureAndTimeout() throws Exception {
		EchoService async = (EchoService) ServiceFactory.getService("async");
		// The asynchronous call returns at once; its value comes only through the callback,
		// awaited for up to 5 seconds.
		async.echo("hi");
		assertEquals("echo:hi", EVENTS.poll(5, TimeUnit.SECONDS));
		async.fail("bad");
		Object failure = EVENTS.poll(5, TimeUnit.SECONDS);
		// On the asynchronous path the callback gets the provider's IllegalStateException itself,
		// not wrapped in RpcException as on the synchronous path.
		assertTrue(String.valueOf(failure), failure instanceof IllegalStateException);
		((EchoService) ServiceFactory.getService("slow")).echo("late");
		Object timeout = EVENTS.poll(5, TimeUnit.SECONDS);
		// The slow provider takes 2 seconds against a 1 second timeout, so the callback gets an
		// RpcException well within the 5 second poll.
		assertTrue(String.valueOf(timeout), timeout instanceof RpcException);
	}

	@Test
	public void requestThatCannotBeWrittenFailsAtOnce() throws Exception {
		// 写不出去的请求（这里是编码失败）不能当作已发送
		ExchangeClient client = MessageExchanger.connect(new URL("netty", "127.0.0.1", PORT), new NettyClientHandler());
		Request request = new Request();
		// The SERIALIZER header set to none is what makes encoding fail.
		request.getHeaders().put("SERIALIZER", "none");
		try {
			// The test passes only if request throws TransportException; a normal return reaches
			// fail().
			client.request(request, 1000);
			fail();
		} catch (TransportException expected) {
		} finally {
			// The client is closed in every case so its connection does not outlive the test.
			client.close();
		}
	}
}
