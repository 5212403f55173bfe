/*
 * Passes a Notification, found under RESULT_KEY in a response body, to the wrapped
 * NotificationListener. Any other result is ignored, and any failure while reading the body or
 * handling the notification is logged, never thrown. The constructor rejects a null listener, so
 * done never needs to check it.
 */
package com.caldanor.hsf.service.rpc.protocol.netty;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.rpc.exchange.ResponseCallback;
import com.caldanor.hsf.service.rpc.exchange.impl.Response;
import com.caldanor.hsf.service.rpc.notify.Notification;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 调用NotificationListener的方法执行通知的回调类。
 *
 */
public class ResponseCallbackForListener implements ResponseCallback
{
	
	private static final long serialVersionUID = 39063297866917265L;

	private NotificationListener listener;
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	public ResponseCallbackForListener(NotificationListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("参数listener不能为空");
		}
		this.listener = listener;
	}

    public void onException(Throwable exception) {
	    exception.printStackTrace();
    }

	@Override
    public void done(Response response) {
		try
        {
			//提取response中的Notification
			@SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) response.getBody();
			// A missing key or a result of another type simply skips the listener call.
			Object result = map.get(Constants.RESULT_KEY);
			if (result instanceof Notification)
			{
				//调用NotificationListener执行通知
				listener.handleNotification((Notification) result);
			}
        }
        catch (Throwable t)
        {
	        logger.error(new StringBuilder("执行接收通知出错,Listener:").append(listener).toString(), t);
        }
    }

}
