/*
 * Records failed remote calls as database rows and replays them on demand. store captures the
 * call's URL, method, exception message and stack trace, serializes the whole invocation with
 * Hessian, and hands the map to FailureMgrJdbcDao under a newly generated id. redo loads the row
 * by that id, deserializes the invocation, calls it again through an invoker referred from the
 * stored URL, and deletes the row once the call returns without throwing. getInstance exposes a
 * single shared instance.
 */
package com.caldanor.hsf.service.rpc.transcation.humanredo;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.impl.hessian.HessianSerialization;
import com.caldanor.hsf.service.common.utils.UUIDGenerator;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC数据库的失败调用管理器
 */
public class DBFailureMgrAgent implements FailureMgrAgent {
    protected Log logger = LogFactory.getLog(DBFailureMgrAgent.class);
    /**
     * Source of the ids that key each stored failure and that redo later takes.
     */
    private UUIDGenerator INVOKE_ID = new UUIDGenerator();
    
    private static DBFailureMgrAgent instance = new DBFailureMgrAgent();
    
    private FailureMgrJdbcDao failureMgrDao = new FailureMgrJdbcDao();
    
    public static DBFailureMgrAgent getInstance() {
        return instance;
    }

    public String store(Invocation invocation, Throwable throwable) {
        // A zero invoke time leaves the timestamp key out of the map, so the DAO stamps the row
        // with the current time.
        return store(invocation, throwable, 0);
    }

    /**
     * 注册失败事务到数据库
     * @param invocation 调用对象
     * @param throwable 异常对象
     * @param invokeTime 调用时间戳
     * @return 事务编号
     */
    public String store(Invocation invocation, Throwable throwable, long invokeTime) {
        try {
            String id = INVOKE_ID.getNextSeqId();
            URL url = invocation.getUrl();
            String fullUrl = url.toFullString();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", id);
            map.put("serviceName", url.getServiceName());
            map.put("url", fullUrl);
            map.put("method", invocation.getMethodName());
            map.put("interface", "");
            // A missing exception is rejected with a RuntimeException, which passes out unwrapped
            // because only IOException is caught below.
            if(throwable == null){
                throw new RuntimeException("执行失败的服务事项缺少异常信息。");
            }
            ByteArrayOutputStream exOs = new ByteArrayOutputStream();
            // The full stack trace is kept as text for the row, alongside the message, which may
            // be null.
            throwable.printStackTrace(new PrintStream(exOs));
            String ex = exOs.toString();
            map.put("message", throwable.getMessage());
            map.put("throwable", ex);
            exOs.close();
            if(invokeTime != 0){
                map.put("timestamp", invokeTime);
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // redo deserializes these invocation bytes, while the URL string stored beside them
            // picks the protocol and target.
            write(invocation, os);
            byte[] invByte = os.toByteArray();
            os.close();
            map.put("invocation", invByte);
            failureMgrDao.insert(map);
            
            // A failed insert throws from the DAO, so an id is returned only when the row was written.
            return id;
        } catch (IOException e) {
            logger.error("序列化执行失败的服务对象出错", e);
            throw new RuntimeException("序列化执行失败的服务对象出错", e);
        }
    }

    /**
     * 序列化对象
     * @param invocation 序列化对象
     * @param os 存储序列化结果对象
     * @throws IOException 序列化对象失败
     */
    void write(Invocation invocation, OutputStream os) throws IOException {
        HessianSerialization ser = new HessianSerialization();
        ObjectOutput output = ser.serialize(os);
        output.writeObject(invocation);
        // Both flushes run before store reads the byte array, so everything written reaches the
        // ByteArrayOutputStream first.
        output.flushBuffer();
        os.flush();
    }

    /**
     * 重做
     * @param id 事务编号
     */
    public void redo(String id) {
        try {
            // A null map, whether from an unknown id or from a SQL error the DAO swallowed, ends
            // redo silently with nothing replayed.
            Map map = failureMgrDao.get(id);
            if(map == null){
                return;
            }
            String urlStr = (String)map.get("url");
            byte[] inv = (byte[])map.get("invocation");
            URL url = URL.valueOf(urlStr);
            InputStream ins = new ByteArrayInputStream(inv);
            Invocation invocation = read(ins);
            // The callback, async and store-failure settings carried over from the original call
            // are cleared before the replay.
            invocation.setCallback(null);
            invocation.setAsync(false);
            invocation.setStoreFailure(false);
            ins.close();
            // The target comes from the stored full URL, whose protocol name selects the Protocol
            // that refers a new invoker.
            Protocol protocol = ProtocolFactory.getProtocol(url.getProtocol());
            Invoker invoker = protocol.refer(url);
            Result result = invoker.invoke(invocation);
            // The row is removed only when invoke and recreate both return normally; otherwise the
            // throwable is logged and rethrown as RuntimeException, and the row stays for another
            // attempt.
            result.recreate();
            failureMgrDao.remove(id);
        } catch (Throwable e) {
            logger.error("重做执行失败的服务出错", e);
            throw new RuntimeException("重做执行失败的服务出错", e);
        }
    }

    /**
     * 读取调用对象
     * @param is 字节输入流对象
     * @return 调用对象
     * @throws IOException 反序列化的过程中出错
     */
    Invocation read(InputStream is) throws IOException, ClassNotFoundException {
        // 反序列化
        HessianSerialization ser = new HessianSerialization();
        ObjectInput input = ser.deserialize(is);
        // The cast relies on the bytes having been written by write from an Invocation.
        return (Invocation)input.readObject();
    }
}
