/*
 * Publishes web services when the servlet context starts. It first loads the service definitions
 * through ServiceFactory, then starts a background thread that waits until the dynamic service
 * manager has a configuration. That thread then adds each loaded service to the manager and, for
 * services flagged for it, registers a built URL with every registry that RegistryLoader returns.
 * On shutdown it interrupts a pending export and tears down the registries and the Netty protocol.
 * A failure in one service is logged and does not stop the others.
 */
package com.caldanor.hsf.ws.axis2;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.registry.impl.RegistryImpl;
import com.caldanor.hsf.service.rpc.bootstrap.RegistryLoader;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyProtocol;
import com.caldanor.hsf.ws.axis2.client.SoapProtocol;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.loushang.ws.axis2.extended.DynamicServiceMgr;
import org.loushang.ws.axis2.extended.DynamicServiceMgrLoader;

public class HSFWebServiceContextListener extends DynamicServiceMgrLoader
		implements ServletContextListener {
	private static Log log = LogFactory
			.getLog(HSFWebServiceContextListener.class);

	/**
	 * WS_HOST and WS_PORT are configuration keys, not values; getUrlFromServiceModel reads them
	 * through ServiceConfigUtils.
	 */
	private final String WS_PROTOCOL = SoapProtocol.NAME;
	private final String WS_HOST = "webservice.host";
	private final String WS_PORT = "webservice.port";
	/**
	 * Project context path, read once at startup; when null or empty, the URL gets no context
	 * segment.
	 */
	private String context = "";
	/**
	 * Kept so that contextDestroyed can interrupt an export that is still waiting.
	 */
	private Thread exportThread;

	/**
	 * web容器启动时发布webService
	 */
	public void contextInitialized(ServletContextEvent event) {
		ServletContext servletContext = event.getServletContext();
		servletContext.setAttribute("initialization_ws", "initialization_ws");
		// Must run before the thread starts, because exportServices iterates
		// ServiceFactory.services, which init fills.
		ServiceFactory.init(servletContext);
		// Read before the thread starts, so getUrlFromServiceModel sees the value.
		context = ServiceConfigUtils.getString(Constants.PROJECT_CONTEXT);
		// 等待配置就绪后再发布服务
		exportThread = new Thread() {
			public void run() {
				// Polls every 3 seconds until the service manager has a configuration, then
				// exports once and stops; an interrupt from contextDestroyed also stops it. The
				// sleep comes before the first check, so export waits at least 3 seconds.
				while (true) {
					try {
						Thread.sleep(3000);
						if (DynamicServiceMgr.getInstance().getConfiguration() != null) {
							exportServices();
							break;
						}
					} catch (InterruptedException e) {
						if (log.isErrorEnabled()) {
							log.error("发布webservice服务出错！", e);
						}
						break;
					}
				}
			}
		};
		exportThread.start();
	}

	/**
	 * web容器停止时从注册中心注销webService，并关闭注册中心连接
	 */
	public void contextDestroyed(ServletContextEvent event) {
		// 停止尚在等待发布的线程
		if (exportThread != null) {
			// A waiting thread wakes in sleep with InterruptedException, logs and exits;
			// interrupting a thread that has already finished has no effect.
			exportThread.interrupt();
		}
		RegistryImpl.destroyAll();
		NettyProtocol.destroy();
	}

	private void exportServices() {
		List<ServiceModel> services = ServiceFactory.services;
		DynamicServiceMgr serviceMgr = DynamicServiceMgr.getInstance();
		RegistryLoader registryLoader = new RegistryLoader();
		// Registry URLs are loaded once and reused for every service.
		List<URL> registryURLs = registryLoader.loadRegistries();
		
		for (ServiceModel serviceModel : services) {
			String serviceName = serviceModel.getServiceName();
			String interfaceName = serviceModel.getInterfaceName();
			Object classObj = serviceModel.getClassObj();
			boolean toRegistry = serviceModel.isToRegistry();
			try {
				// The service is added to the manager whether or not it registers; registration
				// needs toRegistry plus at least one registry URL.
				serviceMgr.addService(serviceName, interfaceName, classObj);
				if (toRegistry && registryURLs != null && registryURLs.size() > 0) {
					// 生成URL
					URL url = URL.valueOf(getUrlFromServiceModel(serviceModel));
					for (URL registryURL : registryURLs) {
						RegistryAgent registry = RegistryImpl.getRegistry(registryURL);
						registry.register(url);
					}
				}
				if (log.isInfoEnabled()) {
					log.info("发布webservice服务，服务名：" + serviceName);
				}
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("发布webservice服务出错，出错服务： " + serviceName + "！", t);
				}
			}
		}
	}

	/**
	 * 根据服务的信息组成URL
	 * 
	 * @param serviceModel
	 * @return
	 */
	private String getUrlFromServiceModel(ServiceModel serviceModel) {
		String serviceHost = ServiceConfigUtils.getString(WS_HOST);
		String servicePort = ServiceConfigUtils.getString(WS_PORT);
		String serviceName = serviceModel.getServiceName();
		String interfaceName = serviceModel.getInterfaceName();
		String serviceAlias = serviceModel.getServiceAlias();
		String version = serviceModel.getVersion();
		
		StringBuffer url = new StringBuffer();
		url.append(WS_PROTOCOL).append("://");
		if (serviceHost != null && !"".equals(serviceHost)) {
			url.append(serviceHost).append(":");
		} else {
			// Null and empty values are treated alike; a missing host falls back to the loopback
			// address.
			url.append("127.0.0.1:");
		}
		if (servicePort != null && !"".equals(servicePort)) {
			url.append(servicePort);
		} else {
			// A missing port falls back to SoapProtocol.DEFAULT_PORT.
			url.append(SoapProtocol.DEFAULT_PORT);
		}
		if (context != null && !"".equals(context)) {
			url.append("/").append(context);
		} 
		url.append("/services/");
		if (serviceName != null && !"".equals(serviceName)) {
			url.append(serviceName);
		} else {
			// The interface name stands in when the service name is null or empty.
			url.append(interfaceName);
		}
		// The constant first parameter lets each optional parameter below start with "&",
		// whichever of them are present.
		url.append("?1=1");
		if (serviceAlias != null && !"".equals(serviceAlias)) {
			url.append("&serviceAlias=").append(serviceAlias);
		}
		if (version != null && !"".equals(version)) {
			url.append("&version=").append(version);
		}
		String hostName = NetUtils.getHostName();
		if (hostName != null && !"".equals(hostName)) {
			url.append("&hostName=").append(hostName);
		}
		return url.toString();
	}

}
