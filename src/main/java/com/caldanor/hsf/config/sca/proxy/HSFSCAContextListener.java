/*
 * Servlet listener that starts the SCA-based service stack. On startup it records app info, then
 * loads and exports the SCA service definitions through SCAServiceFactory. It then leaves
 * app-server registration to a background thread held in the inherited rwThread field. On shutdown
 * it unregisters the app server, then tears down the service manager, all registries and the Netty
 * protocol, in that order.
 */
package com.caldanor.hsf.config.sca.proxy;

import com.caldanor.hsf.config.HSFAbstractContextListener;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.registry.impl.RegistryImpl;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyProtocol;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HSFSCAContextListener extends HSFAbstractContextListener{

	private Log log = LogFactory.getLog(HSFSCAContextListener.class);
	
	@Override
	public void contextInitialized(ServletContextEvent event) {
		final ServletContext context = event.getServletContext();
		this.initAppInfo(event.getServletContext());
		// Runs synchronously before the registration thread starts, so services defined under
		// WEB-INF/scaservices are already exported when the first registration attempt runs.
		SCAServiceFactory.init(event.getServletContext());
		// Registration runs on its own thread. The first try comes after 3 seconds, then it
		// retries every 3 seconds until registryAppServer returns without an exception or
		// contextDestroyed interrupts it.
		rwThread = new Thread(){
			public void run() {
				while(true){
				    try {
						Thread.sleep(3*1000);
						if(context!=null){
							registryAppServer(context);
						}else{
							log.error("注册部署组件失败，失败原因：ServletContext=null！");
						}
						break;
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						log.error("注册部署组件失败，3秒后重试。失败原因："+e);
					}
				}
			};
		};
		rwThread.start();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		this.unRegistryAppServer(sce.getServletContext());
		ServiceMgr.destroy();
		RegistryImpl.destroyAll();
		NettyProtocol.destroy();
	}
	
}
