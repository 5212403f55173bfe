/*
 * Sends notifications back over the channel of the request that was current when active() ran.
 * active() copies the request id and channel from ExchangeContext, so it has to be called while
 * that request is being handled, before handleNotification can send anything. Each notification is
 * then wrapped in a Response carrying that request id and an OK status. Both fields are transient,
 * so a serialized copy arrives with them null and stays silent until activated again.
 */
package com.caldanor.hsf.service.rpc.notify;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.rpc.exchange.ExchangeContext;
import com.caldanor.hsf.service.rpc.exchange.impl.Response;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 对NotificationListener的导出代理，
 *
 */
public class NotificationListenerAgent implements NotificationListener, Serializable {
 
	private transient PigeonChannel channel = null;
	private transient Long requestId = null;
	
	public void active() {
		this.requestId = ExchangeContext.getContext().getRequestId();
		this.channel = ExchangeContext.getContext().getChannel();
	}
	

	public PigeonChannel getChannel() {
		return channel;
	}

	protected Long getRequestId() {
		return requestId;
	}


	/**
	 * 对传递的Notification，原路返回给客户端
	 */
	public void handleNotification(Notification notification) {
		// Without active() there is no request to answer, so the notification is dropped.
		if(this.requestId==null) {
			return ;
		}
		
		Response res = new Response(this.requestId);
		Map<String,Object> body = new HashMap<String,Object>();
		body.put(Constants.STATUS_KEY, Constants.STATUS_OK);
		body.put(Constants.RESULT_KEY, notification);
		res.setBody(body);

		// A missing or closed channel also drops the notification without error, and a send
		// failure is only printed.
		if(channel != null && channel.isConnected()) {
			try {
				channel.send(res);
			} catch (TransportException e) {
				e.printStackTrace();
			}		
		}
	}


}
