/*
 * Keeps three process-wide registries keyed by service key: exported services, plain service
 * references, and references obtained through a remote registry. When the useMemcache setting is
 * "true" (any case), adding or removing an exporter also updates shared cache lists. These are the
 * provider addresses for each interface:version key, the list of all such keys, the
 * protocol:host:port entries of enabled providers, and a per-key "_unable" list. destroy tears
 * everything down in a fixed order: plain references, then exporters (unregistered from every
 * registry agent, then unexported), then registry references.
 */
package com.caldanor.hsf.service.mgr;

import com.caldanor.hsf.cache.CacheManager;
import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.registry.impl.RegistryImpl;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.protocol.Exporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HSF服务管理器
 * <p>
 * 用来管理所有HSF的服务。
 * </p>
 * 
 */
public class ServiceMgr {

	private static Log logger = LogFactory.getLog(ServiceMgr.class);

	/**
	 * 暴露服务的缓存Map
	 */
	private static ConcurrentMap<String, Exporter> exportServices = new ConcurrentHashMap<String, Exporter>();

	/**
	 * 服务引用的缓存Map
	 */
	private static ConcurrentMap<String, Invoker> refServices = new ConcurrentHashMap<String, Invoker>();

	/**
	 * 注册服务引用的缓存Map
	 */
	private static ConcurrentMap<String, Invoker> refRegistryServices = new ConcurrentHashMap<String, Invoker>();

	/**
	 * 添加暴露的服务到管理器，服务的key为服务接口名称+":"+服务版本号，如：com.caldanor.hsf.test.IDemoService:5.0.0
	 * 与removeExportService同步执行，缓存列表的读改写不会互相覆盖
	 * @param serviceKey
	 * @param exporter
	 */
	public static synchronized void addExportService(String serviceKey, Exporter exporter) {
		// A second add with the same key replaces the earlier exporter in this map without
		// unexporting it.
		exportServices.put(serviceKey, exporter);
		// 判断是否使用了memcache缓存
		String useMemcache = ServiceConfigUtils.getString("useMemcache");
		// If the setting is absent or anything other than "true", only the local map changes.
		if (useMemcache != null && "true".equalsIgnoreCase(useMemcache)) {
			// 如果使用了缓存，则往缓存服务中添加服务信息
			URL url = exporter.getInvoker().getUrl();
			String serviceName = url.getServiceName();
			String version = url.getParameter(Constants.VERSION_KEY);
			// A missing or empty version falls back to "0.0.0", so an unversioned IDemoService
			// becomes "com.caldanor.hsf.test.IDemoService:0.0.0". removeExportService derives the
			// key the same way, so both methods touch the same cache entry.
			if (version == null || "".equals(version)) {
				version = "0.0.0";
			}
			// 拼成唯一的服务key，如：com.caldanor.hsf.test.IDemoService:5.0.0
			String key = serviceName + ":" + version;
			// 将解析的服务地址加入缓存地址列表
			List list = CacheManager.get(key, List.class);
			// This is a read-modify-write on a shared cache value. The synchronized modifier keeps
			// it from interleaving with removeExportService only inside this JVM.
			if (list == null)
				list = new ArrayList<String>();
			String address = url.getAddress();
			// 如果不存在，则加入缓存列表
			if (!list.contains(address)) {
				list.add(address);
			}
			// 设置缓存列表到缓存组件中
			CacheManager.set(key, list);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("memcache缓存，服务名+版本号：")
						.append(key).append(", 服务地址：").append(address).toString());
			}

			// 记录所有服务的key列表
			List serviceKeyList = CacheManager.get(Constants.ALL_SERVICE_KEY,
					List.class);
			if (serviceKeyList == null)
				serviceKeyList = new ArrayList<String>();
			// 不包含，则加入
			if (!serviceKeyList.contains(key))
				serviceKeyList.add(key);
			// 重新添加到缓存组件
			CacheManager.set(Constants.ALL_SERVICE_KEY, serviceKeyList);

