/*
 * Inserts one row into HSF_STATISTICS per call, taking each column value from the map built by
 * DBStatisticsMgrAgentImpl.store. Connections come from DBUtil for the data source named by
 * statistics.datasource, or Constants.DEFAULT_DATASOURCE_NAME when that is unset, and are closed
 * after each insert.
 */
package com.caldanor.hsf.service.rpc.transcation.statisticsredo;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.utils.DBUtil;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatisticsMgrJdbcDao {

	protected Log logger = LogFactory.getLog(StatisticsMgrJdbcDao.class);

	public void insert(Map<String, Object> map) {
		// The fifteen placeholders bind in the column order listed, so M_TIMESTAMP is parameter 11
		// and M_APPLICATION parameter 12; changing the columns means changing the setter indices
		// below.
		String sql = "INSERT INTO HSF_STATISTICS"
				+ "(ID, SERVICE_NAME, METHOD,"
				+ "VERSION,CONSUMER,PROVIDER,MAX_ELAPSED,MAX_CONCURRENT,SUCCESS,FAILURE,"
				+ "M_TIMESTAMP,M_APPLICATION,ELAPSED,THROUGHPUT,M_INTERVAL)" + " VALUES"
				+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		String id = (String) map.get("id");
		String serviceName = (String) map.get("serviceName");
		String method = (String) map.get("method");
		String version = (String) map.get("version");
		String consumer = (String) map.get("consumer");
		String provider = (String) map.get("provider");
		// The counters are unboxed from Integer, so a missing entry throws NullPointerException
		// before any connection is taken.
		int maxElapsed = ((Integer) map.get("maxElapsed")).intValue();
		int maxConcurrent = ((Integer) map.get("maxConcurrent")).intValue();
		int success = ((Integer) map.get("success")).intValue();
		int failure = ((Integer) map.get("failure")).intValue();
		String timestamp = (String) map.get("timestamp");
		String application = (String) map.get("application");
		BigDecimal elapsed = (BigDecimal) map.get("elapsed");
		BigDecimal throughput = (BigDecimal) map.get("throughput");
		int interval = ((Integer) map.get("interval")).intValue();
		PreparedStatement ps = null;
		Connection connection = getConnection();
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, id);
			ps.setString(2, serviceName);
			ps.setString(3, method);
			ps.setString(4, version);
			ps.setString(5, consumer);
			ps.setString(6, provider);
			ps.setInt(7, maxElapsed);
			ps.setInt(8, maxConcurrent);
			ps.setInt(9, success);
			ps.setInt(10, failure);
			ps.setString(11, timestamp);
			ps.setString(12, application);
			ps.setBigDecimal(13, elapsed);
			ps.setBigDecimal(14, throughput);
			ps.setInt(15, interval);

			// SQL errors are logged and swallowed, so a failed insert leaves no row and the caller
			// is not told.
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("保存执行统计的服务出错", e);
		} finally {
			try {
				// The statement is closed before the connection is handed back, and errors from
				// either are only logged.
				if (ps != null)
					ps.close();
				DBUtil.closeConnection(connection);
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	private Connection getConnection() {
		String dsName = ServiceConfigUtils.getString("statistics.datasource", Constants.DEFAULT_DATASOURCE_NAME);
		return DBUtil.getConnection(dsName);
	}
}
