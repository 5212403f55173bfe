/*
 * Spring factory bean that builds a client-side remote proxy for a service interface. Spring first
 * calls the setters, which only store values, except setInterfaceName, which loads the interface
 * class at once. afterPropertiesSet then defaults serviceName, builds a ServiceConfig from the
 * stored fields if none was injected, and converts methodConfs into MethodConfig entries attached
 * to that config. getObject wraps the config in a ServiceReference and returns the proxy it yields
 * for interfaceName. Setters called after afterPropertiesSet do not reach the already built
 * config.
 */
package com.caldanor.hsf.config.spring.proxy;

import com.caldanor.hsf.service.common.utils.StringUtils;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.bootstrap.MethodConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class SpringConsumerBean implements FactoryBean, InitializingBean {

	private Log logger = LogFactory.getLog(SpringConsumerBean.class);

	// 接口类
	private String interfaceName;
	// 接口包类型
	private Class clazz;

	// 版本
	private String version;

	/**
	 * Built by setServiceConfig(null) during afterPropertiesSet unless a config was injected;
	 * getObject hands it to ServiceReference as is.
	 */
	private ServiceConfig serviceConfig;

	/**
	 * A non-null methodConfs replaces whatever was set here, and an empty methodConfs list sets it
	 * to null.
	 */
	private Map<String, MethodConfig> methods;

	/**
	 * Each map is read for the keys name, async, timeout, storeFailure, callback and
	 * parameterTypes by convertMethodConf.
	 */
	private List<Map<String, String>> methodConfs;

	// 服务别名 相同服务不同版本号可能的情况下使用
	private String serviceName;

	// 服务端IP
	private String host;
	// 服务端端口号
	private String port;

	// 相应时间解决：seconds
	private String timeout;

	// 服务协议类型
	private String protocol;

	/**
	 * Only a false value is pushed to the ServiceConfig; true leaves the config's own default.
	 */
	private boolean statistics = true;

	// 本地负载均衡： loadbalance和serviceName
	private String loadbalance;

	// 服务端路由信息
	private Map<String, String> routeFilters;

	// 是否使用短连接,默认使用长连接
	private boolean useShortConnection = false;

	/**
	 * use shortConnection
	 * 
	 * @param useShortConnection
	 */
	public void setUseShortConnection(boolean useShortConnection) {
		this.useShortConnection = useShortConnection;
	}

	public Map<String, String> getRouteFilters() {
		return routeFilters;
	}

	public void setRouteFilters(Map<String, String> routeFilters) {
		this.routeFilters = routeFilters;
	}

	public String getLoadbalance() {
		return loadbalance;
	}

	public void setLoadbalance(String loadbalance) {
		this.loadbalance = loadbalance;
	}

	public Map<String, MethodConfig> getMethods() {
		return methods;
	}

	public void setMethods(Map<String, MethodConfig> methods) {
		this.methods = methods;
	}

	public boolean isStatistics() {
		return statistics;
	}

	public void setStatistics(boolean statistics) {
		this.statistics = statistics;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
		try {
			// Loading here lets getObjectType answer before initialization and fails the bean
			// definition early on an unknown class; the thread context class loader is used.
			clazz = Thread.currentThread().getContextClassLoader().loadClass(this.interfaceName);
		} catch (Exception e) {
			throw new IllegalArgumentException("接口类名错误", e);
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public List<Map<String, String>> getMethodConfs() {
		return methodConfs;
	}

	public void setMethodConfs(List<Map<String, String>> methodConfs) {
		this.methodConfs = methodConfs;
	}

	public void afterPropertiesSet() throws Exception {

		// Only null is rejected here.
		if (interfaceName == null) {
			throw new RuntimeException("属性值interfaceName不能为空");
		}
		// A blank or whitespace-only serviceName falls back to the interface name before the
		// config is built.
		if (serviceName == null || serviceName.trim().length() <= 0) {
			serviceName = interfaceName;
		}

		// Building here, after all setters ran, lets the config pick up every property; an
		// injected config is kept and none of the individual fields are applied to it.
		if (serviceConfig == null) {
			setServiceConfig(null);
		}

		if (methodConfs != null) {
			setMethods(convertMethodConf());
		}

		// Methods set directly or converted above are attached to whichever config is in use,
		// including an injected one.
		if (methods != null) {
			serviceConfig.setMethods(methods);
		}
	}

	/**
	 * A new ServiceReference is created on each call; Spring caches the result because isSingleton
	 * returns true.
	 */
	public Object getObject() throws Exception {
		ServiceReference reference = new ServiceReference(serviceConfig);
		return reference.get(interfaceName);
	}

	/**
	 * Null until setInterfaceName has run.
	 */
	public Class getObjectType() {
		return clazz;
	}

	public boolean isSingleton() {
		return true;
	}

	public ServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(ServiceConfig serviceConfig) {
		// Null means build from this bean's own fields; a non-null argument is stored without
		// applying any of them.
		if (serviceConfig == null) {
			this.serviceConfig = new ServiceConfig();

			if (protocol != null) {
				this.serviceConfig.setProtocol(protocol);
			}
			if (host != null) {
				this.serviceConfig.setHost(host);
			}
			if (port != null) {
				this.serviceConfig.setPort(Integer.valueOf(port));
			}
			if (serviceName != null) {
				this.serviceConfig.setServiceName(serviceName);
			} else {
				this.serviceConfig.setServiceName(getInterfaceName());
			}
			// The timeout is given in seconds and stored in milliseconds, e.g. "3" becomes "3000";
			// the converted value is written back to the field. Non-integer values are ignored.
			if (StringUtils.isInteger(timeout)) {
				timeout = Integer.toString(StringUtils.parseInteger(timeout) * 1000);
				this.serviceConfig.addParam("timeout", timeout);
			}

			if (!statistics) {
				this.serviceConfig.setStatistics(statistics);
			}

			// Added only when non-null and non-empty.
			if (null != loadbalance && !"".equals(loadbalance)) {
				this.serviceConfig.addParam("loadbalance", loadbalance);
			}

			if (null != routeFilters) {
				Iterator<Map.Entry<String, String>> iterator = routeFilters.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String key = entry.getKey();
					String value = entry.getValue();
					// A value like "a@b" splits into two parts passed separately; "a", "a@" (split
					// drops the trailing empty part) and "a@b@c" all give other lengths and are
					// passed whole.
					String[] values = value.split("@");
					if (values.length == 2) {
						this.serviceConfig.setRouterFilter(key, values[0], values[1]);
					} else {
						this.serviceConfig.setRouterFilter(key, value);
					}
				}
			}

			if (useShortConnection) {
				this.serviceConfig.addParam("useShortConnection", "true");
			}
			// Only a non-blank version is added.
			if (version != null && version.trim().length() > 0) {
				this.serviceConfig.addParam("version", version);
			}
		} else {
			this.serviceConfig = serviceConfig;
		}
	}

	/**
	 * Returns null for an empty or null list, otherwise a map keyed by getMethodKey(). Entries
	 * without a name are skipped silently; those with a failing callback or an unloadable
	 * parameter type are logged and skipped. Entries with the same key overwrite earlier ones.
	 */
	private Map<String, MethodConfig> convertMethodConf() {
		Map<String, MethodConfig> methodConfigs = null;
		if (methodConfs != null && methodConfs.size() > 0) {
			methodConfigs = new HashMap<String, MethodConfig>();
			for (int i = 0; i < methodConfs.size(); i++) {
				Map<String, String> method = methodConfs.get(i);
				MethodConfig methodConf = new MethodConfig();

				String name = method.get("name");
				if (name != null && name.trim().length() > 0) {
					methodConf.setName(name);
				} else {
					continue;
				}

				String async = method.get("async");
				// Only "true" in any letter case turns async on; anything else leaves the default.
				if (async != null && "true".equalsIgnoreCase(async)) {
					methodConf.setAsync(true);
				}

				String timeout = method.get("timeout");
				// Seconds to milliseconds as a string, e.g. "2" becomes "2000"; non-integer values
				// leave the timeout unset.
				if (StringUtils.isInteger(timeout)) {
					timeout = Integer.toString(StringUtils.parseInteger(timeout) * 1000);
					// 设置ms数
					methodConf.setTimeout(timeout);
				}

				// storeFailure and callback are read only for async methods and ignored otherwise.
				if (methodConf.isAsync()) {
					String storeFailure = method.get("storeFailure");
					if (storeFailure != null && "true".equalsIgnoreCase(storeFailure)) {
						methodConf.setStoreFailure(true);
					}

					String callback = method.get("callback");
					if (callback != null && callback.trim().length() > 0) {
						try {
							// The callback class needs a no-argument constructor accessible to
							// newInstance.
							Object callbackInstance = Class.forName(callback).newInstance();
							if (callbackInstance instanceof Callback) {
								methodConf.setCallback((Callback) callbackInstance);
							} else {
								// Thrown into the catch below, so a non-Callback class is logged
								// and the whole method entry is dropped.
								throw new RuntimeException("设置的回调不是Callback！");
							}
						} catch (Exception e) {
							logger.error("为服务" + this.serviceName + "的方法(" + name + ")设置回调失败。", e);
							continue;
						}
					}
				}

				String param = method.get("parameterTypes");
				String[] params = null;
				if (param != null && param.trim().length() > 0) {
					// Names are split on commas without trimming, so a space after a comma makes
					// the lookup fail; Class.forName also does not resolve primitive names such as
					// int.
					params = param.split(",");
				}

				if (params != null && params.length > 0) {
					Class[] paramTypes = new Class[params.length];
					boolean hasType = true;
					for (int j = 0; j < params.length; j++) {
						try {
							paramTypes[j] = Class.forName(params[j]);
						} catch (ClassNotFoundException e) {
							logger.error("方法" + methodConf.getName() + "配置的参数类型" + params[j] + "错误!");
							hasType = false;
							// One bad type drops the entire method entry, not just that parameter.
							break;
						}
					}
					if (!hasType) {
						continue;
					}
					methodConf.setParameterTypes(paramTypes);
				}

				methodConfigs.put(methodConf.getMethodKey(), methodConf);
			}
		}
		return methodConfigs;
	}
}
