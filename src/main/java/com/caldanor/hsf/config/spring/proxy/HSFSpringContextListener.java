/*
 * Servlet listener for Spring-configured providers. On startup it takes the required Spring web
 * context, records app info and exports every SpringProviderBean synchronously. It then registers
 * the app server from a retry thread held in the inherited rwThread field. Shutdown unregisters
 * the app server, then destroys the service manager, registries and Netty protocol.
 */
package com.caldanor.hsf.config.spring.proxy;

import com.caldanor.hsf.config.HSFAbstractContextListener;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.registry.impl.RegistryImpl;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyProtocol;

import javax.servlet.ServletContextEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HSFSpringContextListener extends HSFAbstractContextListener{

	private Log log = LogFactory.getLog(HSFSpringContextListener.class);
	
	@Override
	public void contextInitialized(ServletContextEvent event) {
		// getRequiredWebApplicationContext throws IllegalStateException when no Spring root
		// context is present, so Spring's context must already be loaded when this listener runs.
		final WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(event.getServletContext());
		this.initAppInfo(event.getServletContext());
		// Services are exported synchronously; only app-server registration waits for the retry
		// thread below, which retries until it succeeds or contextDestroyed interrupts it.
		exportServices(context);
		rwThread = new Thread(){
			public void run() {
				while(true){
				    try {
						Thread.sleep(3*1000);
						if(context!=null){
							registryAppServer(context.getServletContext());
						}else{
							log.error("注册部署组件失败，失败原因：spring WebApplicationContext=null！");
						}
						break;
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						log.error("注册部署组件失败，3秒后重试。失败原因：",e);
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
	
	
	private void exportServices(WebApplicationContext context){
		if(context==null){
			return;
		}
		// Beans are found by type, so each SpringProviderBean in the context becomes one export
		// attempt; a bean that fails to create is logged and left null, which skips it.
		String[] beanNames = context.getBeanNamesForType(SpringProviderBean.class);
		for(int i=0;i<beanNames.length;i++){
			SpringProviderBean bean = null;
			try {
				bean = context.getBean(beanNames[i],
						SpringProviderBean.class);
			} catch (Exception e) {
				log.error("创建javabean："+"  "+beanNames[i]+"出错！",e);
			}
			if(bean!=null){
				try{
					// A missing interfaceName or target is thrown into the catch below, so only
					// this bean is skipped.
					if(bean.getInterfaceName()==null){
						throw new RuntimeException("属性值interfaceName不能为空");
					}
					if(bean.getTarget()==null){
						throw new RuntimeException("属性值target不能为空");
					}
					if(bean.getServiceConfig()==null){
						bean.setServiceConfig(null);
					}
					// Every exported service gets an appServerId param read from the servlet
					// context, even when that attribute is null.
					bean.getServiceConfig().addParam("appServerId", (String)context.getServletContext().getAttribute("appServerId"));
					ServiceExporter exporter = new ServiceExporter(bean.getServiceConfig());
					 String registryHost = ServiceConfigUtils.getString(ServiceConfigUtils.REG_HOST);
					 String registryPort = ServiceConfigUtils.getString(ServiceConfigUtils.REG_PORT);
					 // Unlike the SCA path, registration needs toRegistry to be null or exactly
					 // true; for example TRUE or yes exports without registering, as does a
					 // missing registry host or port.
					 if(registryHost!=null&&registryPort!=null&&(bean.getToRegistry() == null||"true".equals(bean.getToRegistry()))){
						 exporter.exportAndRegistry(bean.getTarget(),bean.getInterfaceName());
					 }else{
						 exporter.export(bean.getTarget(),bean.getInterfaceName());
					 }
			        exporter.exportToExtraRegister();	
				}catch(Throwable t){
					log.error("发布服务出错，出错服务： "+bean.getServiceName()+"！",t);
				}
			}
		}
	}
}
