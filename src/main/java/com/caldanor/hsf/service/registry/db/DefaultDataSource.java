/*
 * Resolves the registry DataSource through JNDI, using the name held in the registry.jndiName
 * setting. It returns null when the setting is unset or empty, when the lookup finds nothing, or
 * when a NamingException occurs. The InitialContext is closed on every path, including after a
 * successful return.
 */
package com.caldanor.hsf.service.registry.db;

import com.caldanor.hsf.service.common.IDataSource;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultDataSource implements IDataSource {
	private final Log logger = LogFactory.getLog(DefaultDataSource.class);

	/**
	 * JNDI名称的key值
	 */
	private final String JNDI_NAME = "registry.jndiName";

	public DefaultDataSource() {
	}

	public DataSource getDataSource() {
		// 从配置项中获取jndiName的值
		String jndiName = ServiceConfigUtils.getString(JNDI_NAME);
		// 如果指定了，则尝试从JNDI上下文中获取指定名称的数据源
		if (jndiName != null && !"".equals(jndiName)) {
			Context ctx = null;
			try {
				ctx = new InitialContext();
				// A bound object that is not a DataSource fails the cast below with a
				// ClassCastException, which is not caught here.
				Object lookedUp = ctx.lookup(jndiName);
				if (lookedUp == null) {
					if (logger.isWarnEnabled())
						logger.warn("没有找到JNDI [" + jndiName + "] 的数据源");
					return null;
				}
				return (DataSource) lookedUp;
			} catch (NamingException ex) {
				if (logger.isErrorEnabled())
					logger.error("JNDI [" + jndiName + "] 获取数据源出错", ex);
			} finally {
				// This also runs after the return at 846, so the context is closed before the
				// caller uses the DataSource.
				try {
					if (ctx != null)
						ctx.close();
				} catch (NamingException ex) {
					if (logger.isWarnEnabled())
						logger.warn("关闭InitialContext出错", ex);
				}
			}
		}
		return null;
	}
}
