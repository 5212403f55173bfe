/*
 * Copies the example web application to a temporary directory, starts it in Jetty and makes one
 * HTTP call through it. It then checks that stopping Jetty leaves ServiceMgr with no exported or
 * referenced keys. copyExample runs once before the test, since Jetty serves the copy rather than
 * the source tree.
 */
package com.caldanor.hsf.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Scanner;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.mgr.ServiceMgr;

/**
 * 示例web应用（example/）在Jetty中由ContextLoaderListener启动，服务发布、引用可调用，停止后全部注销
 */
public class ContextLoaderListenerTest {

	private static File webapp;

	@BeforeClass
	public static void copyExample() throws Exception {
		File dir = Files.createTempDirectory("webapp").toFile();
		TestSettings.use("service.host=127.0.0.1\n");
		// 复制示例web应用，netty端口换成空闲端口
		String port = "port=\"" + NetUtils.getAvailablePort() + "\"";
		webapp = new File(dir, "webapp");
		Path from = Paths.get("example/src/main/webapp");
		Stream<Path> files = Files.walk(from);
		for (Iterator<Path> it = files.iterator(); it.hasNext();) {
			Path file = it.next();
			// Relativizing against the source and resolving against the copy keeps the tree shape.
			// Files.walk lists a directory before its contents, so each target directory exists
			// before its files are written.
			Path to = webapp.toPath().resolve(from.relativize(file).toString());
			if (Files.isDirectory(file)) {
				Files.createDirectories(to);
			} else {
				String text = new String(Files.readAllBytes(file), "UTF-8");
				Files.write(to, text.replace("port=\"2688\"", port).getBytes("UTF-8"));
			}
		}
		files.close();
	}

	@Test
	public void exampleWebAppServesCallsAndStopsEverything() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(new WebAppContext(webapp.getAbsolutePath(), "/"));
		server.start();
		try {
			// The connector has no port set, so Jetty binds a free one, read back with
			// getLocalPort after start.
			InputStream in = new java.net.URL("http://127.0.0.1:" + connector.getLocalPort()
					+ "/call?id=hello&name=world").openStream();
			// The \A delimiter makes next() return the whole response body at once.
			assertEquals("hello, world", new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim());
			in.close();
		} finally {
			server.stop();
		}
		assertTrue(ServiceMgr.allExportKeys().isEmpty());
		assertTrue(ServiceMgr.allRefKeys().isEmpty());
	}
}
