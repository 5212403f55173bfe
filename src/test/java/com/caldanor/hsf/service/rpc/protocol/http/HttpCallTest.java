package com.caldanor.hsf.service.rpc.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.caldanor.hsf.config.parser.XmlParser;
import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.io.Bytes;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.impl.hessian.HessianSerialization;
import com.caldanor.hsf.service.common.utils.HttpClientUtil;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.transport.http.HttpServiceServlet;

/**
 * servlet容器中的http调用（服务和引用都由serviceconf XML配置）
 */
public class HttpCallTest {

	private static Server jetty;

	private static int port;

	/** 既不是请求的类，也不是服务方法的参数类型 */
	public static class Note implements Serializable {
		private static final long serialVersionUID = 1L;
		String text = "hi";
	}

	@BeforeClass
	public static void start() throws Exception {
		TestSettings.use("service.host=127.0.0.1\n");

		port = NetUtils.getAvailablePort();
		jetty = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/app");
		ServletHolder holder = new ServletHolder(HttpServiceServlet.class);
		holder.setInitParameter("handler", HttpServiceHandler.class.getName());
		// With context path /app, this mapping gives request paths of the form
		// /app/hsf/<serviceName>, which the raw request in the second test uses. The XML's context
		// and path attributes name the same two parts.
		context.addServlet(holder, "/hsf/*");
		jetty.setHandler(context);
		jetty.start();

		String svc = "interface=\"" + EchoService.class.getName() + "\" ";
		// The first service and reference are matched by serviceName. The second pair has no
		// serviceName and is matched by version 2.0. Each reference's id is the name later passed
		// to XmlParser.getBean.
		String xml = "<services protocol=\"http\" ip=\"127.0.0.1\" port=\"" + port + "\" context=\"app\" path=\"hsf\" timeout=\"5\">"
				+ "<service " + svc + "impl=\"com.caldanor.hsf.demo.EchoServiceImpl\" serviceName=\"HttpCallTest.echo\"/>"
				+ "<service " + svc + "impl=\"com.caldanor.hsf.demo.EchoServiceImpl\" version=\"2.0\"/>"
				+ "<reference " + svc + "id=\"httpEcho\" serviceName=\"HttpCallTest.echo\"/>"
				+ "<reference " + svc + "id=\"httpEcho2\" version=\"2.0\"/>"
				+ "</services>";
		// Parsing happens after jetty.start(), so the servlet is already serving when the XML
		// exports the services.
		new XmlParser().parse(new ByteArrayInputStream(xml.getBytes("utf-8")), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Test
	public void callsGoOverHttp() {
		EchoService echo = (EchoService) XmlParser.getBean("httpEcho");
		assertEquals("echo:hi", echo.echo("hi"));
		try {
			// The provider's exception reaches the caller as the same type with the same message,
			// so it can be caught as IllegalStateException.
			echo.fail("boom");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}
		// version 在查询串里，服务端要靠它找到 2.0 的服务
		assertEquals("echo:v2", ((EchoService) XmlParser.getBean("httpEcho2")).echo("v2"));
	}

	@Test
	public void requestOfAnotherClassIsReadAsMap() throws Exception {
		// Skips the client proxy. A Note is Hessian-serialized, zipped, and posted straight to the
		// service path, and the reply is unzipped and read back with Hessian the same way.
		HessianSerialization hessian = new HessianSerialization();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput output = hessian.serialize(bos);
		output.writeObject(new Note());
		output.flushBuffer();
		byte[] answer = HttpClientUtil.request("http://127.0.0.1:" + port + "/app/hsf/HttpCallTest.echo",
				Bytes.zip(bos.toByteArray()));
		Object result = hessian.deserialize(new ByteArrayInputStream(Bytes.unzip(answer))).readObject();
		// The servlet answers with an IOException object in the body. Note arrives on the server
		// as a HashMap of its fields, {text=hi}, and the message names that type and its content.
		assertEquals("Unsupported request: java.util.HashMap: {text=hi}", ((IOException) result).getMessage());
	}
}