			// 记录可用的服务器地址，protocol:host:port
			List enableInvokerList = CacheManager.get(Constants.ENABLE_INVOKER_KEY,
					List.class);
			if (enableInvokerList == null)
				enableInvokerList = new ArrayList<String>();
			// The entry is the protocol, host and port joined by colons, for example
			// "hsf:host:1099". Duplicates are skipped by the contains check.
			String urlStr = url.getProtocol() + ":" + url.getHost() + ":" + url.getPort();
			if (!enableInvokerList.contains(urlStr))
				enableInvokerList.add(urlStr);
			CacheManager.set(Constants.ENABLE_INVOKER_KEY, enableInvokerList);

			// 记录不可用服务地址，此处执行添加服务时认为是可用的，只是在服务调用时，如果获取不到远程的提供者，则加入
			// key+"_unable"
			// 此处初始值为空的列表，从而可以获取到不为null的值，然后确保add操作不需要再根据结果进行另一次set操作了
			CacheManager.set(key + "_unable", new ArrayList());
		}
	}

	/**
	 * 从服务管理器中删除暴露的服务
	 * @param serviceKey
	 */
	public static synchronized void removeExportService(String serviceKey) {
		// The caller (HttpExporter.unexport) has already unexported it; only the entry is removed.
		// 从服务管理器中删除
		Exporter exp = exportServices.remove(serviceKey);
		// Nothing was registered under this key, so the cache is left untouched.
		if (exp == null)
			return;

		// 判断是否使用了memcache缓存
		String useMemcache = ServiceConfigUtils.getString("useMemcache");
		// 如果使用了缓存，则从缓存服务中删除服务信息
		if (useMemcache != null && "true".equalsIgnoreCase(useMemcache)) {
			// Cache cleanup only runs when this address is in the key's list; the key and its
			// _unable list go only when no address is left; enable_invoker_list is left unchanged.
			Invoker invoker = exp.getInvoker();
			URL url = invoker.getUrl();
			String serviceName = url.getServiceName();
			String version = url.getParameter(Constants.VERSION_KEY);
			if (version == null || "".equals(version))
				version = "0.0.0";

			// Built exactly as in addExportService so the same cached list is found.
			String key = serviceName + ":" + version;
			// 从列表中删除服务地址
			List list = CacheManager.get(key, List.class);
			if (list != null) {
				String address = url.getAddress();
				// Removal and the write-back happen only if this provider's address is still
				// listed; otherwise the cache is not written.
				if (list.contains(address)) {
					list.remove(address);

					// 重新设置服务列表到缓存中
					CacheManager.set(key, list);
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder(
								"memcache缓存移除，服务名：").append(key)
								.append(", 服务地址：").append(address)
								.toString());
					}

					// 其他提供者仍在时保留服务key及不可用列表
					if (list.isEmpty()) {
						// 从服务key列表中删除该服务的key，如：com.caldanor.hsf.test.IDemoService:5.0.0
						List serviceKeyList = CacheManager.get(Constants.ALL_SERVICE_KEY,
								List.class);
						// A missing key list, or one that no longer holds the key, is left as is
						// and not rewritten.
						if (serviceKeyList != null && serviceKeyList.contains(key)) {
							serviceKeyList.remove(key);
							CacheManager.set(Constants.ALL_SERVICE_KEY, serviceKeyList);
						}

						// 删除不可用服务地址
						CacheManager.remove(key + "_unable");
					}
				}
			}
		}
	}

	/**
	 * 根据服务Key从本地获取暴露的服务
	 * @param serviceKey
	 */
	public static Exporter findExportService(String serviceKey) {
		// Returns null when nothing was exported under the key.
		return exportServices.get(serviceKey);
	}

	/**
	 * 将引用的服务加入到本地管理中
	 * @param serviceKey
	 * @param invoker
	 */
	public static void addRefService(String serviceKey, Invoker invoker) {
		// Any earlier invoker under the same key is replaced without being destroyed.
		refServices.put(serviceKey, invoker);
	}

	/**
	 * 从本地管理中删除引用的服务
	 * @param serviceKey
	 */
	public static void removeRefService(String serviceKey) {
		// destroy runs before removal. If it throws, the exception propagates and the entry stays
		// in the map.
		Invoker invoker = refServices.get(serviceKey);
		if (invoker != null) {
			invoker.destroy();
		}
		refServices.remove(serviceKey);
	}

	/**
	 * 根据服务Key从本地获取引用的服务
	 * @param serviceKey
	 */
	public static Invoker findRefService(String serviceKey) {
		return refServices.get(serviceKey);
	}

	/**
	 * 将引用的远程注册中心的服务加入到本地管理中
	 * @param serviceKey
	 * @param invoker
	 */
	public static void addRefRegService(String serviceKey, Invoker invoker) {
		refRegistryServices.put(serviceKey, invoker);
	}

	/**
	 * 从本地管理中删除引用的远程注册中心的服务
	 * @param serviceKey
	 */
	public static void removeRefRegService(String serviceKey) {
		// Same order as removeRefService: destroy first, then drop the entry.
		Invoker invoker = refRegistryServices.get(serviceKey);
		if (invoker != null)
			invoker.destroy();
		refRegistryServices.remove(serviceKey);
	}

	/**
	 * 从本地获取远程注册中心的引用的服务
	 * @param serviceKey
	 * @return
	 */
	public static Invoker findRefRegService(String serviceKey) {
		return refRegistryServices.get(serviceKey);
	}

	/**
	 * 销毁服务
	 */
	public static void destroy() {
		// 销毁服务的消费端（引用）
		Iterator<Invoker> refIter = refServices.values().iterator();
		// Each failing invoker is logged and skipped, so one failure does not stop the rest; the
		// map is cleared afterwards regardless.
		while (refIter.hasNext()) {
			Invoker invoker = refIter.next();
			try {
				invoker.destroy();
			} catch (Throwable e) {
				logger.error(new StringBuilder("销毁服务引用 ").append(invoker.getUrl())
						.append(" 出错。原因：").append(e.getCause()).toString());
			}
		}
		refServices.clear();

		// 销毁服务暴露
		Iterator<Exporter> exportIter = exportServices.values().iterator();
		// The agent collection is fetched once, and each exporter gets a fresh iterator over it.
		Collection<RegistryAgent> registries = RegistryImpl.getAllRegistry()
				.values();
		// 遍历服务提供
		while (exportIter.hasNext()) {
			Exporter exp = exportIter.next();
			Iterator<RegistryAgent> iter = registries.iterator();
			// If unregistering from one agent throws, the remaining agents for that exporter and
			// its unexport are skipped, and the loop moves to the next exporter.
			try {
				// 遍历所有注册中心，取消注册
				while (iter.hasNext()) {
					iter.next().unregister(exp.getInvoker()
							.getUrl());
				}
				exp.unexport();
			} catch (Throwable e) {
				logger.error(new StringBuilder("取消暴露服务 ").append(exp)
						.append(" 出错。原因：").append(e.getCause()).toString());
			}
		}
		exportServices.clear();

		// 销毁注册服务引用
		refIter = refRegistryServices.values().iterator();
		while (refIter.hasNext()) {
			Invoker invoker = refIter.next();
			try {
				invoker.destroy();
			} catch (Throwable e) {
				logger.error(new StringBuilder("销毁服务引用 ").append(invoker.getUrl())
						.append(" 出错。原因：").append(e.getCause()).toString());
			}
		}
		refRegistryServices.clear();
	}

	/**
	 * 获取所有暴露服务的key数据
	 * @return
	 */
	public static Set allExportKeys() {
		// Returns the map's live key view, so later adds and removes show through it.
		return exportServices.keySet();
	}

	/**
	 * 获取所有引用服务的key数据
	 * @return
	 */
	public static Set allRefKeys() {
		return refServices.keySet();
	}

	/**
	 * 获取远程注册服务的所有key数据
	 * @return
	 */
	public static Set allRefRegKeys() {
		return refRegistryServices.keySet();
	}

}
