package com.caldanor.hsf.service.rpc.transcation.humanredo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.DBUtil;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.bootstrap.MethodConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

/**
 * J16：没有回调的异步调用失败后存入 HSF_FAILURE_INVOKE，服务可用后 redo 重新调用并删除该行
 */
public class StoreFailureTest {

	private static final int PORT = NetUtils.getAvailablePort();

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.use("service.host=127.0.0.1\n");
		Connection c = DBUtil.getConnection();
		c.createStatement().execute("RUNSCRIPT FROM 'classpath:hsf-schema.sql'");
		c.close();
	}

	private static ServiceConfig config(String name) {
		return LocalConfig.of(name, PORT);
	}

	private static String storedId() throws Exception {
		Connection c = DBUtil.getConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM HSF_FAILURE_INVOKE WHERE METHOD = 'echo'");
		String id = rs.next() ? rs.getString(1) : null;
		c.close();
		return id;
	}

	@Test
	public void failedAsyncCallIsStoredAndRedone() throws Exception {
		new ServiceExporter(config("StoreFailureTest.other")).export(new EchoServiceImpl("o"), EchoService.class);
		ServiceConfig ref = config("StoreFailureTest.echo");
		MethodConfig mc = new MethodConfig();
		mc.setName("echo");
		mc.setAsync(true);
		mc.setStoreFailure(true);
		Map<String, MethodConfig> methods = new HashMap<String, MethodConfig>();
		methods.put("echo", mc);
		ref.setMethods(methods);
		EchoService echo = (EchoService) new ServiceReference(ref).get(EchoService.class);

		// 服务还没有发布：服务端回答404，失败的调用被保存
		echo.echo("a");
		String id = null;
		for (int i = 0; i < 50 && id == null; i++) {
			Thread.sleep(100);
			id = storedId();
		}
		assertNotNull(id);

		new ServiceExporter(config("StoreFailureTest.echo")).export(new EchoServiceImpl("p"), EchoService.class);
		FailureMgrFactory.getInstance().getFailureMgrAgent().redo(id);
		assertEquals(null, storedId());
	}
}
