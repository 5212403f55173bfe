/*
 * Static helpers that get JDBC connections and data sources, either by name or for the default
 * name, from one shared DataSourceFactory. SQLExceptions raised while getting or closing a
 * connection are logged and rethrown as RuntimeExceptions carrying the driver's message.
 */
package com.caldanor.hsf.service.common.utils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBUtil {
	private static Log logger = LogFactory.getLog(DBUtil.class);
	/**
	 * Built when the class loads, so the configuration files are read once. An unknown data-source
	 * name only fails at its first lookup.
	 */
	private static DataSourceFactory dsFactory = new DataSourceFactory();

	public static Connection getConnection(String dataSource) {
		Connection connection = null;
		try {
			connection = dsFactory.getDataSource(dataSource).getConnection();
		} catch (SQLException e) {
			logger.error("get DataBase Connection Error!");
			throw new RuntimeException("get DataBase Connection Error! "
					+ e.getLocalizedMessage());
		}
		return connection;
	}

	public static Connection getConnection() {
		Connection connection = null;
		try {
			// Uses the name in Constants.DEFAULT_DATASOURCE_NAME.
			connection = dsFactory.getDataSource().getConnection();
		} catch (SQLException e) {
			logger.error("get DataBase Connection Error!");
			throw new RuntimeException("get DataBase Connection Error! "
					+ e.getLocalizedMessage());
		}
		return connection;
	}

	/**
	 * A null connection is ignored. Connections obtained through this class are released only by
	 * this call or by the caller closing them.
	 */
	public static synchronized void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.error("Close DataBase Connection Error!");
				throw new RuntimeException("Close DataBase Connection Error! "
						+ e.getLocalizedMessage());
			}
		}
	}
	
	public static DataSource getDataSource(){
		return dsFactory.getDataSource();
	}
	public static DataSource getDataSource(String dataSource){
		return dsFactory.getDataSource(dataSource);
	}

}
