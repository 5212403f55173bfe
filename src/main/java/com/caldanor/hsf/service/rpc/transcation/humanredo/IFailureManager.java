package com.caldanor.hsf.service.rpc.transcation.humanredo;

import java.util.List;
import java.util.Map;

/**
 * 失败调用服务事项产生的日志管理类
 * 
 */
public interface IFailureManager {
    /**
     * 保存失败的事项
     * @param map
     */
    public void store(Map map);
    
    /**
     * 获取失败的事项
     * @param id 事项ID
     * @return 事项
     */
    public Map get(String id);
    
    /**
     * 查询制定条件的失败事项
     * @param queryObject 条件
     * @return 结果
     */
    @SuppressWarnings("rawtypes")
    public List query(Map queryObject);
    
    /**
     * 删除指定ID的事项
     * @param id 事项ID
     */
    public void delete(String id);
}
