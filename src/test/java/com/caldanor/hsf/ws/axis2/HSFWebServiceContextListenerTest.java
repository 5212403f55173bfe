package com.caldanor.hsf.ws.axis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.loushang.ws.axis2.extended.DynamicAxisServlet;

import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.stub.registry.RegistryServerStub;
import com.caldanor.hsf.ws.axis2.client.WebServiceClient;

/**
 * J20：HSFWebServiceContextListener把WEB-INF/webservices中的服务发布到Axis2（Jetty中的AxisServlet）并登记到注册中心，
 * WebServiceClient按服务名经注册中心找到并调用。
 */
public class HSFWebServiceContextListenerTest {

	private static final int REGISTRY_PORT = NetUtils.getAvailablePort();
	private static final int WEB_PORT = NetUtils.getAvailablePort();
	private static File webapp;

	static {
		try {
			webapp = Files.createTempDirectory("ws-webapp").toFile();
			// specialFindRegister只为别的服务指定注册中心：本服务仍从默认注册中心查找
			TestSettings.use("service.host=127.0.0.1\nregistry.host=127.0.0.1\nregistry.port=" + REGISTRY_PORT
					+ "\nwebservice.host=127.0.0.1\nwebservice.port=" + WEB_PORT
					+ "\nspecialFindRegister=other:extra\nextra.host=127.0.0.1\nextra.port=1\n");
			File dir = new File(webapp, "WEB-INF/webservices");
			dir.mkdirs();
			Files.write(new File(dir, "echo.xml").toPath(), ("<webservices><service serviceName=\"echoSoap\""
					+ " interface=\"com.caldanor.hsf.demo.EchoService\" impl=\"com.caldanor.hsf.demo.EchoServiceImpl\""
					+ " toRegistry=\"true\"/></webservices>").getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void soapServiceIsCalledByNameThroughTheRegistry() throws Throwable {
		RegistryServerStub registry = RegistryServerStub.start(REGISTRY_PORT);
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(WEB_PORT);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(webapp.getAbsolutePath());
		context.addEventListener(new HSFWebServiceContextListener());
		ServletHolder axis2 = new ServletHolder(new DynamicAxisServlet());
		axis2.setInitOrder(1);
		context.addServlet(axis2, "/services/*");
		server.setHandler(context);
		server.start();
		try {
			// 监听器至少3秒后才发布，注册中心再推送地址
			WebServiceClient client = new WebServiceClient("echoSoap");
			Object[] ret = null;
			for (int i = 0; ret == null; i++) {
				try {
					ret = client.invoke("echo", new Object[] { "hi" }, new Class[] { String.class });
				} catch (Throwable t) {
					if (i == 100) {
						throw t;
					}
					Thread.sleep(200);
				}
			}
			assertEquals("echo:hi", ret[0]);
			// 监听器停止时注销其登记的地址
			server.stop();
			assertTrue(registry.lookup("echoSoap").isEmpty());
		} finally {
			server.stop();
			registry.stop();
		}
	}
}
