/*
 * Stores, loads and deletes failure rows in the HSF_FAILURE_INVOKE table over plain JDBC. Each
 * method takes a fresh connection from the datasource named by the failureManager.datasource
 * setting. Each closes its statement, result set and connection in finally, logging any close
 * error rather than throwing it. Only insert propagates SQL errors; get and remove log them and
 * carry on, so callers see null or nothing.
 */
package com.caldanor.hsf.service.rpc.transcation.humanredo;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.utils.DBUtil;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 失败事务JDBC访问对象
 */
public class FailureMgrJdbcDao {
    
    protected Log logger = LogFactory.getLog(FailureMgrJdbcDao.class);
    
    /**
     * 数据操作保存失败事务信息map中包含id，serviceName，url，interface，method，timestamp，invocation，message，throwable
     * 
     * @param map
     *            失败事务信息
     */
    public void insert(Map<String, Object> map) {
        String sql = "INSERT INTO HSF_FAILURE_INVOKE(ID, SERVICE_NAME, URL, INTERFACE, METHOD, CREATETIME, INVOCATION, MESSAGE, THROWABLE) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String id = (String)map.get("id");
        String serviceName = (String)map.get("serviceName");
        String url = (String)map.get("url");
        String interfaceName = (String)map.get("interface");
        byte[] invocation = (byte[])map.get("invocation");
        String message = (String)map.get("message");
        String throwable = (String)map.get("throwable");
        String method = (String)map.get("method");
        // The timestamp entry must be a Long when present, as store supplies from its long
        // invokeTime; when it is absent, the row gets the JVM's current time.
        Object invokeTime = map.get("timestamp");
        Timestamp timestamp = null;
        if(invokeTime != null){
            timestamp = new java.sql.Timestamp((Long)invokeTime);
        }else{
            timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        }
        PreparedStatement ps = null;
        // The connection is obtained outside the try, so a failure to get one propagates before
        // any cleanup is needed.
        Connection connection = getConnection();
        try{
            // Parameter order follows the column list in the SQL: ID, SERVICE_NAME, URL,
            // INTERFACE, METHOD, CREATETIME, INVOCATION, MESSAGE, THROWABLE.
            ps = connection.prepareStatement(sql);
            ps.setString(1, id);
            ps.setString(2, serviceName);
            ps.setString(3, url);
            ps.setString(4, interfaceName);
            ps.setString(5, method);
            //暂没有取数据库的系统时间
            ps.setTimestamp(6, timestamp);
            ps.setBytes(7, invocation);
            ps.setString(8, message);
            ps.setString(9, throwable);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("保存执行失败的服务出错", e);
            throw new RuntimeException("保存执行失败的服务出错", e);
        } finally{
            try{
                if(ps != null){
                    ps.close();
                }
                DBUtil.closeConnection(connection);
            }catch(Exception e){
                logger.error(e);
            }
        }
    }
    
    /**
     * 获取失败事务信息
     * @param id 事务编号
     * @return 失败事务信事务
     */
    public Map get(String id) {
        Map map = null;
        // METHOD, MESSAGE and THROWABLE are not selected, so the returned map has no keys for
        // them; redo reads only url and invocation.
        String sql = "SELECT ID, SERVICE_NAME, URL, INTERFACE, CREATETIME, INVOCATION FROM HSF_FAILURE_INVOKE WHERE ID=?";
        PreparedStatement ps = null;
        Connection connection = getConnection();
        ResultSet rs = null;
        try{
            ps = connection.prepareStatement(sql);
            ps.setString(1, id);
            rs = ps.executeQuery();
            // At most one row is read; with no match the map stays null.
            if(rs.next()){
                map = new HashMap();
                map.put("id", rs.getString("ID"));
                map.put("serviceName", rs.getString("SERVICE_NAME"));
                map.put("url", rs.getString("URL"));
                map.put("interface", rs.getString("INTERFACE"));
                map.put("createtime", rs.getTimestamp("CREATETIME"));
                map.put("invocation", rs.getBytes("INVOCATION"));
            }
        } catch (SQLException e) {
            logger.error("获取执行失败的服务出错", e);
        } finally{
            try{
                if(rs != null){
                    rs.close();
                }
                if(ps != null){
                    ps.close();
                }
                DBUtil.closeConnection(connection);
            }catch(Exception e){
                logger.error(e);
            }
        }
        return map;
    }
    
    /**
     * 删除失败事务信息
     * @param id 事务编号
     */
    public void remove(String id) {
        String sql = "DELETE FROM HSF_FAILURE_INVOKE WHERE ID=?";
        PreparedStatement ps = null;
        Connection connection = getConnection();
        try{
            ps = connection.prepareStatement(sql);
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("保存执行失败的服务出错", e);
        }  finally{
            try{
                if(ps != null){
                    ps.close();
                }
                DBUtil.closeConnection(connection);
            }catch(Exception e){
                logger.error(e);
            }
        }
    }
    
    private Connection getConnection(){
        // The datasource name falls back to Constants.DEFAULT_DATASOURCE_NAME when the setting is
        // absent, and each call opens a new connection that the caller closes.
        String dsName = ServiceConfigUtils.getString("failureManager.datasource", Constants.DEFAULT_DATASOURCE_NAME);
        return DBUtil.getConnection(dsName);
    }
}
