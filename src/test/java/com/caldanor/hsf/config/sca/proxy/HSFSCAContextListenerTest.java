/*
 * Tests HSFSCAContextListener in Jetty. One test writes an SCA service definition under
 * WEB-INF/scaservices in a temporary web root, starts the listener and calls the exported service
 * through a plain ServiceReference. The other checks that the listener's deployment-registration
 * retry thread ends on shutdown. The static block points the registry at a free port where nothing
 * listens, so registration keeps failing and the retry thread stays alive until Jetty stops.
 */
package com.caldanor.hsf.config.sca.proxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.caldanor.hsf.config.DeploymentRegistrationTest;
import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

/**
 * Jetty中HSFSCAContextListener读取WEB-INF/scaservices/**.xml，把SCA组件发布为服务
 */
public class HSFSCAContextListenerTest {

	static {
		// 注册中心配置了但没有启动：登记部署组件一直失败
		TestSettings.use("registry.host=127.0.0.1\nregistry.port=" + NetUtils.getAvailablePort()
				+ "\nregistryServer.serviceName=SrrRegistryServer\n");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scaComponentExportedAndCalled() throws Exception {
		// The same port is written into the XML and dialled by the reference, so both sides agree.
		int port = NetUtils.getAvailablePort();
		File webapp = tmp.getRoot();
		File dir = new File(webapp, "WEB-INF/scaservices/echo");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "echo.xml"));
		out.write(("<services><service interface=\"" + EchoService.class.getName() + "\" refScaComponent=\"echoComponent\">"
				+ "<serviceName>sca.echo</serviceName><version>2.0</version><host>127.0.0.1</host><port>" + port
				+ "</port></service></services>").getBytes("UTF-8"));
		out.close();

		Server server = new Server();
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(webapp.getAbsolutePath());
		context.addEventListener(new HSFSCAContextListener());
		server.setHandler(context);
		server.start();
		try {
			// The reference asks for version 2.0, matching the XML, to reach this service.
			ServiceConfig config = LocalConfig.of("sca.echo", port);
			config.addParam("version", "2.0");
			EchoService echo = (EchoService) new ServiceReference(config).get(EchoService.class);
			assertEquals("echo:hi", echo.echo("hi"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void registrationRetryStopsOnShutdown() throws Exception {
		Server server = new Server();
		ServletContextHandler context = new ServletContextHandler();
		// The empty temporary root holds no service definitions; only the registration thread
		// matters here.
		context.setResourceBase(tmp.getRoot().getAbsolutePath());
		context.addEventListener(new HSFSCAContextListener());
		server.setHandler(context);
		server.start();
		DeploymentRegistrationTest.assertRetryEndsOnStop(server, HSFSCAContextListener.class);
	}
}
