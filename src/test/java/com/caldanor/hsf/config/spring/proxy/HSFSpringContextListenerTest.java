/*
 * Starts Jetty with Spring's ContextLoaderListener loading provider.xml and
 * HSFSpringContextListener after it. The tests check that provider beans answer on PORT while
 * Jetty runs and stop answering after shutdown, and that the deployment-registration retry thread
 * ends on stop. The registry points at a free port with no server, so registration keeps failing
 * in both tests.
 */
package com.caldanor.hsf.config.spring.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.springframework.web.context.ContextLoaderListener;

import com.caldanor.hsf.config.DeploymentRegistrationTest;
import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

/**
 * Spring服务端：Jetty中Spring的ContextLoaderListener之后HSFSpringContextListener发布SpringProviderBean
 */
public class HSFSpringContextListenerTest {

	private static final int PORT = NetUtils.getAvailablePort();

	static {
		// 注册中心配置了但没有启动：登记部署组件一直失败
		TestSettings.use("registry.host=127.0.0.1\nregistry.port=" + NetUtils.getAvailablePort()
				+ "\nregistryServer.serviceName=SrrRegistryServer\n");
	}

	private static EchoService reference(String serviceName, String version) {
		ServiceConfig config = LocalConfig.of(serviceName, PORT);
		config.addParam("version", version);
		// A 1000 ms timeout keeps the call after shutdown from waiting long before it fails.
		config.addParam("timeout", "1000");
		return (EchoService) new ServiceReference(config).get(EchoService.class);
	}

	private static Server start() throws Exception {
		// test.port is set before Jetty starts the Spring context that loads provider.xml.
		System.setProperty("test.port", String.valueOf(PORT));
		Server server = new Server();
		ServletContextHandler context = new ServletContextHandler();
		context.setInitParameter("contextConfigLocation", "classpath:com/caldanor/hsf/config/spring/proxy/provider.xml");
		context.addEventListener(new ContextLoaderListener());
		context.addEventListener(new HSFSpringContextListener());
		server.setHandler(context);
		server.start();
		return server;
	}

	@Test
	public void providerBeansExportedOnStartAndStoppedOnShutdown() throws Exception {
		Server server = start();
		try {
			assertEquals("spring:hi", reference(EchoService.class.getName(), "1.0").echo("hi"));
			// The two references differ in service name and version; each reply prefix shows which
			// provider bean answered.
			assertEquals("given:hi", reference("given.echo", null).echo("hi"));
		} finally {
			server.stop();
		}
		try {
			// After stop the same call must raise RpcException; a normal return reaches fail with
			// the message.
			reference("given.echo", null).echo("hi");
			fail("service still exported after shutdown");
		} catch (RpcException expected) {
		}
	}

	@Test
	public void registrationRetryStopsOnShutdown() throws Exception {
		Server server = start();
		DeploymentRegistrationTest.assertRetryEndsOnStop(server, HSFSpringContextListener.class);
	}
}
