/*
 * Wraps an async call's original callback so that results and exceptions still reach it, while
 * exceptions are also recorded as failure maps for the shared failure-log agent. onException
 * forwards first and then records; onMessage only forwards. It keeps the invocation it was built
 * with, to fill in the service, method and server.
 */
package com.caldanor.hsf.service.rpc.monitor.failurelog;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.Invocation;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 异常统计调用中回调类
 * 
 *
 */
public class FailureLogCallback implements Callback {
    
	private static final long serialVersionUID = 9211884576998491205L;
	
	private Log logger = LogFactory.getLog(FailureLogCallback.class);
	
	/**
	 * May be null, in which case outcomes are only recorded and not forwarded.
	 */
	private Callback oldCallback = null;
	
	private Invocation invocation = null;
	
	/**
	 * 
	 * @param callback
	 * @param invocation
	 */
	public FailureLogCallback(Callback callback, Invocation invocation){
		this.oldCallback = callback;
		this.invocation = invocation;
	}
	
	/** {@inheritDoc} */
    public void onException(Throwable exception) {
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("异步调用异常信息：" + exception);
		}
    	
    	// Forwarding runs before recording, so if the original handler throws, the exception
    	// leaves here and nothing is recorded.
    	if (oldCallback != null) {
    		oldCallback.onException(exception);
		}
    	
    	collect(invocation, exception);
    	
    }

    /** {@inheritDoc} */
    public void onMessage(Object response) {
    	
    	if (oldCallback != null) {
    		oldCallback.onMessage(response);
		}
    	
    }
    
    private FailureLogAgent getAgent(){
    	return FailureLogAgentImpl.getInstance();
    }
    
    /**
     * Unlike the invoker-side collector, the server address comes only from the invocation's URL,
     * so a null or empty address is stored as it is.
     */
    private void collect(Invocation invocation,Throwable except) {
        try {
        	
        	// A null invocation URL throws here and is caught below, so that failure is only
        	// written to the error log.
        	String service = invocation.getUrl().getServiceName();
    		String method = invocation.getMethodName();
    		
    		String remoteAddress = invocation.getUrl().getAddress();
    		if (remoteAddress == null || "".equals(remoteAddress)){
    			URL url = invocation.getUrl();
    			if (url != null){
    				remoteAddress = url.getAddress();
    			}
    		}
    		
    		String localAddress = NetUtils.getLocalAddress().toString();
    		
    		
    		if(except != null){
    			Map<String,Object> failureMap = new HashMap<String, Object>();
    			failureMap.put("serviceName",service);
    			failureMap.put("method", method);
    			failureMap.put("client", localAddress);
    			failureMap.put("server", remoteAddress);

    			failureMap.put("message", except.getMessage());
    			failureMap.put("throwable", except.toString());
    			failureMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
    			getAgent().storeFailure(failureMap);
    		}
    		

        } catch (Throwable t) {//不影响代理主流程
            logger.error("收集服务调用信息出错，" + invocation.getUrl() + ", 出错信息: " + t.getMessage(), t);
        }
    }
    
}
