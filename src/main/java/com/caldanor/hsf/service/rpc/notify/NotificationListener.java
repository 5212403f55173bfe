/*
 * Callback that receives one Notification per call; NotificationListenerAgent implements it to
 * answer a remote request.
 */
package com.caldanor.hsf.service.rpc.notify;

public interface NotificationListener {
	
	public void handleNotification(Notification notification);

}
