/*
 * Exports an EchoServiceImpl on a free port, then calls it through a ServiceReference built from
 * the same service name and port. The "p1:" prefix in the answer can only come from the provider
 * instance created here, so the assertion shows the call went over the network.
 */
package com.caldanor.hsf.service.rpc.bootstrap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.service.common.utils.NetUtils;

public class ExportReferenceTest {

	@Test
	public void referenceCallsExportedServiceOverNetty() {
		int port = NetUtils.getAvailablePort();
		new ServiceExporter(LocalConfig.of("ExportReferenceTest.echo", port)).export(new EchoServiceImpl("p1"), EchoService.class);

		EchoService echo = (EchoService) new ServiceReference(LocalConfig.of("ExportReferenceTest.echo", port)).get(EchoService.class);
		assertEquals("p1:hello", echo.echo("hello"));
	}
}
