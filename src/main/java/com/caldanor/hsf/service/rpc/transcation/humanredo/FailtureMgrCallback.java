/*
 * Wraps an existing callback for one invocation. Both events are forwarded to the wrapped callback
 * when there is one. On an exception, the invocation is also recorded with the current time
 * through the configured failure manager.
 */
package com.caldanor.hsf.service.rpc.transcation.humanredo;

import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.Invocation;

/**
 * 调用异常处理回调
 */
public class FailtureMgrCallback implements Callback {
    
    private static final long serialVersionUID = -3336363642020762867L;
    
    private Callback oldCallback = null;
    
    private Invocation invocation = null;
    
    public FailtureMgrCallback(Callback callback, Invocation invocation){
        oldCallback = callback;
        this.invocation = invocation;
    }
    
    public void onException(Throwable exception) {
        // The wrapped callback runs first, so if it throws, the failure is not stored.
        if(oldCallback != null){
            oldCallback.onException(exception);
        }
        try{
            FailureMgrFactory.getInstance().getFailureMgrAgent().store(invocation, exception, System.currentTimeMillis());
        }catch(Throwable t){
            t.printStackTrace();
        }
        
    }

    public void onMessage(Object response) {
        if(oldCallback != null){
            oldCallback.onMessage(response);
        }
    }

}
