/*
 * Builds the consumer and provider filter chains once, at class load. The builder reads every
 * classpath resource at the services path, one "name=className" line at a time. Each name passes a
 * config gate in checkFilter. The filter is then sorted by name prefix into the consumer list, the
 * provider list or both, and is also recorded by name. The getters expose read-only views of these
 * static collections.
 */
package com.caldanor.hsf.service.rpc.filter;

import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterFactory {
	private static final Log logger = LogFactory.getLog(FilterFactory.class);
	private static final String FILTER_INTERNAL = "META-INF/services/com.caldanor.hsf.service.rpc.filter.Filter";
	/**
	 * The instance is created eagerly, and the constructor is private, so getInstance is the only
	 * way to reach the getters.
	 */
	private static FilterFactory filterFactory = new FilterFactory();

	private static final List<Filter> consumerFilters = new ArrayList<Filter>();
	private static final List<Filter> providerFilters = new ArrayList<Filter>();

	private static final Map<String, Filter> filters = new HashMap<String, Filter>();

	static {
		try {
			ClassLoader cl = FilterFactory.class.getClassLoader();
			// All resources with this path found by this class's loader are read, so several jars
			// can each contribute filters.
			Enumeration<URL> urls = cl.getResources(FILTER_INTERNAL);
			if (null != urls) {
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(
								url.openStream(), "utf-8"));
						String line = null;
						while ((line = reader.readLine()) != null) {
							// Only lines whose first character is '#' count as comments; nothing
							// is trimmed, so a leading space changes the name.
							if (line.startsWith("#"))
								continue;
							int index = line.indexOf("=");
							// A line without '=' or with nothing before it, such as "=x", is
							// skipped.
							if (index <= 0)
								continue;
							String name = line.substring(0, index);
							if (checkFilter(name)) {
								// The class name is everything after the first '=':
								// "consumerFoo=a.b.C" gives name "consumerFoo" and class "a.b.C".
								String clazz = line.substring(index+ 1);
								// A failed load throws, which the catch below logs; the rest of
								// that resource's lines are then skipped.
								Filter filter = loadFilter(clazz);
								if (name.startsWith("consumer")) {
									consumerFilters.add(filter);
								} else if (name.startsWith("provider")) {
									providerFilters.add(filter);
								} else {
									consumerFilters.add(filter);
									providerFilters.add(filter);
								}
								// A repeated name replaces the map entry, while the earlier filter
								// stays in the lists.
								filters.put(name, filter);
							}
						}

					} catch (Throwable t) {
						logger.error("加载协议配置文件出错:" + url.toString(), t);
					} finally {
						if (reader != null) {
							// An IOException from close reaches the outer catch and ends the scan
							// of any remaining resources.
							reader.close();
						}
					}
				}
			}
		} catch (Throwable t) {
			logger.error("加载协议配置文件出错", t);
		}
	}

	public static FilterFactory getInstance() {
		return filterFactory;
	}

	private FilterFactory() {
	}

	public List<Filter> getConsumerFilters() {
		return Collections.unmodifiableList(consumerFilters);
	}

	public List<Filter> getProviderFilters() {
		return Collections.unmodifiableList(providerFilters);
	}

	public Map<String, Filter> getFilters() {
		return Collections.unmodifiableMap(filters);
	}

	private static Filter loadFilter(String filterClass) {
		if (filterClass == null) {
			throw new RuntimeException("unknown filterClass:" + filterClass);
		}
		try {
			// The class must have a public no-argument constructor and be visible to this class's
			// loader.
			return (Filter) Class.forName(filterClass).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean checkFilter(String name) {
		// A name containing "failurelog" is judged only by the failure-log setting, even if it
		// also contains "statistics"; names matching neither are always loaded.
		if (name.contains("failurelog")) {
			if ("true".equalsIgnoreCase(ServiceConfigUtils
					.getString(ServiceConfigUtils.FAILURE_LOG))) {
				return true;
			} else {
				return false;
			}
		} else if (name.contains("statistics")) {
			if ("true".equalsIgnoreCase(ServiceConfigUtils
					.getString(ServiceConfigUtils.STATISTICS))) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

}
