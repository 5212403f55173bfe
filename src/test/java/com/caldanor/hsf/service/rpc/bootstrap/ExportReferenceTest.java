package com.caldanor.hsf.service.rpc.bootstrap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.service.common.utils.NetUtils;

public class ExportReferenceTest {

	private static ServiceConfig config(int port) {
		ServiceConfig config = new ServiceConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setServiceName("ExportReferenceTest.echo");
		return config;
	}

	@Test
	public void referenceCallsExportedServiceOverNetty() {
		int port = NetUtils.getAvailablePort();
		new ServiceExporter(config(port)).export(new EchoServiceImpl("p1"), EchoService.class);

		EchoService echo = (EchoService) new ServiceReference(config(port)).get(EchoService.class);
		assertEquals("p1:hello", echo.echo("hello"));
	}
}
