/*
 * Keeps one registry connection per protocol, host and port in a static pool, and runs a timer on
 * each one that reconnects and retries. getRegistry creates an instance the first time a key is
 * asked for. The constructor connects by asking the protocol for an invoker, wraps that invoker in
 * a RegistryService proxy, and schedules checkConnection at a fixed delay. The overridden do*
 * methods send register, unregister, subscribe and unsubscribe to that proxy, and lookup falls
 * back to a database query when the registry call fails. destroy stops the timer, releases the
 * invoker and removes the instance from the pool, so the next getRegistry call builds a fresh one.
 */
package com.caldanor.hsf.service.registry.impl;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.registry.RegistryService;
import com.caldanor.hsf.service.registry.db.DataSourceUtil;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;
import com.caldanor.hsf.service.rpc.notify.SimpleNotification;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;
import com.caldanor.hsf.service.rpc.proxy.ProxyFactory;
import com.caldanor.hsf.service.rpc.proxy.jdk.JdkProxyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class RegistryImpl extends FailbackAgent {
	// 重连间隔10秒
	private static final long RECONNECT_PERIOD_DEFAULT = 10000;

	/**
	 * Each instance has its own single-thread scheduler, which runs the periodic connection check;
	 * destroy shuts it down.
	 */
	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1, new NamedThreadFactory(
					"RegistryReconnectTimer", true));

	/**
	 * Handle of the periodic check, kept so destroy can cancel it.
	 */
	private final ScheduledFuture<?> reconnectFuture;

	// 连接注册中心全局锁
	private final ReentrantLock clientLock = new ReentrantLock();

	/**
	 * Set by doConnect; it stays null until the first refer succeeds, and isAvailable reports
	 * false while it is null.
	 */
	private Invoker registryInvoker = null;

	/**
	 * JDK proxy over registryInvoker; every register, subscribe and lookup call goes through it.
	 */
	private RegistryService registryService = null;

	// 短连接方式下发布的订阅回调服务地址host:port，只发布一次
	private String clientSubscriberAddress = null;

	private static final ProxyFactory proxyFactory = new JdkProxyFactory();

	// 注册中心连接池的锁
	private static final ReentrantLock LOCK = new ReentrantLock();

	// 注册中心连接池
	private static final Map<String, RegistryAgent> REGISTRIES = new ConcurrentHashMap<String, RegistryAgent>();

	/**
	 * 获取注册中心连接，加锁。
	 *
	 */
	public static RegistryAgent getRegistry(URL url) {
		// The whole lookup-or-create runs under the static lock, so two threads asking for the
		// same key get one instance; creating connects inside the lock, so a slow connect blocks
		// every other caller.
		LOCK.lock();
		try {

			String key = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();

			// 先从缓存中获取
			RegistryAgent registry = REGISTRIES.get(key);
			if (registry != null) { // 缓存中有，则返回缓存中的对象
				return registry;
			} else { // 重新连接
				registry = createRegistry(url);

				if (registry == null) {
					throw new IllegalStateException(
							"Can not create registry " + url);
				}
				REGISTRIES.put(key, registry);

				return registry;
			}
		} finally {
			// 释放锁
			LOCK.unlock();
		}
	}

	private RegistryImpl(URL url) {
		super(url);

		// Connecting first means a reachable registry is usable as soon as getRegistry returns; a
		// failed connect is only logged and left to the timer.
		doConnect();

		// 从配置获取重连时间间隔
		long reconnectPeriod = RECONNECT_PERIOD_DEFAULT;
		String reconnectPeriodStr = ServiceConfigUtils
				.getString(ServiceConfigUtils.REG_RECONNECT_PERIOD);
		// A missing, empty or non-numeric value keeps the 10000 ms default; the value is both the
		// initial delay and the delay between runs, and zero or less makes scheduleWithFixedDelay
		// throw IllegalArgumentException.
		if (reconnectPeriodStr != null && !reconnectPeriodStr.equals("")) {
			try {
				reconnectPeriod = Long.parseLong(reconnectPeriodStr);
			} catch (NumberFormatException nfe) {
				logger.error("参数配置非法，registry.reconnect.period不是有效数字："
						+ reconnectPeriodStr);
			}
		}

		// 定期检测连接是否可用
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Everything is caught so one failed check does not stop later runs, because a
				// scheduled task that throws is never run again.
				try {
					checkConnection();
				} catch (Throwable t) {
					logger.error("检测-连接注册中心: ", t);
				}
			}
		};
		this.reconnectFuture = scheduler.scheduleWithFixedDelay(task,
				reconnectPeriod,
				reconnectPeriod, TimeUnit.MILLISECONDS);

	}

	/**
	 * 先看可用性，如果不可用重连注册中心，如果可用重发失败的
	 *
	 */
	private final void checkConnection() throws Exception {

		// doConnect returns at once when already available, so this only reconnects a lost link.
		if (!isAvailable()) {
			// 不可用
			doConnect();
		}

		// Once the link is up, retry() runs and the check ends here.
		if (isAvailable()) {
			retry();
			return;
		}

		// 可用性还未修复，立即触发去节点检查
		this.clientLock.lock();
		// The state is checked again under clientLock, since another thread may have reconnected
		// in the meantime; if it is still down, recover() is called.
		try {
			if (isAvailable()) {
				retry();
				return;
			}
			// 可能是关闭了
			this.recover();
		} finally {
			this.clientLock.unlock();
		}
	}

	/**
	 * Returns the live pool map itself, not a copy; destroyAll iterates it and destroy removes
	 * entries from it.
	 */
	public static Map<String, RegistryAgent> getAllRegistry() {
		return REGISTRIES;
	}

	/**
	 * 注册中心是否可用。
	 *
	 * true可用 false不可用
	 */
	public boolean isAvailable() {
		// No invoker yet means the connect never got as far as refer.
		if (registryInvoker == null) {
			return false;
		}

		return registryInvoker.isAvailable();
	}

	@Override
	public void destroy() {
		super.destroy();
		try {
			// Cancel with interrupt, then shut down the scheduler; failures here are only logged,
			// so the invoker is still released and the pool entry removed.
			if (!reconnectFuture.isCancelled()) {
				reconnectFuture.cancel(true);
			}
			// 定时器只在构造时启动，销毁后不再使用
			scheduler.shutdown();
		} catch (Throwable t) {
			logger.warn("销毁注册中心引用对象不成功：", t);
		}

		// 构造时连接出错则没有invoker
		if (registryInvoker != null) {
			registryInvoker.destroy();
		}
		// 销毁的对象移出缓存，再次获取时重新创建
		REGISTRIES.values().remove(this);
	}

	/**
	 * 销毁所有注册中心引用对象。
	 *
	 */
	public static void destroyAll() {
		Collection<RegistryAgent> registries = getAllRegistry().values();
		// Each destroy removes its own entry from the map being iterated; ConcurrentHashMap
		// iterators allow this without ConcurrentModificationException, and a failing destroy is
		// swallowed so the rest still run.
		for (Iterator<RegistryAgent> iter = registries.iterator(); iter
				.hasNext();) {
			try {
				iter.next().destroy();
			} catch (Throwable ignore) {
				// 不处理异常,保证销毁所有以释放资源
			}
		}
	}

	@Override
	protected void doRegister(URL url) {
		// Goes straight to the proxy; exceptions reach the caller.
		registryService.register(url);
		if (logger.isDebugEnabled()) {
			logger.debug("向注册中心注册服务地址,(url:" + url + ")");
		}
	}

	@Override
	protected void doUnregister(URL url) {
		registryService.unregister(url);
		if (logger.isDebugEnabled()) {
			logger.debug("从注册中心取消服务地址,(url:" + url + ")");
		}
	}

	@Override
	protected void doSubscribe(URL url, NotificationListener listener) {
		// The listener receives the current address list before the subscription is made, so it
		// has data even before the first push; a null lookup result counts as an empty list.
		List<URL> serviceUrls = lookup(url);
		SimpleNotification notification = new SimpleNotification();
		notification.setData(serviceUrls != null ? serviceUrls : new ArrayList<URL>());
		listener.handleNotification(notification);

		String useShortConn = ServiceConfigUtils.getString(
				ServiceConfigUtils.USE_SHORT_CONNECTION, "false");
		// In short-connection mode a local callback service is exported on a free port, once per
		// registry; every subscription sends the registry that host:port instead of the listener.
		if (useShortConn != null
				&& "true".equalsIgnoreCase(useShortConn)) {
			// Synchronizing on this makes concurrent subscriptions export the callback service
			// once; the address is set only after export succeeds, so a failed export leaves it
			// null and the next subscription tries again.
			synchronized (this) {
				if (clientSubscriberAddress == null) {
					String host = NetUtils.getLocalHost();
					int port = NetUtils.getAvailablePort();
					ServiceConfig serviceConfig = new ServiceConfig();
					serviceConfig.setHost(host);
					serviceConfig.setPort(port);
					serviceConfig.setProtocol(Constants.NETTY);
					serviceConfig.setServiceName(Constants.CLIENT_SUBSCRIBE_SERVICE);

					ServiceExporter exporter = new ServiceExporter(serviceConfig);
					exporter.export(new ClientSubscriber(), IClientSubscriber.class);
					clientSubscriberAddress = host + ":" + port;
				}
			}
			registryService.subscribe(url, clientSubscriberAddress);

		} else {
			registryService.subscribe(url, listener);
			if (logger.isDebugEnabled()) {
				logger.debug("向注册中心订阅服务地址,(url:" + url + ")");
			}
		}

	}

	@Override
	protected void doUnsubscribe(URL url, NotificationListener listener) {
		registryService.unsubscribe(url, listener);
		if (logger.isDebugEnabled()) {
			logger.debug("向注册中心取消订阅,(url:" + url + ")");
		}
	}

	@Override
	public void doQueryFromDB(URL url, NotificationListener listener) {
		if (logger.isInfoEnabled()) {
			logger.info("从注册中心(" + this.getUrl().getIp() + ")数据库查询服务地址。");
		}
		// Skips the registry service, reads the address list straight from the database and hands
		// it to the listener unchanged.
		List<URL> serviceUrls = DataSourceUtil.query(url);
		SimpleNotification notification = new SimpleNotification();
		notification.setData(serviceUrls);
		listener.handleNotification(notification);
	}

	public List<URL> lookup(URL url) {
		List<URL> urls = null;
		// Any Exception from the registry call, a lost connection included, falls back to the
		// database query; an Error is not caught.
		try {
			urls = registryService.lookup(url);
		} catch (Exception e) {
			if (logger.isWarnEnabled()) {
				logger.warn("从注册中心查找服务[" + url.getServiceName()
						+ "]出错，重新从数据库查询。", e);
			}
			urls = DataSourceUtil.query(url);
		}
		return urls;
	}

	/**
	 * 创建注册中心连接。
	 *
	 */
	private static RegistryAgent createRegistry(URL url) {
		// The constructor connects and starts the reconnect timer, so each call opens a new
		// connection and a new scheduler thread.
		return new RegistryImpl(url);
	}

	/**
	 * Synchronized on this instance, the same monitor as the callback export in doSubscribe, so
	 * constructor and timer calls run one at a time.
	 */
	private synchronized void doConnect() {
		if (isAvailable()) {
			return;
		}

		try {
			// The registry URL's protocol selects the Protocol; refer gives the invoker, and the
			// proxy turns RegistryService calls into invocations on it.
			Protocol protocol = ProtocolFactory.getProtocol(this.getUrl()
					.getProtocol());
			registryInvoker = protocol.refer(this.getUrl());

			registryService = (RegistryService) proxyFactory.getProxy(
					registryInvoker, RegistryService.class, null);

			// A fresh invoker that is not available is kept; the next check sees isAvailable false
			// and calls doConnect again, which replaces it.
			if (!isAvailable()) {
				return;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("连接注册中心成功,(url:" + getUrl() + ")");
			}

		} catch (Throwable t) {
			// Any Throwable is logged and swallowed so the constructor finishes and the timer
			// keeps trying.
			logger.error("连接注册中心出错,(url:" + getUrl() + ")", t);
		}
	}
}
