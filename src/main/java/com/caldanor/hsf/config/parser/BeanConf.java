/*
 * Holds one parsed service or reference definition and produces its object lazily. For type
 * "service" the object is a new instance of the implementation class, loaded by name. For type
 * "reference" it is what the injected ServiceReference returns for the interface class. The result
 * is cached under the instance lock, so later calls return the same object.
 */
package com.caldanor.hsf.config.parser;

import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

/**
 * XML中一个service或reference元素的配置，getObj()得到对应的对象：
 * service为实现类的实例，reference为服务引用的代理。对象只创建一次。
 */
public class BeanConf {

	private static final String SERVICETYPE = "service";

	private static final String REFERENCETYPE = "reference";

	private String id;

	private String type;

	private String interfaceClass;

	private String impClass;

	private ServiceReference reference;

	private Object obj;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setInterfaceClass(String interfaceClass) {
		this.interfaceClass = interfaceClass;
	}

	public void setImpClass(String impClass) {
		this.impClass = impClass;
	}

	public ServiceReference getReference() {
		return reference;
	}

	public void setReference(ServiceReference reference) {
		this.reference = reference;
	}

	/**
	 * 第一次调用时创建，之后返回同一对象
	 */
	public synchronized Object getObj() {
		// A failed creation leaves obj null, so the next call tries again.
		if (obj == null) {
			if (SERVICETYPE.equals(type)) {
				obj = newImplInstance();
			} else if (REFERENCETYPE.equals(type)) {
				// For a reference entry, setReference must be called before the first getObj.
				if (reference == null) {
					throw new IllegalStateException("服务引用(" + id + ")未初始化！");
				}
				obj = reference.get(interfaceClass);
			} else {
				throw new IllegalStateException("未知的配置类型：" + type);
			}
		}
		return obj;
	}

	private Object newImplInstance() {
		if (impClass == null || impClass.trim().length() == 0) {
			throw new IllegalStateException("服务(" + interfaceClass + ")未指定实现类！");
		}
		try {
			// Loads through the thread's context loader when one is set, and otherwise through
			// this class's loader.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = BeanConf.class.getClassLoader();
			}
			// newInstance needs an accessible no-argument constructor; any failure is rethrown as
			// IllegalStateException with the class name.
			return loader.loadClass(impClass.trim()).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("创建服务实现类(" + impClass + ")的实例出错！", e);
		}
	}
}
