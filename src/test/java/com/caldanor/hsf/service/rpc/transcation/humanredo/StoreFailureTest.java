/*
 * Covers the store-and-redo path for failed calls. An async echo with storeFailure set is made
 * before its service exists; this leaves a row in HSF_FAILURE_INVOKE, which redo later replays and
 * deletes. Other tests check three more cases: store throws when the message is too long for its
 * column; TestAgent can redo a call it stored; and the DBUtil pool hands a returned connection to
 * a thread waiting for one. Every service here shares PORT, and the schema is built once before
 * the tests.
 */
package com.caldanor.hsf.service.rpc.transcation.humanredo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.DBUtil;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.bootstrap.MethodConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

/**
 * 没有回调的异步调用失败后存入 HSF_FAILURE_INVOKE，服务可用后 redo 重新调用并删除该行
 */
public class StoreFailureTest {

	private static final int PORT = NetUtils.getAvailablePort();

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.use("service.host=127.0.0.1\n");
		Connection c = DBUtil.getConnection();
		// H2's RUNSCRIPT creates HSF_FAILURE_INVOKE from the classpath script; storedId reads that
		// table.
		c.createStatement().execute("RUNSCRIPT FROM 'classpath:hsf-schema.sql'");
		c.close();
	}

	private static ServiceConfig config(String name) {
		return LocalConfig.of(name, PORT);
	}

	/**
	 * Returns the ID of a stored row for method echo, or null when there is none. It does not
	 * filter by service name.
	 */
	private static String storedId() throws Exception {
		Connection c = DBUtil.getConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM HSF_FAILURE_INVOKE WHERE METHOD = 'echo'");
		String id = rs.next() ? rs.getString(1) : null;
		c.close();
		return id;
	}

	@Test
	public void failedAsyncCallIsStoredAndRedone() throws Exception {
		// Only a different service is exported on PORT at first. The echo call therefore reaches a
		// running server that has no StoreFailureTest.echo.
		new ServiceExporter(config("StoreFailureTest.other")).export(new EchoServiceImpl("o"), EchoService.class);
		ServiceConfig ref = config("StoreFailureTest.echo");
		MethodConfig mc = new MethodConfig();
		mc.setName("echo");
		mc.setAsync(true);
		mc.setStoreFailure(true);
		Map<String, MethodConfig> methods = new HashMap<String, MethodConfig>();
		methods.put("echo", mc);
		// MethodConfig entries are keyed by method name, so only echo is async and stored on
		// failure.
		ref.setMethods(methods);
		EchoService echo = (EchoService) new ServiceReference(ref).get(EchoService.class);

		// 服务还没有发布：服务端回答404，失败的调用被保存
		echo.echo("a");
		String id = null;
		// Being async, the echo call returns before its failure is known and the row is written
		// later. The test polls up to 50 times, 100 ms apart (about five seconds).
		for (int i = 0; i < 50 && id == null; i++) {
			Thread.sleep(100);
			id = storedId();
		}
		assertNotNull(id);

		new ServiceExporter(config("StoreFailureTest.echo")).export(new EchoServiceImpl("p"), EchoService.class);
		// redo replays the stored call now that StoreFailureTest.echo is exported. The next
		// assertion checks right away, without polling, that the row is gone.
		FailureMgrFactory.getInstance().getFailureMgrAgent().redo(id);
		assertEquals(null, storedId());
	}

	private static RpcInvocation invocation(String serviceName) throws Exception {
		// Builds an invocation by hand: echo with argument "x", and a netty URL on PORT for the
		// given service name.
		RpcInvocation invocation = new RpcInvocation(EchoService.class.getMethod("echo", String.class), new Object[] { "x" });
		invocation.setUrl(new URL("netty", "127.0.0.1", PORT, serviceName));
		return invocation;
	}

	@Test
	public void failureThatCannotBeStoredIsReported() throws Exception {
		// MESSAGE是VARCHAR(2000)，更长的异常信息写不进去
		char[] message = new char[2001];
		// 2001 characters is one more than the VARCHAR(2000) MESSAGE column holds.
		Arrays.fill(message, 'm');
		try {
			// A failed insert must surface as a RuntimeException; reaching fail() would mean a row
			// was written.
			DBFailureMgrAgent.getInstance().store(invocation("StoreFailureTest.long"), new IllegalStateException(new String(message)));
			fail("no row was stored");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void fileAgentRedoesStoredCall() throws Exception {
		new ServiceExporter(config("StoreFailureTest.file")).export(new EchoServiceImpl("f"), EchoService.class);
		// The id returned by store names the directory that is cleaned up. redo runs inside try,
		// so the cleanup happens even when redo throws.
		String id = TestAgent.getInstance().store(invocation("StoreFailureTest.file"), new IllegalStateException("x"));
		String dir = "D:\\workspace\\rtf\\failure\\" + id;
		try {
			TestAgent.getInstance().redo(id);
		} finally {
			// The two files are deleted first because File.delete does not remove a directory that
			// still has entries.
			new File(dir + "\\a.meta").delete();
			new File(dir + "\\b.data").delete();
			new File(dir).delete();
		}
	}

	@Test
	public void closedConnectionReachesWaitingThread() throws Exception {
		// 连接池默认最多5个连接：全部取出后再取的线程等待，归还一个后它拿到连接
		final List<Connection> taken = new ArrayList<Connection>();
		for (int i = 0; i < 5; i++) {
			taken.add(DBUtil.getConnection());
		}
		Thread waiter = new Thread() {
			public void run() {
				DBUtil.closeConnection(DBUtil.getConnection());
			}
		};
		// Daemon threads, so a thread still blocked after the test does not keep the JVM running.
		waiter.setDaemon(true);
		waiter.start();
		// The sleep lets the waiter reach its blocking getConnection before any connection is
		// returned. Without it, the closer could return them first and the wait would never
		// happen.
		Thread.sleep(500);
		Thread closer = new Thread() {
			public void run() {
				for (Connection c : taken) {
					DBUtil.closeConnection(c);
				}
			}
		};
		closer.setDaemon(true);
		closer.start();
		// Each join waits at most five seconds; the assertion then fails if either thread is still
		// running.
		waiter.join(5000);
		closer.join(5000);
		assertTrue(!waiter.isAlive() && !closer.isAlive());
	}
}
