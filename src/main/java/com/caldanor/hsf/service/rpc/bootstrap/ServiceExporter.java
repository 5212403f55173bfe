/*
 * Publishes a service implementation over RPC and can register its address with registries. The
 * constructor copies routeIdentity.* configuration entries into the ServiceConfig. export fills in
 * missing parts of the address from configuration, builds the URL, gets an invoker for the
 * implementation from the protocol, may wrap it for statistics, and exports it. exportAndRegistry
 * exports and then registers that URL with each registry from loadRegistries.
 * exportToExtraRegister only registers with per-service extra registries and does not export, so
 * it reads whatever address export has already filled into the ServiceConfig.
 */
package com.caldanor.hsf.service.rpc.bootstrap;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.registry.impl.RegistryImpl;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.monitor.statistics.ProviderStatisticsInvoker;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;
import com.caldanor.hsf.service.rpc.proxy.ProxyFactory;
import com.caldanor.hsf.service.rpc.proxy.jdk.JdkProxyFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceExporter extends RegistryLoader {

	private Log logger = LogFactory.getLog(ServiceExporter.class);
	private static final long serialVersionUID = 7206204016829095473L;

	private ProxyFactory proxyFactory = new JdkProxyFactory();

	/**
	 * Mutated in place by export, which fills service name, protocol, host and port; the
	 * URL-building methods read its current state.
	 */
	private final ServiceConfig address;

	/**
	 * 初始化
	 */
	public ServiceExporter(ServiceConfig address) {
		if (address == null) {
			throw new NullPointerException("address is null");
		}
		Map<String, String> params = address.getParam();

		Iterator<Object> iterator = ServiceConfigUtils.getKeys().iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			// A key such as routeIdentity.zone sets route identity "zone" to the configured value,
			// unless the address's params already contain that exact key.
			if (key.startsWith("routeIdentity.")) {
				if (!params.containsKey(key)) {
					address.setRouteIdentity(
							key.substring("routeIdentity.".length()),
							ServiceConfigUtils.getString(key));
				}
			}

		}

		this.address = address;
	}

	/**
	 * 从字符串的接口名获得类
	 */
	private Class<?> toClass(String interfaceClass) {
		// Empty names are rejected first; the class is loaded through the thread context class
		// loader, and any failure is rethrown as RuntimeException naming the interface.
		checkInterface(interfaceClass);
		Class<?> iclass = null;
		try {
			iclass = Thread.currentThread().getContextClassLoader()
					.loadClass(interfaceClass);
		} catch (Exception e) {
			throw new RuntimeException("加载服务接口类出错!("
					+ interfaceClass + ")",
					e);
		}
		return iclass;
	}

	/**
	 * 从地址配置类中获取URL对象
	 */
	private URL getUrlFormAddress() {
		// A fresh URL is built on every call from the current address, plus its params, deployComp
		// when configured and not blank, and hostName when it resolves.
		URL url = URL.valueOf(address.toURLString());
		Map<String, String> param = address.getParam();
		if (param != null && param.size() > 0) {
			url = url.addParameters(param);
		}

		String component = ServiceConfigUtils
				.getString(ServiceConfigUtils.DEPLOY_COMPT);
		if (component != null && component.trim().length() > 0) {
			url = url.addParameter("deployComp", component);
		}

		String hostName = NetUtils.getHostName();
		if (hostName != null) {
			url = url.addParameter("hostName", hostName);
		}

		return url;
	}

	/**
	 * 只发布不注册
	 * 
	 * @param ref         服务引用对象的实例（引用服务方）
	 * @param serviceName 服务接口类名
	 */
	public void export(Object ref, String serviceName) {
		checkInterface(serviceName);
		Class<?> interfaceClass = toClass(serviceName);
		export(ref, interfaceClass);
	}


	/**
	 * 只发布不注册
	 * 
	 * @param ref            服务引用对象的实例（引用服务方）
	 * @param interfaceClass 服务接口类
	 */
	public void export(Object ref, Class<?> interfaceClass) {
		// The class must be an interface, and ref must be non-null and implement it.
		checkInterface(interfaceClass);
		checkRef(ref, interfaceClass);

		String serviceName = address.getServiceName();
		// A blank service name defaults to the interface's full class name.
		if (serviceName == null || serviceName.length() == 0) {
			String name = interfaceClass.getName();
			address.setServiceName(name);
		}

		// 参数有protocol,ip,port，就是地址本身
		String host = address.getHost();
		int port = address.getPort();

		// Configuration is consulted only when host is null and port is 0; with a host and port 0,
		// for example, the given values are kept unchanged.
		if (host == null && port == 0) { // 未指定地址时从配置文件读取

			String serviceProtocol = ServiceConfigUtils
					.getString(ServiceConfigUtils.SERVICE_PROTOCOL,
							Constants.NETTY);
			String serviceHost = ServiceConfigUtils.getString(
					ServiceConfigUtils.SERVICE_HOST, ServiceConfigUtils.DEFAULT_HOST);

			// Loopback names skip the check, and an address that is not local only logs a warning.
			if (!("localhost".equals(serviceHost) || "127.0.0.1"
					.equals(serviceHost))) {
				Set<String> addresses = NetUtils.getLocalAddresses();
				if (!addresses.contains(serviceHost)) {
					if (logger.isWarnEnabled()) {
						logger.warn("service.properties文件中配置项service.host的值可能不是本机的ip！");
					}
				}

			}

			// 文件配置优先
			address.setProtocol(serviceProtocol);

			address.setHost(serviceHost);

			// In this branch configuration overwrites protocol, host and port.
			address.setPort(ServiceConfigUtils.getServicePort());

		}

		URL url = getUrlFormAddress();

		// The Protocol is chosen by the URL's protocol, and it wraps ref in an invoker that serves
		// incoming calls.
		Protocol protocol = ProtocolFactory.getProtocol(url.getProtocol());
		// Object ref 是服务的一个实现类 Invoker 用 RPC的方法去 处理这个
		Invoker invoker = protocol.getObjectInvoker(ref, url);

		String statistics = ServiceConfigUtils.getString(ServiceConfigUtils.STATISTICS);

		// statistics=true && 服务配置项true
		if (statistics != null && "true".equals(statistics)) {
			if (address.isStatistics()) {
				invoker = new ProviderStatisticsInvoker(invoker);
			}
		}

		protocol.export(invoker);

		if (logger.isInfoEnabled()) {
			logger.info("服务发布成功,(服务名:" + address.getServiceName() + ",url:"
					+ url.toString() + ")");
		}
	}

	/**
	 * 发布并注册
	 * 
	 * @param ref         服务引用对象的实例（引用服务方）
	 * @param serviceName 服务接口类名
	 */
	public void exportAndRegistry(Object ref, String serviceName) {
		Class<?> interfaceClass = toClass(serviceName);
		exportAndRegistry(ref, interfaceClass);
	}

	/**
	 * 发布并注册
	 * 
	 * @param ref            服务引用对象的实例（引用服务方）
	 * @param interfaceClass 服务接口类
	 */
	public void exportAndRegistry(Object ref, Class<?> interfaceClass) {

		// Export runs first so the address has service name, host and port before the URL is
		// rebuilt for registering.
		export(ref, interfaceClass);

		URL url = getUrlFormAddress();

		List<URL> registryURLs = loadRegistries();
		if (registryURLs != null && registryURLs.size() > 0) {
			for (URL registryURL : registryURLs) {
				// getRegistry returns the pooled connection for the registry's protocol, host and
				// port, creating it on first use.
				RegistryAgent registry = RegistryImpl.getRegistry(registryURL);
				registry.register(url);
			}
		}

	}

	/**
	 * 引用对象must be not null!
	 */
	private void checkRef(Object ref, Class<?> interfaceClass) {

		if (ref == null) {
			throw new IllegalStateException("ref not allow null!");
		}
		if (interfaceClass != null && !interfaceClass.isInstance(ref)) {
			throw new IllegalStateException("The class "
					+ ref.getClass().getName()
					+ " unimplemented interface "
					+ interfaceClass + "!");
		}
	}

	/**
	 * 接口class must be not null!
	 */
	protected void checkInterface(Class<?> interfaceClass) {
		// Null throws RuntimeException, and a class that is not an interface throws
		// IllegalStateException.
		if (interfaceClass != null) {
			if (!interfaceClass.isInterface()) {
				throw new IllegalStateException("服务接口类不是interface类型!("
						+ interfaceClass + ")");
			}
		} else {
			throw new RuntimeException("未定义服务接口类!");
		}
	}

	/**
	 * 接口String must be not empty！
	 */
	protected void checkInterface(String interfaceStr) {
		// Null or empty names are rejected with RuntimeException.
		if ((interfaceStr == null) || (interfaceStr.length() == 0)) {
			throw new RuntimeException("未定义服务接口类!");
		}

	}

	public ProxyFactory getProxyFactory() {
		return proxyFactory;
	}

	public void setProxyFactory(ProxyFactory proxyFactory) {
		this.proxyFactory = proxyFactory;
	}


	/**
	 *  将服务发布到额外注册中心
	 */
	public void exportToExtraRegister()
	{
		URL url = getUrlFormAddress();
		String serviceName = this.address.getServiceName();
		// Extra registries are looked up by the current service name, so export must already have
		// filled it.
		List<URL> registryURLs = getExtraRegisterURL(serviceName);
		if ((registryURLs != null) && (registryURLs.size() > 0))
			for (URL registryURL : registryURLs)
			{
				RegistryAgent registry = RegistryImpl.getRegistry(registryURL);
				registry.register(url);
			}
	}

	/**
	 * 获得服务的额外注册中心
	 */
	private List<URL> getExtraRegisterURL(String serviceName)
	{
		List<URL> registryList = new ArrayList<URL>();
		// Each name is resolved with the same name.host, name.port, name.protocol and
		// name.serviceName keys as getSpecialRegisterURL, with no removal of duplicates.
		List<String> registers = ServiceConfigUtils.getExtraRegister(serviceName);
		if ((registers != null) && (registers.size() > 0))
		{
			for (String registerName : registers)
			{
				String registryHost = ServiceConfigUtils.getString(registerName + "." + "host");
				String registryPort = ServiceConfigUtils.getString(registerName + "." + "port");
				String registryProtocol = ServiceConfigUtils.getString(registerName + "." + "protocol", Constants.NETTY);
				String registryServiceName = ServiceConfigUtils.getString(registerName + "." + "serviceName", REGISTER_SERVICE_NAME);

				if ("localhost".equals(registryHost))
					registryHost = NetUtils.getLocalHost();
				ServiceConfig config = new ServiceConfig();
				config.setHost(registryHost);
				if (registryPort != null)
					config.setPort(Integer.valueOf(registryPort));
				config.setServiceName(registryServiceName);
				config.setProtocol(registryProtocol);
				URL url = URL.valueOf(config.toURLString());

				registryList.add(url);
			}
		}
		return registryList;
	}
}
