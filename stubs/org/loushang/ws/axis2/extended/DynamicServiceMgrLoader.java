/*
 * Stand-in: a small replacement for DynamicServiceMgrLoader of the web-service runtime
 * (org.loushang.ws.axis2.extended), which cannot be had. It is only the base class of listeners
 * that publish services through DynamicServiceMgr; nothing of it is used.
 */
package org.loushang.ws.axis2.extended;

/**
 * 通过DynamicServiceMgr发布服务的监听器的基类
 */
public abstract class DynamicServiceMgrLoader {
}
