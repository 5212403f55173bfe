/*
 * Nothing listens on the configured registry port, so the consumer must find its provider in the
 * HSF_DEPLOY_SERVICES table of an in-memory H2 database. Of the two rows, only the status "11" row
 * may be used. The providers are exported without registry registration, so the table is the only
 * place that lists them.
 */
package com.caldanor.hsf.service.registry.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.EchoServiceImpl;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.IDataSource;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

/**
 * 注册中心连不上时，消费方从HSF_DEPLOY_SERVICES查到提供者并调用（只取启用的行）
 */
public class DatabaseFallbackTest {

	/** registry.dataSourceClass：内存H2库 */
	public static class H2 implements IDataSource {
		/**
		 * Every call makes a new data source for the same named in-memory database.
		 * DB_CLOSE_DELAY=-1 keeps that database alive after the test's connection closes, so the
		 * consumer still sees the schema and rows.
		 */
		public DataSource getDataSource() {
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL("jdbc:h2:mem:fallback;DB_CLOSE_DELAY=-1");
			return ds;
		}
	}

	static {
		// A free port with no registry behind it, so registry lookups fail.
		TestSettings.use("service.host=127.0.0.1\nregistry.host=127.0.0.1\nregistry.port=" + NetUtils.getAvailablePort()
				+ "\nregistry.dataSourceClass=" + H2.class.getName() + "\n");
	}

	private static ServiceConfig config(String name, int port) {
		ServiceConfig config = LocalConfig.of(name, port);
		// Version 1.0 matches SERVICE_VERSION and the version parameter in the stored URLs.
		config.addParam("version", "1.0");
		return config;
	}

	private static int provider(String name) {
		int port = NetUtils.getAvailablePort();
		// export, not exportAndRegistry, so neither provider is registered anywhere.
		new ServiceExporter(config("Fallback.echo", port)).export(new EchoServiceImpl(name), EchoService.class);
		return port;
	}

	@Test
	public void consumerFindsProvidersInDatabase() throws Exception {
		int enabled = provider("enabled");
		int disabled = provider("disabled");
		Connection conn = new H2().getDataSource().getConnection();
		try {
			conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/hsf-schema.sql'");
			PreparedStatement insert = conn.prepareStatement("INSERT INTO HSF_DEPLOY_SERVICES (SERVICE_NAME, SERVICE_VERSION, STATUS, URL) VALUES (?, ?, ?, ?)");
			// Each row is a status and a provider port: "11" for the provider named enabled and
			// "00" for disabled.
			Object[][] rows = { { "11", enabled }, { "00", disabled } };
			for (Object[] row : rows) {
				insert.setString(1, "Fallback.echo");
				insert.setString(2, "1.0");
				insert.setString(3, (String) row[0]);
				insert.setString(4, "netty://127.0.0.1:" + row[1] + "/Fallback.echo?version=1.0");
				insert.executeUpdate();
			}
		} finally {
			conn.close();
		}

		// Port 0: the consumer has no provider address of its own.
		EchoService echo = (EchoService) new ServiceReference(config("Fallback.echo", 0)).get(EchoService.class);
		// Ten calls, all answered by enabled, show that the "00" row is never chosen.
		for (int i = 0; i < 10; i++) {
			assertEquals("enabled:x", echo.echo("x"));
		}
	}
}
