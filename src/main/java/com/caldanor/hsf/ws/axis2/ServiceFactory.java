/*
 * Builds ServiceModel entries from XML service definitions found under WEB-INF/webservices in the
 * expanded web application, searching subdirectories too, and appends them to the static services
 * list that HSFWebServiceContextListener later exports. init has to run first. It stores the
 * servlet context that parse uses for Spring bean lookups, and it resolves the base directory. A
 * file that fails to parse is logged and skipped, and an invalid service element is logged and
 * skipped within its file.
 */
package com.caldanor.hsf.ws.axis2;

import com.caldanor.hsf.service.common.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ServiceFactory {
	private static Log log = LogFactory.getLog(ServiceFactory.class);
	private static final String FILE_SEPARATOR = System
			.getProperty("file.separator");
	/**
	 * Relative to the web application root; init joins it to the real path.
	 */
	private static String dir = "WEB-INF/webservices";
	/**
	 * Set by init and used by parse to find the Spring WebApplicationContext for refBean lookups.
	 */
	private static ServletContext servletContext;

	/**
	 * Public and only appended to by parse.
	 */
	public static List<ServiceModel> services = new ArrayList<ServiceModel>();

	public static void init(ServletContext sc) {
		servletContext = sc;
		String prefix = FileUtil.getRealPath(sc, "/"); // war 展开路径，结尾分隔符因系统而异

		// Example: "/opt/app/" becomes "/opt/app", and then "/opt/app/WEB-INF/webservices/" on a
		// system whose separator is "/".
		if (prefix.endsWith("/") || prefix.endsWith("\\")) { // 去掉结尾的分隔符
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		prefix = prefix + FILE_SEPARATOR + dir + FILE_SEPARATOR;

		loadDefinitions(prefix);
	}

	/**
	 * The parameter shadows the static dir field; any directory path may be passed.
	 */
	public static void loadDefinitions(String dir) {
		File root = new File(dir);
		loadDefinitionsInternel(root);
	}

	private static void loadDefinitionsInternel(File file) {
		// A missing directory is logged, and services is left unchanged.
		if (!file.exists()) {
			log.error("文件不存在：" + file.getAbsolutePath());
			return;
		}

		File[] sub = file.listFiles();
		for (int i = 0; i < sub.length; i++) {
			// Only regular files whose names end in ".xml" (case-sensitive) are parsed;
			// directories are searched recursively and other entries are ignored.
			if (sub[i].isFile() && sub[i].getName().endsWith(".xml")) {
				try {
					log.debug("load xml of webservice start:"
							+ sub[i].getAbsolutePath());
					parse(sub[i]);
					log.debug("load xml of webservice  end:"
							+ sub[i].getAbsolutePath());
				} catch (Throwable e) {
					log.error("加载配置文件出错：" + sub[i].getAbsolutePath(), e);
				}
			} else if (sub[i].isDirectory()) {
				loadDefinitionsInternel(sub[i]);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void parse(File file) throws Exception {
		Document document = null;
		InputStream in = new FileInputStream(file);
		if (in == null) {
			log.error("读取文件失败，文件：" + file.getName());
			return;
		}
		try {
			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = saxReader.read(in);
			Element rootEle = document.getRootElement();
			// Only direct children of the root named "service" are read.
			List<Element> list = rootEle.elements("service");
			int len = list.size();
			for (int i = 0; i < len; i++) {
				Element serviceEle = list.get(i);
				if (serviceEle != null) {
					String serviceName;
					String interfaceName;
					String implClass;
					String refBean;
					Object classObj = null;

					// 服务名
					serviceName = getAttribute(serviceEle, "serviceName");
					// Blank or missing names skip the element; a name that is kept is stored
					// untrimmed.
					if (serviceName == null
							|| serviceName.trim().length() <= 0) {
						log.error("webservice服务发布配置文件错误，缺少服务名称。配置文件："
								+ file.getName());
						continue;
					}
					
					// 接口类
					interfaceName = getAttribute(serviceEle, "interface");
					if (interfaceName == null
							|| interfaceName.trim().length() <= 0) {
						log.error("webservice服务发布配置文件错误，缺少接口。配置文件："
								+ file.getName());
						continue;
					}

					// impl is instantiated through the context class loader's no-arg constructor.
					// A load or instantiation failure skips the element even when refBean is also
					// set, because it continues before refBean is checked.
					implClass = getAttribute(serviceEle, "impl");
					refBean = getAttribute(serviceEle, "refBean");
					if (implClass != null && !"".equals(implClass)) {
						// 接口实现类
						try {
							classObj = Thread.currentThread()
									.getContextClassLoader()
									.loadClass(implClass).newInstance();
						} catch (InstantiationException e) {
							log.error("实例化出错：" + implClass, e);
							continue;
						} catch (IllegalAccessException e) {
							log.error("实例化出错，不合法访问：" + implClass, e);
							continue;
						} catch (ClassNotFoundException e) {
							log.error("实例化出错，找不到类：" + implClass, e);
							continue;
						}
					}
					// refBean 优先于 impl
					if (refBean != null && !"".equals(refBean)) {
						WebApplicationContext waContext = WebApplicationContextUtils
								.getWebApplicationContext(servletContext);
						// If getBean throws, the outer catch aborts the rest of this file, but
						// services already added from it stay in the list.
						classObj = waContext.getBean(refBean);
					}
					// An element with neither a usable impl nor a refBean leaves classObj null and
					// is dropped without a log.
					if (classObj != null) {
						String toRegistry = getAttribute(serviceEle,
								"toRegistry");
						String serviceAlias = getAttribute(serviceEle,
								"serviceAlias");
						String version = getAttribute(serviceEle, "version");
						
						ServiceModel service = new ServiceModel();
						service.setServiceName(serviceName);
						service.setInterfaceName(interfaceName);
						service.setClassObj(classObj);
						// Only a case-insensitive "true" enables registration; a missing or other
						// value gives false.
						if (toRegistry != null
								&& "true".equalsIgnoreCase(toRegistry)) {
							service.setToRegistry(true);
						} else {
							service.setToRegistry(false);
						}
						// Alias and version may be null; the listener treats null and empty alike.
						service.setServiceAlias(serviceAlias);
						service.setVersion(version);
						services.add(service);
					}
				}
			}
		} catch (Throwable e) {
			log.error("解析webservice服务xml出错", e);
			throw new RuntimeException(e);
		} finally {
			if (in != null) {
				// The stream is closed whether parsing succeeded or not; an IOException from close
				// propagates under throws Exception.
				in.close();
			}
			if (document != null) {
				// Clears the document tree once the models are built.
				document.clearContent();
			}
		}
	}

	/**
	 * Returns null when the attribute is absent, and otherwise its value, which may be empty.
	 */
	private static String getAttribute(Element el, String attr) {
		String returnStr = null;
		Attribute attribute = el.attribute(attr);
		if (attribute != null) {
			returnStr = attribute.getValue();
		}
		return returnStr;
	}
}
