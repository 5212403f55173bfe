/*
 * Checks that HSFConfig.getConfigFromDB turns the rows of HSF_CONFIG into a key/value map. This
 * test class itself is named as config.dataSourceClass, so HSFConfig gets its data source from
 * getDataSource below.
 */
package com.caldanor.hsf.service.common;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;

import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.utils.DBUtil;

/**
 * HSFConfig.getConfigFromDB 经 config.dataSourceClass（这个类本身）读出 HSF_CONFIG
 */
public class HSFConfigTest implements IDataSource {

	/**
	 * Delegates to DBUtil, so HSFConfig reads the same database the test writes into.
	 */
	public DataSource getDataSource() {
		return DBUtil.getDataSource();
	}

	@Test
	public void configRowsComeBackAsMap() throws Exception {
		// Must run before getConfigFromDB so that the data source class is known.
		TestSettings.use("service.host=127.0.0.1\nconfig.dataSourceClass=" + HSFConfigTest.class.getName() + "\n");
		Connection c = DBUtil.getConnection();
		// H2's RUNSCRIPT creates the schema from the classpath.
		c.createStatement().execute("RUNSCRIPT FROM 'classpath:hsf-schema.sql'");
		// One statement is reused for both rows, with its parameters reset before each
		// executeUpdate.
		PreparedStatement ps = c.prepareStatement("INSERT INTO HSF_CONFIG(CONFIG_KEY, CONFIG_VALUE) VALUES(?, ?)");
		ps.setString(1, "statistics");
		ps.setString(2, "true");
		ps.executeUpdate();
		ps.setString(1, "statistics.interval");
		ps.setString(2, "60000");
		ps.executeUpdate();
		c.close();

		Map<String, String> config = HSFConfig.getConfigFromDB();
		// Passes only if the table holds just the two rows inserted here.
		assertEquals(2, config.size());
		assertEquals("60000", config.get("statistics.interval"));
	}
}
