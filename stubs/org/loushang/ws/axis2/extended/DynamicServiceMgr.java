/*
 * Stand-in: a small replacement for DynamicServiceMgr of the web-service runtime
 * (org.loushang.ws.axis2.extended), which cannot be had. It deploys a live object as an Axis2 RPC
 * service in the namespace http://loushang.ws, once the host has handed it Axis2's
 * ConfigurationContext through setConfiguration (e.g. from the servlet context attribute that
 * AxisServlet sets).
 */
package org.loushang.ws.axis2.extended;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.ServiceObjectSupplier;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL2Constants;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.axis2.rpc.receivers.RPCInOnlyMessageReceiver;
import org.apache.axis2.rpc.receivers.RPCMessageReceiver;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 动态发布webservice服务
 */
public class DynamicServiceMgr {

	private static Log log = LogFactory.getLog(DynamicServiceMgr.class);

	/**
	 * 服务和schema的命名空间，客户端按此命名空间调用
	 */
	private static final String NAMESPACE = "http://loushang.ws";

	/**
	 * 服务参数：服务实现对象
	 */
	private static final String SERVICE_OBJECT = "loushang.serviceObject";

	private static final DynamicServiceMgr instance = new DynamicServiceMgr();

	private volatile ConfigurationContext configuration;

	public static DynamicServiceMgr getInstance() {
		return instance;
	}

	/**
	 * Axis2启动后由宿主设置
	 */
	public void setConfiguration(ConfigurationContext configuration) {
		this.configuration = configuration;
	}

	/**
	 * Axis2未启动（未设置）时为null
	 */
	public ConfigurationContext getConfiguration() {
		return configuration;
	}

	/**
	 * 把serviceObj按接口interfaceName发布为名为serviceName的RPC服务，同名服务先移除
	 */
	public void addService(String serviceName, String interfaceName, Object serviceObj) throws AxisFault {
		ConfigurationContext context = configuration;
		if (context == null) {
			throw new IllegalStateException("Axis2尚未初始化，不能发布服务：" + serviceName);
		}
		if (serviceName == null || interfaceName == null || serviceObj == null) {
			throw new IllegalArgumentException("服务名、接口和服务对象不能为空");
		}
		ClassLoader loader = serviceObj.getClass().getClassLoader();
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		Class<?> iface;
		try {
			iface = loader.loadClass(interfaceName);
		} catch (ClassNotFoundException e) {
			throw new AxisFault("找不到服务接口：" + interfaceName, e);
		}
		if (!iface.isInstance(serviceObj)) {
			throw new IllegalArgumentException(serviceObj.getClass().getName() + "没有实现接口" + interfaceName);
		}

		Map<String, MessageReceiver> receivers = new HashMap<String, MessageReceiver>();
		receivers.put(WSDL2Constants.MEP_URI_IN_ONLY, new RPCInOnlyMessageReceiver());
		receivers.put(WSDL2Constants.MEP_URI_IN_OUT, new RPCMessageReceiver());

		AxisConfiguration axisConfig = context.getAxisConfiguration();
		AxisService service = AxisService.createService(interfaceName, axisConfig, receivers, NAMESPACE, NAMESPACE, loader);
		service.setName(serviceName);
		// 调用时由ObjectSupplier返回这个对象，而不是按ServiceClass新建实例
		service.addParameter(Constants.SERVICE_OBJECT_SUPPLIER, ObjectSupplier.class.getName());
		service.addParameter(SERVICE_OBJECT, serviceObj);

		synchronized (this) {
			if (axisConfig.getServiceForActivation(serviceName) != null) {
				axisConfig.removeService(serviceName);
			}
			axisConfig.addService(service);
		}
		if (log.isInfoEnabled()) {
			log.info("发布webservice服务：" + serviceName + "（" + interfaceName + "）");
		}
	}

	/**
	 * 返回addService登记在服务参数中的对象（Axis2按类名创建本类）
	 */
	public static class ObjectSupplier implements ServiceObjectSupplier {

		public Object getServiceObject(AxisService axisService) throws AxisFault {
			Object serviceObj = axisService.getParameterValue(SERVICE_OBJECT);
			if (serviceObj == null) {
				throw new AxisFault("服务" + axisService.getName() + "没有服务对象");
			}
			return serviceObj;
		}
	}
}
