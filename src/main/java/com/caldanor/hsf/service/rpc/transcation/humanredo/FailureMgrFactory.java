/*
 * Singleton that picks the failure manager from the failureManager.type setting, which defaults to
 * "db".
 */
package com.caldanor.hsf.service.rpc.transcation.humanredo;

import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;

/**
 * 失败调用管理器创建工厂
 */
public class FailureMgrFactory {
    private static FailureMgrFactory instance = new FailureMgrFactory();
    
    private FailureMgrFactory(){
    }
    
    public static FailureMgrFactory getInstance(){
        return instance;
    }
    
    /**
     * 创建失败调用管理器
     * @return 返回创建的管理器代理对象
     */
    public FailureMgrAgent getFailureMgrAgent(){
        // Any type value, "db" or otherwise, yields the shared DBFailureMgrAgent.
        String type = ServiceConfigUtils.getString("failureManager.type", "db");
        if("db".equals(type)){
            return DBFailureMgrAgent.getInstance();
        }

        return DBFailureMgrAgent.getInstance();
    }
}
