/*
 * Tests deployment registration by ContextLoaderListener against RegistryServerStub. It also
 * provides assertRetryEndsOnStop, which the SCA and Spring listener tests reuse to check that a
 * listener's background registration thread ends when Jetty stops. The static block writes the
 * settings before any test runs. REGISTRY_PORT is already set when the block uses it, because
 * static initializers run in text order.
 */
package com.caldanor.hsf.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.stub.registry.RegistryServerStub;

/**
 * 设置registryServer.serviceName后，ContextLoaderListener启动时向注册中心登记部署信息，停止时注销
 */
public class DeploymentRegistrationTest {

	private static final int REGISTRY_PORT = NetUtils.getAvailablePort();

	static {
		TestSettings.use("service.host=127.0.0.1\nregistry.host=127.0.0.1\nregistry.port=" + REGISTRY_PORT
				+ "\nregistryServer.serviceName=SrrRegistryServer\ndeploy.appServer=testServer\ndeploy.components=echo-comp\n");
	}

	@Test
	public void listenerRegistersAndUnregistersDeployment() throws Exception {
		RegistryServerStub registry = RegistryServerStub.start(REGISTRY_PORT);
		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(Files.createTempDirectory("webapp").toString());
		context.addEventListener(new ContextLoaderListener());
		jetty.setHandler(context);
		try {
			jetty.start();
			// 登记在启动3秒后的线程里进行
			for (int i = 0; i < 100 && registry.getDeployments().isEmpty(); i++) {
				Thread.sleep(100);
			}
			// The record is keyed by the local host name, then "::", then the deploy.appServer
			// value.
			Map<String, String> record = registry.getDeployments().get(NetUtils.getHostName() + "::testServer");
			assertEquals("testServer", record.get("server"));
			assertEquals("echo-comp", record.get("components"));

			jetty.stop();
			// Checked right after stop returns, so unregistering must complete during shutdown,
			// not afterwards.
			assertTrue(registry.getDeployments().isEmpty());
		} finally {
			// Stops again so Jetty is shut down even when an assertion above failed before the
			// first stop.
			jetty.stop();
			registry.stop();
		}
	}

	/**
	 * 名字以listenerClass$开头的类正在运行的线程（监听器的注册线程）；刚启动的线程还没有栈，最多等5秒
	 */
	private static Thread registrationThread(Class<?> listenerClass) throws InterruptedException {
		// 500 rounds of 10 ms give the five seconds. A thread matches when any of its frames
		// belongs to a nested or anonymous class of the listener, and the first match found is
		// returned.
		for (int i = 0; i < 500; i++) {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : e.getValue()) {
					if (frame.getClassName().startsWith(listenerClass.getName() + "$")) {
						return e.getKey();
					}
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	/**
	 * 已启动的jetty中监听器的注册线程在运行，jetty停止后它结束
	 */
	public static void assertRetryEndsOnStop(Server jetty, Class<?> listenerClass) throws Exception {
		Thread retry = registrationThread(listenerClass);
		assertNotNull(retry);
		jetty.stop();
		// join waits at most 5 seconds and does not fail by itself; the isAlive check decides.
		retry.join(5000);
		assertFalse(retry.isAlive());
	}

	@Test
	public void retryStopsWhenContextStops() throws Exception {
		// 注册中心没有启动：登记一直失败，停止后重试线程结束
		Server jetty = new Server();
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(Files.createTempDirectory("webapp").toString());
		context.addEventListener(new ContextLoaderListener());
		jetty.setHandler(context);
		// The stub was never started in this test, so every registration attempt fails and the
		// retry thread keeps running until stop.
		jetty.start();
		assertRetryEndsOnStop(jetty, ContextLoaderListener.class);
	}
}
