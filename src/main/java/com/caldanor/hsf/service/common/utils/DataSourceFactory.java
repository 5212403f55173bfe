/*
 * Builds javax.sql.DataSource objects from classpath configuration: datasource.props.xml is tried
 * first, and datasource.properties only if the XML is absent or fails to load. The constructor
 * groups keys of the form name.property into one map per data-source name. getDataSource creates
 * each source on its first request and caches it in datasources. When jndiName is set, the source
 * is looked up in JNDI; otherwise it is built as a DBCP BasicDataSource pool from the driver, URL,
 * credentials and pool sizes.
 */
package com.caldanor.hsf.service.common.utils;

import com.caldanor.hsf.service.common.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DataSourceFactory {
	private static Log logger = LogFactory.getLog(DataSourceFactory.class);
	private static String xmlPropFile = "datasource.props.xml";
	private static String propFile = "datasource.properties";
	/**
	 * Cache of created sources keyed by name, filled lazily while holding the instance lock.
	 */
	protected HashMap<String, DataSource> datasources = new HashMap<String, DataSource>();
	/**
	 * Settings per source name, each mapping the part of the key after the first dot to its value.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String,Map> datasourcesProperties = new HashMap<String,Map>();  

	@SuppressWarnings("unchecked")
	public DataSourceFactory() {
		Properties props = loadDSPropsFromXml();
		if (props == null)
			props = loadDSPropsFromProp();
		// With no configuration file at all, the factory stays empty and every lookup throws.
		if (props == null)
			return;

		Iterator it = props.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			// Example: "main.url" gives name "main" and property "url". "main.pool.maxIdle" splits
			// into three parts and is stored under "main" as "pool", with the rest dropped. A key
			// without a dot is skipped.
			String keys[] = key.split("\\.");
			if (keys.length < 2)
				continue;

			Map map = datasourcesProperties.get(keys[0]);
			if (map == null) {
				map = new HashMap();
				datasourcesProperties.put(keys[0], map);
			}

			map.put(keys[1], props.get(key));
		}

	}

	@SuppressWarnings("static-access")
	public DataSource getDataSource() {
		return getDataSource(Constants.DEFAULT_DATASOURCE_NAME);
	}

	/**
	 * Synchronized, so two threads asking for the same name cannot both create a pool.
	 */
	public synchronized DataSource getDataSource(String name) {
		DataSource ds = datasources.get(name);
		if (ds != null)
			return ds;

		return getDsIntenal(name);
	}

	@SuppressWarnings("unchecked")
	private synchronized DataSource getDsIntenal(String name) {
		DataSource ds = datasources.get(name);
		if (ds != null)
			return ds;

		Map map = datasourcesProperties.get(name);
		// An unconfigured name raises a RuntimeException that names it, and nothing is cached.
		if (map == null)
			throw new RuntimeException("没有配置数据源名称为" + name + "的数据源");

		ds = createDataSource(map);
		datasources.put(name, ds);

		return ds;
	}

	private Properties loadDSPropsFromXml() {
		// Tries DBUtil's class loader first, then the thread context loader, which can differ
		// inside a servlet container.
		InputStream in = DBUtil.class.getClassLoader().getResourceAsStream(
				xmlPropFile);
		if (in == null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(xmlPropFile);
            if(in==null)
                return null;
        }
		try {
			Properties props = new Properties();
			SAXReader saxReader = new SAXReader();
			// keep external entities from being resolved
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = saxReader.read(new InputStreamReader(in, "UTF-8"));
			Element root = document.getRootElement();
			// Only direct children named Property are read. Each name attribute becomes a key and
			// the trimmed text its value, so a later duplicate name overwrites an earlier one.
			List list = root.elements("Property");
			for (int i = 0; i < list.size(); i++) {
				Element ele = (Element) list.get(i);
				String name = ele.attributeValue("name");
				String value = ele.getTextTrim();
				props.put(name, value);
			}
			return props;
		} catch (Throwable e) {
			logger.error("加载datasource.props.xml失败: " + e);
            if(logger.isDebugEnabled()) logger.debug("加载datasource.props.xml成功");
            return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private Properties loadDSPropsFromProp() {
		InputStream in = DBUtil.class.getClassLoader().getResourceAsStream(
				propFile);
		if (in == null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(propFile);
            if(in==null)
                return null;
        }
		try {
			Properties p = new Properties();
			p.load(in);
			return p;
		} catch (IOException e) {
			logger.error("加载datasource.properties失败: " + e);
            if(logger.isDebugEnabled()) logger.debug("加载datasource.properties成功");
            return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

	}

	private DataSource createDataSource(Map map) {
		if (map.get("jndiName") != null) {
			String jndiName = (String) map.get("jndiName");
			String inContainer = (String) map.get("inContainer");
			// Example: with inContainer "true", "jdbc/main" becomes "java:comp/env/jdbc/main". A
			// name containing a colon is used as given.
			if (("true").equals(inContainer)
					&& !jndiName.startsWith("java:comp/env/")
					&& jndiName.indexOf(':') == -1)
				jndiName = "java:comp/env/" + jndiName;

			try {
				Context initCtx = new InitialContext();
				// Each call creates a fresh InitialContext, and lookup failures become
				// RuntimeExceptions.
				return (DataSource) initCtx.lookup(jndiName);
			} catch (NamingException e) {
				throw new RuntimeException(e);
			}

		} else {
			BasicDataSource bds = new BasicDataSource();
			String driverClassName = (String) map.get("driverClassName");
			bds.setDriverClassName(driverClassName);
			bds.setUrl((String) map.get("url"));
			bds.setUsername((String) map.get("username"));
			bds.setPassword((String) map.get("password"));

			// Example: with maxActive absent the pool size is 5, and with maxIdle also absent
			// maxIdle is 5/2 = 2. With maxActive "20", maxIdle is 10. A non-numeric value throws
			// NumberFormatException.
			String maxActive = (String) map.get("maxActive");
			int max = 0;
			if (maxActive != null && !maxActive.trim().equals("")) {
				max = Integer.parseInt(maxActive.trim());
				bds.setMaxActive(max);
			} else {
				max = 5;
				bds.setMaxActive(5);
			}

			String maxIdle = (String) map.get("maxIdle");
			if (maxIdle != null && !maxIdle.trim().equals("")) {
				int idle = Integer.parseInt(maxIdle.trim());
				bds.setMaxIdle(idle);
			} else {
				bds.setMaxIdle(max/2);
			}

			// A negative wait makes borrowers wait with no time limit when the pool is exhausted.
			bds.setMaxWait(-1);

			String sql = (String) map.get("validateSql");
			// A default validation query is chosen only for driver class names containing db2,
			// oracle, sqlserver or sybase, matched case-sensitively. Other drivers get none unless
			// validateSql is set.
			if (sql == null){
				if(driverClassName.indexOf("db2")>=0)
					sql = " SELECT COUNT(*) FROM SYSIBM.SYSTABLES";
				else if(driverClassName.indexOf("oracle")>=0)
					sql = "select 1 from dual";
				else if(driverClassName.indexOf("sqlserver")>=0 ||driverClassName.indexOf("sybase")>=0)
					sql = "SELECT 1";
			}
			if (sql != null)
				bds.setValidationQuery(sql);

			return bds;
		}
	}
}
