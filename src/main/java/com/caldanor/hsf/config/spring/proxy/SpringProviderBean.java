/*
 * Spring factory bean for the provider side: it exposes the configured target implementation as
 * the bean and assembles a ServiceConfig describing how that target is published. getObject
 * returns target itself, and getObjectType returns the interface class loaded in setInterfaceName.
 * setServiceConfig builds the config from the bean's fields when given null, or adopts a given
 * config and only fills in a missing service name. No method in this class calls setServiceConfig,
 * so the other fields must be set before it is invoked.
 */
package com.caldanor.hsf.config.spring.proxy;

import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.bootstrap.MethodConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.FactoryBean;

public class SpringProviderBean implements FactoryBean {

	// 接口类型
	private String interfaceName;
	private Class clazz;

	// 版本
	private String version;

	// 目标服务的实现
	private Object target;

	private ServiceConfig serviceConfig;

	private Map<String, MethodConfig> methods;

	private String serviceName;

	// 用于区别同一服务不同版本
	private String serviceAlias;

	// 服务端路由信息
	private Map<String, String> routeIdentitys;

	public Map<String, String> getRouteIdentitys() {
		return routeIdentitys;
	}

	public void setRouteIdentitys(Map<String, String> routeIdentitys) {
		this.routeIdentitys = routeIdentitys;
	}

	private String host;
	private String port;

	private String protocol;

	private String toRegistry;

	private boolean statistics = true;

	public boolean isStatistics() {
		return statistics;
	}

	public void setStatistics(boolean statistics) {
		this.statistics = statistics;
	}

	public Map<String, MethodConfig> getMethods() {
		return methods;
	}

	public void setMethods(Map<String, MethodConfig> methods) {
		this.methods = methods;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceAlias() {
		return serviceAlias;
	}

	public void setServiceAlias(String serviceAlias) {
		this.serviceAlias = serviceAlias;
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

	public String getToRegistry() {
		return toRegistry;
	}

	public void setToRegistry(String toRegistry) {
		this.toRegistry = toRegistry;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
		try {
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

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	/**
	 * Injecting this bean yields the target object itself, not a proxy.
	 */
	public Object getObject() throws Exception {
		return getTarget();
	}

	public Class getObjectType() {
		// Null until setInterfaceName has run.
		return clazz;
	}

	public boolean isSingleton() {
		return true;
	}

	public ServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(ServiceConfig serviceConfig) {
		// Filled before the null check but applied only to a config built here; an adopted config
		// never receives these params.
		Map<String,String> param = new HashMap<String,String>();
		String productModel= ServiceConfigUtils.getString(ServiceConfigUtils.PRODUCT_MODEL);
		// stable=false is added only when the PRODUCT_MODEL setting reads "false" in any letter
		// case.
		if(productModel!=null && "false".equalsIgnoreCase(productModel)){
			param.put("stable", "false");
		}
		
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
			if (this.serviceName != null) {
				this.serviceConfig.setServiceName(this.serviceName);
			} else {
				this.serviceConfig.setServiceName(getInterfaceName());
			}
			// The alias and a non-blank version travel as params rather than through dedicated
			// setters.
			if (serviceAlias != null) {
				param.put("serviceAlias", serviceAlias);
			}
			if (version != null && version.trim().length() > 0) {
				param.put("version", version);
			}
			if (!statistics) {
				this.serviceConfig.setStatistics(statistics);
			}
			if (methods != null) {
				this.serviceConfig.setMethods(methods);
			}
			// Called after all entries are collected, so stable, serviceAlias and version are
			// passed in one map.
			this.serviceConfig.setParam(param);
			if (null != routeIdentitys) {
				Iterator<Map.Entry<String, String>> iterator = routeIdentitys.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String key = entry.getKey();
					String value = entry.getValue();
					// Each route identity is passed as a plain key and value, with no "@"
					// splitting.
					this.serviceConfig.setRouteIdentity(key, value);
				}
			}

		} else {
			this.serviceConfig = serviceConfig;
			String serviceName = serviceConfig.getServiceName();
			// A blank or whitespace-only name on an adopted config is replaced by the interface
			// name; no other field of this bean is applied.
			if (serviceName == null || serviceName.trim().equals("")) {
				this.serviceConfig.setServiceName(getInterfaceName());
			}
		}
	}
	
}
