/*
 * Stand-in: a small replacement for the SCA runtime's ScaComponentFactory (org.loushang.sca),
 * which cannot be had. Components are declared in the class-path resource
 * sca-components.properties as lines "componentName=implementation.Class"; each name resolves to
 * one cached instance made with the public no-arg constructor.
 */
package org.loushang.sca;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SCA组件工厂：按组件名取得组件实例（每个组件只创建一个）
 */
public class ScaComponentFactory {

	private static Log log = LogFactory.getLog(ScaComponentFactory.class);

	private static final String COMPONENTS_RESOURCE = "sca-components.properties";

	// 组件名 -> 实现类名，第一次使用时加载
	private static Properties components;

	private static final ConcurrentMap<String, Object> instances = new ConcurrentHashMap<String, Object>();

	/**
	 * 取得组件componentName，组件必须实现type
	 */
	public static <T> T getService(Class<T> type, String componentName) {
		if (type == null || componentName == null) {
			throw new IllegalArgumentException("接口和组件名不能为空");
		}
		Object component = instances.get(componentName);
		if (component == null) {
			component = createComponent(componentName);
		}
		if (!type.isInstance(component)) {
			throw new IllegalArgumentException("SCA组件" + componentName + "(" + component.getClass().getName()
					+ ")没有实现接口" + type.getName());
		}
		return type.cast(component);
	}

	private static synchronized Object createComponent(String componentName) {
		Object component = instances.get(componentName);
		if (component != null) {
			return component;
		}
		String className = getComponents().getProperty(componentName);
		if (className == null || className.trim().length() == 0) {
			throw new IllegalArgumentException("没有定义SCA组件：" + componentName + "（" + COMPONENTS_RESOURCE + "）");
		}
		try {
			component = getClassLoader().loadClass(className.trim()).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("创建SCA组件" + componentName + "(" + className + ")出错", e);
		}
		instances.put(componentName, component);
		return component;
	}

	/**
	 * 读入类路径上所有的sca-components.properties，同名组件以先读到的为准
	 */
	private static synchronized Properties getComponents() {
		if (components != null) {
			return components;
		}
		Properties props = new Properties();
		try {
			Enumeration<URL> urls = getClassLoader().getResources(COMPONENTS_RESOURCE);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				Properties one = new Properties();
				InputStream in = url.openStream();
				try {
					one.load(in);
				} finally {
					in.close();
				}
				for (String name : one.stringPropertyNames()) {
					if (!props.containsKey(name)) {
						props.setProperty(name, one.getProperty(name));
					}
				}
			}
		} catch (IOException e) {
			log.error("读取" + COMPONENTS_RESOURCE + "出错", e);
		}
		components = props;
		return components;
	}

	private static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ScaComponentFactory.class.getClassLoader();
	}
}
