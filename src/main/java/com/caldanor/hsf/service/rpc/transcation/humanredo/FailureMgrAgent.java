package com.caldanor.hsf.service.rpc.transcation.humanredo;

import com.caldanor.hsf.service.rpc.Invocation;

/**
 * 失败事项管理器
 * 
 */
public interface FailureMgrAgent {
    /**
     * 注册失败事务
     * @param invocation 调用对象
     * @param throwable 异常对象
     * @return 事务编号
     */
    public String store(Invocation invocation, Throwable throwable);
    
    /**
     * 注册失败事务
     * @param invocation 调用对象
     * @param throwable 异常对象
     * @param invokeTime 执行时间
     * @return 事务编号
     */
    public String store(Invocation invocation, Throwable throwable, long invokeTime);

    /**
     * 重做
     * @param id 事务编号
     */
    public void redo(String id);
}
