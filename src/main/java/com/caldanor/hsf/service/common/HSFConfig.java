/*
 * Reads every row of the HSF_CONFIG table into a key/value map. The data source comes from a JNDI
 * name in service configuration, or else from an IDataSource class named there and created by
 * reflection. A static hasLoad flag, set after a successful read, makes later calls return null
 * instead of querying again, so the first caller must keep the map.
 */
package com.caldanor.hsf.service.common;

import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HSFConfig {

    private static final Log logger = LogFactory.getLog(HSFConfig.class);

    private final static String JNDI_NAME = "config.jndiName";
    /**
     * A plain static flag; it is set true only after the whole result set is read, so a failed
     * load leaves it false and a later call queries again.
     */
    private static boolean hasLoad = false;

    // 数据源JDBC实现
    private final static String DATASOURCE_CLASS = "config.dataSourceClass";

    private static IDataSource getCreator() {
        IDataSource creator = null;
        String className = ServiceConfigUtils.getString(DATASOURCE_CLASS);
        if (className != null && !"".equals(className)) {
            try {
                // The named class needs a public no-argument constructor. Any failure here,
                // including a class that does not implement IDataSource, is logged and leaves
                // creator null, so getDataSource returns null.
                creator = (IDataSource) Class.forName(className).newInstance();
            } catch (Exception e) {
                logger.error("实例化IDataSource出错：", e);
            }
        }
        return creator;
    }

    private static DataSource getDataSource() {
        String jndiName = ServiceConfigUtils.getString(JNDI_NAME);
        // A configured JNDI name takes priority. The IDataSource class is used only when the name
        // is missing or empty, and a failed JNDI lookup does not fall back to it.
        if (jndiName != null && !"".equals(jndiName)) {
            Context ctx = null;
            try {
                ctx = new InitialContext();
                Object lookedUp = ctx.lookup(jndiName);
                if (lookedUp == null) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("没有找到JNDI [" + jndiName + "] 的数据源");
                    }
                    return null;
                }
                return (DataSource) lookedUp;
            } catch (NamingException ex) {
                if (logger.isErrorEnabled()) {
                    logger.error("JNDI [" + jndiName + "] 获取数据源出错", ex);
                }
            } finally {
                try {
                    if (ctx != null) {
                        ctx.close();
                    }
                } catch (NamingException ex) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("关闭InitialContext出错", ex);
                    }
                }
            }
        } else {
            IDataSource creator = getCreator();
            if (creator != null) {
                return creator.getDataSource();
            }
        }
        return null;
    }

    public static Map<String, String> getConfigFromDB() {
        Map<String, String> map = null;
        if (hasLoad) { // 避免多次请求
            return map;
        }
        DataSource dataSource = getDataSource();
        if (dataSource != null) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                // The map is created before connecting, so an SQL failure during the read returns
                // a partly filled or empty map while hasLoad stays false.
                map = new HashMap<String, String>();
                conn = dataSource.getConnection();
                stmt = conn.createStatement();
                String sql = "SELECT CONFIG_KEY, CONFIG_VALUE FROM HSF_CONFIG";
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    String key = rs.getString("CONFIG_KEY");
                    String value = rs.getString("CONFIG_VALUE");
                    // A repeated CONFIG_KEY overwrites the earlier value, so the last row read
                    // wins; the query has no ORDER BY, so that order is not fixed.
                    map.put(key, value);
                }
                hasLoad = true;
            } catch (SQLException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("查询服务配置信息出错！", e);
                }
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("查询服务配置信息后关闭数据库操作出错！", e);
                    }
                }
            }
        }
        return map;
    }

}
