package com.caldanor.hsf.ws.axis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.loushang.ws.axis2.extended.DynamicAxisServlet;
import org.loushang.ws.axis2.extended.DynamicServiceMgr;

import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.stub.registry.RegistryServerStub;
import com.caldanor.hsf.ws.axis2.client.WebServiceClient;

/**
 * HSFWebServiceContextListener把WEB-INF/webservices中的服务发布到Axis2（Jetty中的AxisServlet）并登记到注册中心，
 * WebServiceClient按服务名经注册中心找到并调用。
 */
public class HSFWebServiceContextListenerTest {

	private static final int REGISTRY_PORT = NetUtils.getAvailablePort();
	/**
	 * WEB_PORT is declared after REGISTRY_PORT, so static initialization has already set the
	 * registry port when otherPort compares against it.
	 */
	private static final int WEB_PORT = otherPort();
	private static File webapp;

	// 两次取空闲端口可能得到同一个
	private static int otherPort() {
		int port = NetUtils.getAvailablePort();
		return port != REGISTRY_PORT ? port : otherPort();
	}

	static {
		try {
			webapp = Files.createTempDirectory("ws-webapp").toFile();
			// specialFindRegister只为别的服务指定注册中心：echoSoap仍从默认注册中心查找，echoSoap2经两个注册中心查找
			TestSettings.use("service.host=127.0.0.1\nregistry.host=127.0.0.1\nregistry.port=" + REGISTRY_PORT
					+ "\nwebservice.host=127.0.0.1\nwebservice.port=" + WEB_PORT
					+ "\nspecialFindRegister=other:extra;echoSoap2:main,again\nextra.host=127.0.0.1\nextra.port=1\n"
					+ "main.host=127.0.0.1\nmain.port=" + REGISTRY_PORT + "\nagain.host=127.0.0.1\nagain.port=" + REGISTRY_PORT
					+ "\n");
			File dir = new File(webapp, "WEB-INF/webservices");
			dir.mkdirs();
			Files.write(new File(dir, "echo.xml").toPath(), ("<webservices><service serviceName=\"echoSoap\""
					+ " interface=\"com.caldanor.hsf.demo.EchoService\" impl=\"com.caldanor.hsf.demo.EchoServiceImpl\""
					+ " toRegistry=\"true\"/><service serviceName=\"echoSoap2\" interface=\"com.caldanor.hsf.demo.EchoService\""
					+ " impl=\"com.caldanor.hsf.demo.EchoServiceImpl\" toRegistry=\"true\"/></webservices>").getBytes("UTF-8"));
		} catch (Exception e) {
			// Wraps the checked exception, so a failure here stops class initialization.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void soapServiceIsCalledByNameThroughTheRegistry() throws Throwable {
		// The registry is started before the server, because the listener registers the services
		// with it.
		RegistryServerStub registry = RegistryServerStub.start(REGISTRY_PORT);
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(WEB_PORT);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// The resource base is the temporary directory, which is where the listener finds
		// WEB-INF/webservices/echo.xml.
		context.setResourceBase(webapp.getAbsolutePath());
		context.addEventListener(new HSFWebServiceContextListener());
		ServletHolder axis2 = new ServletHolder(new DynamicAxisServlet());
		// Init order 1 makes Jetty initialize the Axis2 servlet at startup instead of on the first
		// request.
		axis2.setInitOrder(1);
		context.addServlet(axis2, "/services/*");
		server.setHandler(context);
		server.start();
		try {
			WebServiceClient client = new WebServiceClient("echoSoap");
			assertEquals("echo:hi", firstEcho(client, "hi"));
			// 同一客户端再次调用复用其调用链，只订阅一次
			assertEquals("echo:again", echo(client, "again"));
			assertEquals(1, registry.getSubscriberCount("echoSoap"));
			// 经两个注册中心查找时，第二次调用仍找到提供者
			WebServiceClient client2 = new WebServiceClient("echoSoap2");
			assertEquals("echo:one", firstEcho(client2, "one"));
			assertEquals("echo:two", echo(client2, "two"));
			// 在SOAP请求的处理中调用时客户端用服务端的Axis2上下文：每次调用后移除其临时服务
			ConfigurationContext axis2Context = DynamicServiceMgr.getInstance().getConfiguration();
			MessageContext current = new MessageContext();
			current.setConfigurationContext(axis2Context);
			MessageContext.setCurrentMessageContext(current);
			try {
				int services = axis2Context.getAxisConfiguration().getServices().size();
				assertEquals("echo:inner", echo(client, "inner"));
				assertEquals(services, axis2Context.getAxisConfiguration().getServices().size());
			} finally {
				MessageContext.setCurrentMessageContext(null);
			}
			// 监听器停止时注销其登记的地址
			server.stop();
			assertTrue(registry.lookup("echoSoap").isEmpty());
		} finally {
			// The server was already stopped once above. This second stop, and the registry stop,
			// cover the path where an earlier assertion threw.
			server.stop();
			registry.stop();
		}
	}

	// 监听器至少3秒后才发布，注册中心再推送地址：第一次调用在此之前失败时重试
	private static Object firstEcho(WebServiceClient client, String text) throws Throwable {
		// Up to 101 attempts, 200 ms apart (about 20 seconds), before the last error is rethrown.
		for (int i = 0;; i++) {
			try {
				return echo(client, text);
			} catch (Throwable t) {
				if (i == 100) {
					throw t;
				}
				Thread.sleep(200);
			}
		}
	}

	private static Object echo(WebServiceClient client, String text) throws Throwable {
		// invoke takes the method name, the arguments and their types, and returns an array whose
		// first element is the result.
		return client.invoke("echo", new Object[] { text }, new Class[] { String.class })[0];
	}
}
