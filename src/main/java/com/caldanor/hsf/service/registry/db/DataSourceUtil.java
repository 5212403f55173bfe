/*
 * Looks up the URLs of enabled providers for one service in the HSF_DEPLOY_SERVICES table.
 * getCreator picks the data source factory: a class named by the registry.dataSourceClass setting,
 * loaded by reflection, or otherwise a JNDI-based DefaultDataSource. query runs a parameterised
 * SELECT filtered by service name, enabled status and, when given, version. It parses each
 * non-empty URL column into a URL, logs errors rather than throwing them, and returns a list that
 * is never null.
 */
package com.caldanor.hsf.service.registry.db;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.IDataSource;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourceUtil {
	protected static final Log logger = LogFactory
			.getLog(DataSourceUtil.class);

	/**
	 * 数据源类的key值
	 */
	public static final String DATASOURCE_CLASS = "registry.dataSourceClass";

	/**
	 * 服务状态：启用
	 */
	public static final String SERVICE_STATUS_ENABLE = "11";

	/**
	 * 获取创建数据源的类，首先从配置项中获取配置的创建类。如果未配置，则实例化默认的类的实例，该类通过JNDI获取数据源
	 * @return
	 */
	private static IDataSource getCreator() {
		// When a configured class cannot be loaded or instantiated, null is returned with no
		// fallback to DefaultDataSource, and query then yields an empty list.
		IDataSource creator = null;
		// 获取配置项中的dataSourceClass，数据源创建类
		String className = ServiceConfigUtils.getString(DATASOURCE_CLASS);
		// 如果指定了，则加载类，并实例化后返回
		if (className != null && !className.trim().equals("")) {
			try {
				Class<IDataSource> clazz = (Class<IDataSource>) Class
						.forName(className);
				// The configured class needs an accessible no-argument constructor.
				creator = clazz.newInstance();
			} catch (Exception e) {
				logger.error("实例化IDataSource出错：", e);
			}
		} else {
			// 没有指定，则默认使用，通过JNDI获取数据源的类
			creator = new DefaultDataSource();
		}
		return creator;
	}

	/**
	 * 通过数据库的方式，查询服务的URL信息
	 * @param url 参数为：IRegistryServer://serviceName?version=xx
	 * @return
	 */
	public static List<URL> query(URL url) {
		List<URL> urls = new ArrayList<URL>();

		// 首先从配置项中获取创建类，该类负责获取数据源，如未配置会实例化默认类
		IDataSource creator = getCreator();
		if (creator != null) {
			// 通过类获取数据源
			DataSource dataSource = creator.getDataSource();
			if (dataSource != null) {
				Connection conn = null;
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				try {
					conn = dataSource.getConnection();
					// 构造查询语句，当前是按serviceName和status查询，如果指定了version，则增加版本号的查询条件
					String version = url.getParameter(Constants.VERSION_KEY);
					String sql = "SELECT URL FROM HSF_DEPLOY_SERVICES WHERE SERVICE_NAME = ? AND STATUS = ?";
					// The placeholder count depends on version. With version "1.0.0" there are
					// three parameters, and without a version parameter there are two. An empty
					// version is not null, so it still adds the filter.
					if (version != null)
						sql += " AND SERVICE_VERSION = ?";
					pstmt = conn.prepareStatement(sql);
					// 设置参数
					pstmt.setString(1, url.getServiceName());
					pstmt.setString(2, SERVICE_STATUS_ENABLE);
					// Must stay in step with the condition that extended the SQL, or parameter 3
					// would be unbound or out of range.
					if (version != null)
						pstmt.setString(3, version);
					// 执行语句，获取结果集
					rs = pstmt.executeQuery();
					while (rs.next()) {
						// 获取服务的url列
						String serviceUrl = rs.getString("URL");
						// Rows with a null or empty URL are skipped rather than parsed.
						if (serviceUrl != null && !"".equals(serviceUrl))
							// 将url地址解析成URL对象
							urls.add(URL.valueOf(serviceUrl));
					}
				} catch (SQLException e) {
					if (logger.isErrorEnabled())
						logger.error("从注册中心中查询服务地址信息出错！", e);
				} finally {
					// Resources are closed in reverse order of opening; a failed close does not skip
					// the later ones.
					try {
						try {
							if (rs != null) rs.close();
						} finally {
							try {
								if (pstmt != null) pstmt.close();
							} finally {
								if (conn != null) conn.close();
							}
						}
					} catch (SQLException e) {
						if (logger.isErrorEnabled())
							logger.error("从注册中心数据库查询服务地址后关闭数据库操作出错！", e);
					}
				}
			} else {
				if (logger.isWarnEnabled())
					logger.warn("获取到数据源对象为null！");
			}
		}
		return urls;
	}
}
