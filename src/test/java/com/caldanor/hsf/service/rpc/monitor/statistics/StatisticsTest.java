/*
 * Enables call statistics with an empty statistics.url and a datasource, builds the schema, makes
 * one echo call, and polls HSF_STATISTICS until the provider's and the consumer's summaries both
 * appear. A second test checks that StatisticsAgentFactory still returns an agent when
 * statistics.url is empty. Both tests rely on the settings applied once in the @BeforeClass
 * method.
 */
package com.caldanor.hsf.service.rpc.monitor.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.DBUtil;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

/**
 * 提供者和消费者各自的调用统计，按周期汇总后经 statistics.datasource 写入 HSF_STATISTICS
 */
public class StatisticsTest {

	@BeforeClass
	public static void settings() throws Exception {
		// 空的statistics.url与没有配置一样
		TestSettings.use("service.host=127.0.0.1\nstatistics=true\nstatistics.url=\nstatistics.datasource=dataSource\nstatistics.interval=1000\n");
		Connection c = DBUtil.getConnection();
		// H2's RUNSCRIPT runs the classpath script that creates HSF_STATISTICS, the table the
		// query below reads.
		c.createStatement().execute("RUNSCRIPT FROM 'classpath:hsf-schema.sql'");
		c.close();
	}

	@Test
	public void providerAndConsumerSummariesAreStored() throws Exception {
		ServiceConfig config = LocalConfig.of("StatisticsTest.echo", NetUtils.getAvailablePort());
		new ServiceExporter(config).export(new EchoServiceImpl("p"), EchoService.class);
		EchoService echo = (EchoService) new ServiceReference(config).get(EchoService.class);
		assertEquals("p:a", echo.echo("a"));

		// 一条来自提供者，一条来自消费者，各记一次成功
		String sql = "SELECT COUNT(*), SUM(SUCCESS) FROM HSF_STATISTICS WHERE SERVICE_NAME = 'StatisticsTest.echo' AND METHOD = 'echo'";
		int rows = 0;
		int success = 0;
		// Summaries are written once per statistics.interval period, so the rows appear some time
		// after the call. The loop stops once two rows exist, or after 50 rounds of 100 ms (about
		// five seconds). Before any row exists, COUNT(*) is 0 and SUM is SQL NULL, which getInt
		// reads as 0.
		for (int i = 0; i < 50 && rows < 2; i++) {
			Thread.sleep(100);
			Connection c = DBUtil.getConnection();
			ResultSet rs = c.createStatement().executeQuery(sql);
			rs.next();
			rows = rs.getInt(1);
			success = rs.getInt(2);
			c.close();
		}
		assertEquals(2, rows);
		assertEquals(2, success);
	}

	@Test
	public void agentIsMadeWithEmptyStatisticsUrl() {
		// Port 1 and the service name only form the URL. No server has to listen there, because
		// the test checks only that an agent object is returned.
		assertNotNull(StatisticsAgentFactory.getInstance().getAgent(new URL("netty", "127.0.0.1", 1, "StatisticsTest.other")));
	}
}
