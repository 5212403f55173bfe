/*
 * Ties the heartbeat executor's lifecycle to the servlet context: probing starts when the web
 * application initializes and stops when it shuts down.
 */
package com.caldanor.hsf.service.heartbeat.memcache;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class MemHeartBeaterListener implements ServletContextListener {
	
	public void contextInitialized(ServletContextEvent event) {
		MemHeartBeatExecutor.getInstance().start();
	}

	public void contextDestroyed(ServletContextEvent event) {
		MemHeartBeatExecutor.getInstance().destroy();
	}
}
