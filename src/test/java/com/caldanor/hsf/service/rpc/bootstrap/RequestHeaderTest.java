/*
 * Checks that values the consumer puts into RequestHeader reach the provider during one call and
 * are gone for later calls, including after a call that fails on the server. HeaderEcho reads the
 * headers on the provider side and joins them with "|" in a fixed order. The test first sets
 * several values and checks what the provider sees. It then makes a failing call and checks that
 * the next call sees none of the earlier values.
 */
package com.caldanor.hsf.service.rpc.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 消费端RequestHeader放的值，提供端在调用中从RpcContext读到，调用后（出错也一样）不再留存
 */
public class RequestHeaderTest {

	static {
		// 只有一个处理线程，前一个请求留下的头信息一定会被下一个请求看到
		TestSettings.use("service.host=127.0.0.1\nnettyServerPoolSize=1\n");
	}

	/** 回答调用中看到的请求头 */
	public static class HeaderEcho extends EchoServiceImpl {
		public String echo(String text) {
			// The asserted strings require missing entries to read as empty text from
			// getPermission and getString, but as null from getPermissionObject: "limits" prints
			// as "null" while the other fields stay empty.
			return RequestHeader.getPermission("role") + "|" + RequestHeader.getPermissionObject("limits") + "|"
					+ RequestHeader.getString("transactonId") + "|" + RequestHeader.getPermission("obj_limits");
		}
	}

	@Test
	public void providerSeesHeadersOnlyDuringTheCall() throws Throwable {
		ServiceConfig config = LocalConfig.of("RequestHeaderTest.echo", NetUtils.getAvailablePort());
		new ServiceExporter(config).export(new HeaderEcho(), EchoService.class);
		ServiceReference reference = new ServiceReference(config);
		EchoService echo = (EchoService) reference.get(EchoService.class);

		Map<String, Integer> limits = new HashMap<String, Integer>();
		limits.put("level", 3);
		RequestHeader.putPermission("role", "admin");
		RequestHeader.putPermission("limits", limits);
		// 只去掉这一项，其他权限还在
		RequestHeader.putPermission("dept", "sales");
		RequestHeader.removePermission("dept");
		RequestHeader.putString("transactonId", "tx-1");
		// The fields in order are role, the limits map (HashMap's toString gives {level=3}),
		// transactonId, and obj_limits, which was never set and so reads as empty.
		assertEquals("admin|{level=3}|tx-1|", echo.echo(""));

		// 服务端出错的请求带着头信息，之后的请求不应再看到它们
		RequestHeader.putPermission("role", "guest");
		try {
			// Invoking a method name the interface does not have makes the call fail on the
			// server, and the consumer gets an RpcException; this request still carried the
			// "guest" role.
			reference.invoke("noSuchMethod", new Object[] {""});
			fail();
		} catch (RpcException expected) {
		}
		// transactonId is removed explicitly, but role is not; the empty role field in the next
		// answer shows the "guest" value did not survive the failed call.
		RequestHeader.removeString("transactonId");
		assertEquals("|null||", echo.echo(""));
	}
}
