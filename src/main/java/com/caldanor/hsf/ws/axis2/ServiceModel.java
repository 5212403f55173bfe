/*
 * Plain mutable bean describing one web service entry: its service and interface names, the
 * implementation object, an alias, a version and whether it is to be registered. It has no
 * behaviour beyond getters and setters, and no defaults other than false for toRegistry and null
 * for the rest.
 */
package com.caldanor.hsf.ws.axis2;

/**
 * WEB-INF/webservices配置中的一个webservice服务
 */
public class ServiceModel {

	private String serviceName;

	private String interfaceName;

	// 服务实现对象
	private Object classObj;

	// 是否注册到注册中心
	private boolean toRegistry;

	private String serviceAlias;

	private String version;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public Object getClassObj() {
		return classObj;
	}

	public void setClassObj(Object classObj) {
		this.classObj = classObj;
	}

	public boolean isToRegistry() {
		return toRegistry;
	}

	public void setToRegistry(boolean toRegistry) {
		this.toRegistry = toRegistry;
	}

	public String getServiceAlias() {
		return serviceAlias;
	}

	public void setServiceAlias(String serviceAlias) {
		this.serviceAlias = serviceAlias;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
