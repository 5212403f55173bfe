/*
 * Hooks the framework into the web application's lifecycle. On start it stores host and server
 * details as servlet context attributes, loads the service configuration, and then registers this
 * deployment on a background thread. On stop it unregisters first, then calls destroy on
 * ServiceFactory, ServiceMgr, RegistryImpl and NettyProtocol.
 */
package com.caldanor.hsf.config;

import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.registry.impl.RegistryImpl;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyProtocol;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HSF项目部署到容器中(目前只考虑web模式)时的ContextListener
 */
public class ContextLoaderListener extends HSFAbstractContextListener {
	private Log log = LogFactory.getLog(ContextLoaderListener.class);

	/**
	 * Unregistering runs first so the registry is contacted and the retry thread is interrupted
	 * before the later destroy calls run.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// 注销部署组件
		this.unRegistryAppServer(event.getServletContext());
		ServiceFactory.destroy(event.getServletContext());
		ServiceMgr.destroy();
		RegistryImpl.destroyAll();
		NettyProtocol.destroy();
	}

	/**
	 * initAppInfo has to come before ServiceFactory.init, because init reads the appServerId
	 * attribute that initAppInfo sets. Registration runs on its own thread, so startup returns
	 * without waiting for the registry.
	 */
	@Override
	public void contextInitialized(final ServletContextEvent event) {
		final ServletContext context = event.getServletContext();

		this.initAppInfo(event.getServletContext());
		ServiceFactory.init(context);

		// 在新线程中注册部署组件，失败时3秒后重试
		rwThread = new Thread() {
			// sleep is a static method of Thread, and calling it through this draws a
			// static-access warning that the annotation silences.
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				// Each attempt waits 3 seconds first, so registration never starts sooner than 3
				// seconds after startup. Only an exception leads to another attempt, and the
				// thread keeps looping for as long as attempts fail, until contextDestroyed
				// interrupts it.
				while (true) {
					try {
						this.sleep(3000);
						if (context != null) {
							registryAppServer(context);
						} else {
							log.error("注册部署组件失败，失败原因：ServletContext=null！");
						}
						// A null context also ends the loop, so it is logged once and never
						// retried.
						break;
					} catch (InterruptedException e) {
						// An interrupt from unRegistryAppServer ends the thread without another
						// attempt.
						break;
					} catch (Exception e) {
						log.error("注册部署组件失败，3秒后重试。失败原因：" + e);
					}

				}
			}

		};
		rwThread.start();
	}
	public static void main(String[] args) {
		Enumeration en = null;
		try {
			en = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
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
		System.out.println(ips);
	}
	
}
