/*
 * Prunes listeners whose transport is gone: isGarbage flags an agent that has no channel or a
 * disconnected one, and clearGarbage removes every such entry from a list in place.
 */
package com.caldanor.hsf.service.rpc.notify;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtil {
	/**
	 * 判断一个NotificationListener是否已经失效
	 * 那么应该消除
	 */
	public static boolean isGarbage(NotificationListener notificationListener) {
		if(notificationListener instanceof NotificationListenerAgent) {
			NotificationListenerAgent agent = (NotificationListenerAgent)notificationListener;
			if(agent.getChannel()==null || !agent.getChannel().isConnected()) {
				return true;
			}
		}
				
		// Listeners other than agents have no channel to check and are always kept.
		return false;
	}
	
	/**
	 * 消除列表里面的失效listener
	 */
	public static void clearGarbage(List<NotificationListener> notificationListenerList) {
		if(notificationListenerList==null || notificationListenerList.isEmpty()) return ;
		// Removal waits for a second list so the for-each loop never changes the list it is
		// iterating.
		List<NotificationListener> forRemoved = new ArrayList<NotificationListener>();
		
		for(NotificationListener l : notificationListenerList) {
			if(isGarbage(l)) {
				forRemoved.add(l);
			}
		}
		
		notificationListenerList.removeAll(forRemoved);
	}

}
