/*
 * Shared base for the lifecycle listeners. It derives a host name, a server name and a
 * host::server id into servlet context attributes, builds a map describing this deployment, and
 * registers or unregisters that map through a registry proxy obtained from a ServiceReference.
 * Registration stores the map as the deployComInfo attribute and caches the proxy in
 * registerServer, and unregistering reuses that proxy or builds it again. All registry connection
 * settings come from ServiceConfigUtils.
 */
package com.caldanor.hsf.config;

import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.registry.IRegistryServer;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HSF项目部署到容器中(目前只考虑web模式)时的ContextListener
 */
public abstract class HSFAbstractContextListener implements
		ServletContextListener {

	// 注册中心代理
	protected IRegistryServer registerServer = null;

	// 子类注册部署组件的重试线程，注销时中断
	protected Thread rwThread = null;

	private Log log = LogFactory.getLog(HSFAbstractContextListener.class);

	@Override
	abstract public void contextInitialized(ServletContextEvent event);

	@Override
	abstract public void contextDestroyed(ServletContextEvent event);

	/**
	 * 初始化部署机器的信息
	 * 
	 * @param ctx
	 */
	protected void initAppInfo(ServletContext ctx) {

		// get hostName
		String hostName = NetUtils.getHostName();
		ctx.setAttribute("hostName", hostName);

		StringBuffer buf = new StringBuffer(hostName);

		// get appServerName
		String appServerName = ServiceConfigUtils.getString(ServiceConfigUtils.DEPLOY_APPSERVER);
		// A blank or missing configured name falls back to the container's getServerInfo text.
		if (appServerName == null || appServerName.trim().length() <= 0) {
			appServerName = ctx.getServerInfo();
		}
		ctx.setAttribute("appServerName", appServerName);
		buf.append("::").append(appServerName);

		// 获取appServerId
		String id = buf.toString();
		// The id is cut to its first 50 characters. For example, host web01 and server appsrv give
		// web01::appsrv, while a 60-character result loses its last 10 characters, which may cut
		// into the server name.
		if (id.length() > 50) {
			id = id.substring(0, 50);
		}
		ctx.setAttribute("appServerId", id);

		
		
		
		
	}

	/**
	 * 注销部署机器的配置
	 * 
	 * @param ctx
	 */
	@SuppressWarnings("unchecked")
	protected void unRegistryAppServer(ServletContext ctx) {
		// Interrupting first stops further retries. A thread in its 3-second sleep leaves the loop
		// at once, and a thread inside a registration call that then fails keeps the flag, so its
		// next sleep throws and ends the loop.
		if (rwThread != null) {
			rwThread.interrupt();
		}
		try {
			// If registration never got as far as creating the proxy, one is built here from the
			// same configuration.
			if (registerServer == null) {
				String registerServerService = ServiceConfigUtils
						.getString(ServiceConfigUtils.REG_SERVER_SERVICENAME);
				if (registerServerService != null
						&& registerServerService.trim().length() > 0) {
					// 获取注册中心配置
					ServiceConfig registerServerConfig = getRegistryServerConf(registerServerService);

					ServiceReference reference = new ServiceReference(
							registerServerConfig);
					registerServer = (IRegistryServer) reference
							.get(IRegistryServer.class);
				}
			}

			// The map sent is the one registration stored in the context, so both calls describe
			// the deployment with the same entries.
			if (registerServer != null) {
				// 注销部署组件信息
				Map<String, String> deployCom = (Map<String, String>) ctx
						.getAttribute("deployComInfo");
				registerServer.unRegisterComponent(deployCom);
			}
		} catch (Exception e) {
			// 注册中心连不上时只记下，调用者照样停止服务
			log.error("注销部署组件失败，失败原因：" + e);
		}

	}

	/**
	 * 注册部署机器的配置
	 * 
	 * @param ctx
	 */
	protected void registryAppServer(ServletContext ctx) {
		// Exceptions are not caught here; they reach the subclass's retry loop, which tries again
		// after 3 seconds. When no registry service name is configured, nothing is registered and
		// the method just returns.
		String registerServerService = ServiceConfigUtils
				.getString(ServiceConfigUtils.REG_SERVER_SERVICENAME);
		if (registerServerService != null
				&& registerServerService.trim().length() > 0) {
			// 获取注册中心配置
			ServiceConfig registerServerConfig = getRegistryServerConf(registerServerService);

			ServiceReference reference = new ServiceReference(
					registerServerConfig);
			registerServer = (IRegistryServer) reference
					.get(IRegistryServer.class);
			if (registerServer != null) {
				Map<String, String> deployCom = this.getDeployComInfo(ctx);
				registerServer.registerComponent(deployCom);
			}
		}
		
	}

	private ServiceConfig getRegistryServerConf(String registerServerService) {
		// 获取注册中心配置
		ServiceConfig registerServerConfig = new ServiceConfig();
		registerServerConfig.setHost(ServiceConfigUtils.getString(ServiceConfigUtils.REG_HOST));
		// A missing or non-numeric port makes parseInt throw. That fails the attempt: registration
		// retries, while unregistration only logs it.
		registerServerConfig.setPort(Integer.parseInt(ServiceConfigUtils.getString(ServiceConfigUtils.REG_PORT)));
		registerServerConfig.setProtocol(ServiceConfigUtils.getString(
				ServiceConfigUtils.REG_PROTOCOL, ServiceConfigUtils.DEFAULT_PROTOCOL));
		registerServerConfig.setServiceName(registerServerService);
		return registerServerConfig;
	}

	/**
	 * The map gets the keys host, server and appServerId, plus addresses unless the interfaces
	 * can't be listed, and components only when configured. It is also kept as the deployComInfo
	 * attribute for unRegistryAppServer, and each retry rebuilds and replaces it.
	 */
	private Map<String, String> getDeployComInfo(ServletContext ctx) {
		Map<String, String> deployCom = new HashMap<String, String>();
		// 设置hostName
		String hostName = (String) ctx.getAttribute("hostName");
		deployCom.put("host", hostName);

		String appServerName = (String) ctx.getAttribute("appServerName");
		deployCom.put("server", appServerName);

		String id = (String) ctx.getAttribute("appServerId");
		deployCom.put("appServerId", id);

		this.addHostIp(deployCom);
		this.addComponents(deployCom);
		ctx.setAttribute("deployComInfo", deployCom);
		return deployCom;
	}

	private void addHostIp(Map<String, String> appServer) {
		Enumeration en = null;
		try {
			en = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
			// If the interfaces can't be listed, the map simply gets no addresses key.
			return;
		}
		StringBuffer ips = new StringBuffer("");
		int i = 0;
		while (en.hasMoreElements()) {
			NetworkInterface intf = (NetworkInterface) en.nextElement();
			Enumeration enAddr = intf.getInetAddresses();

			while (enAddr.hasMoreElements()) {
				InetAddress addr = (InetAddress) enAddr.nextElement();
				String ip = addr.getHostAddress().trim();
				if (!ip.equals("") && !ip.equals("127.0.0.1")) {
					if (i++ != 0) {
						ips.append(",");
					}
					ips.append(ip);
				}//if
			}//while2
		}//while1
		appServer.put("addresses", ips.toString());
	}

	/**
	 * 添加部署组件
	 * 
	 * @param appServer
	 */
	private void addComponents(Map<String, String> appServer) {
		// The components value is copied as one raw string, without splitting.
		String components = ServiceConfigUtils.getString(ServiceConfigUtils.DEPLOY_COMPT);
		if (components != null && components.trim().length() > 0) {
			appServer.put("components", components);
		}
	}
}
