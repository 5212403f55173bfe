/*
 * Stand-in for the remote registry server, which cannot be had. It is exported with this project's
 * own ServiceExporter over netty on 127.0.0.1: RegistryService as "SrrRegister" (registry.serviceName)
 * and IRegistryServer under registryServer.serviceName (default "SrrRegistryServer"). It keeps the
 * providers per service name, pushes each change to the subscribers and keeps deployment records.
 * Run:  java ... com.caldanor.hsf.stub.registry.RegistryServerStub [port]  (default: registry.port)
 * In a test: RegistryServerStub registry = RegistryServerStub.start(port); ... registry.stop();
 */
package com.caldanor.hsf.stub.registry;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.registry.IRegistryServer;
import com.caldanor.hsf.service.registry.RegistryService;
import com.caldanor.hsf.service.registry.impl.IClientSubscriber;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;
import com.caldanor.hsf.service.rpc.exchange.ExchangeContext;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;
import com.caldanor.hsf.service.rpc.notify.NotificationListenerAgent;
import com.caldanor.hsf.service.rpc.notify.NotificationUtil;
import com.caldanor.hsf.service.rpc.notify.SimpleNotification;
import com.caldanor.hsf.service.rpc.protocol.AbstractProtocol;
import com.caldanor.hsf.service.rpc.protocol.Exporter;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyProtocol;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryServerStub implements RegistryService, IRegistryServer {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(RegistryServerStub.class);

	private static final String HOST = "127.0.0.1";

	private final int port;

	private final List<String> serviceNames = new ArrayList<String>();

	// 服务名 -> 提供者地址(完整URL串 -> URL)
	private final Map<String, Map<String, URL>> providers = new HashMap<String, Map<String, URL>>();

	// 服务名 -> 订阅的代理，及各代理订阅时的URL
	private final Map<String, List<NotificationListener>> agents = new HashMap<String, List<NotificationListener>>();
	private final Map<NotificationListener, URL> agentUrls = new HashMap<NotificationListener, URL>();

	// 服务名 -> 短连接订阅者("host:port" -> 订阅URL)
	private final Map<String, Map<String, URL>> shortSubscribers = new HashMap<String, Map<String, URL>>();

	// appServerId -> 部署信息
	private final Map<String, Map<String, String>> deployments = new LinkedHashMap<String, Map<String, String>>();

	// 调用过本服务的客户端通道，stop时断开
	private final Set<PigeonChannel> channels = new HashSet<PigeonChannel>();

	private final ExecutorService pusher = Executors.newSingleThreadExecutor(new NamedThreadFactory(
			"RegistryStubPusher", true));

	private RegistryServerStub(int port) {
		this.port = port;
	}

	/**
	 * Exports the stand-in on 127.0.0.1:port and returns it; stop() takes it down again.
	 */
	public static RegistryServerStub start(int port) {
		RegistryServerStub stub = new RegistryServerStub(port);
		stub.export(ServiceConfigUtils.getString(ServiceConfigUtils.REG_SERVICENAME, "SrrRegister"), RegistryService.class);
		stub.export(ServiceConfigUtils.getString(ServiceConfigUtils.REG_SERVER_SERVICENAME, "SrrRegistryServer"), IRegistryServer.class);
		logger.info("注册中心替身已启动: " + HOST + ":" + port + " " + stub.serviceNames);
		return stub;
	}

	private void export(String serviceName, Class<?> interfaceClass) {
		ServiceConfig config = new ServiceConfig();
		config.setProtocol(NettyProtocol.NAME);
		config.setHost(HOST);
		config.setPort(port);
		config.setServiceName(serviceName);
		new ServiceExporter(config).export(this, interfaceClass);
		serviceNames.add(serviceName);
	}

	/**
	 * Removes both services and drops the connections of its callers. The netty port itself stays
	 * bound by NettyProtocol, so callers that reconnect get "service not found" until start(port)
	 * exports the stand-in again.
	 */
	public synchronized void stop() {
		for (String serviceName : serviceNames) {
			String key = AbstractProtocol.serviceKey(NettyProtocol.NAME, null, port, serviceName, null, null);
			Exporter exporter = ServiceMgr.findExportService(key);
			if (exporter != null) {
				exporter.unexport();
				ServiceMgr.removeExportService(key);
			}
		}
		serviceNames.clear();
		for (PigeonChannel channel : channels) {
			channel.close();
		}
		channels.clear();
		pusher.shutdown();
		logger.info("注册中心替身已停止: " + HOST + ":" + port);
	}

	/**
	 * 已登记的部署信息(副本)，以appServerId为key
	 */
	public synchronized Map<String, Map<String, String>> getDeployments() {
		return new LinkedHashMap<String, Map<String, String>>(deployments);
	}

	/**
	 * 该服务当前长连接订阅的个数
	 */
	public synchronized int getSubscriberCount(String serviceName) {
		List<NotificationListener> list = agents.get(serviceName);
		return list == null ? 0 : list.size();
	}

	private void remember() {
		PigeonChannel channel = ExchangeContext.getContext().getChannel();
		if (channel != null) {
			channels.add(channel);
		}
	}

	public synchronized void register(URL url) {
		remember();
		String name = url.getServiceName();
		Map<String, URL> urls = providers.get(name);
		if (urls == null) {
			urls = new LinkedHashMap<String, URL>();
			providers.put(name, urls);
		}
		urls.put(url.toFullString(), url);
		logger.info("注册: " + url);
		push(name);
	}

	public void register(String urlStr) {
		register(URL.valueOf(urlStr));
	}

	public synchronized void unregister(URL url) {
		remember();
		String name = url.getServiceName();
		Map<String, URL> urls = providers.get(name);
		if (urls != null && urls.remove(url.toFullString()) != null) {
			logger.info("取消注册: " + url);
			push(name);
		}
	}

	public void unregister(String urlStr) {
		unregister(URL.valueOf(urlStr));
	}

	public synchronized void subscribe(URL url, NotificationListener listener) {
		remember();
		String name = url.getServiceName();
		List<NotificationListener> list = agents.get(name);
		if (list == null) {
			list = new ArrayList<NotificationListener>();
			agents.put(name, list);
		}
		list.add(listener);
		agentUrls.put(listener, url);
		logger.info("订阅: " + url);
	}

	/**
	 * 短连接方式订阅：记住订阅者的地址，通知时调用其clientSubscribeService
	 */
	public synchronized void subscribe(URL url, String listener) {
		remember();
		String name = url.getServiceName();
		Map<String, URL> subscribers = shortSubscribers.get(name);
		if (subscribers == null) {
			subscribers = new HashMap<String, URL>();
			shortSubscribers.put(name, subscribers);
		}
		subscribers.put(listener, url);
		logger.info("短连接订阅: " + url + " , " + listener);
	}

	/**
	 * Each call brings a new agent object, so the agents of this service on the caller's channel
	 * are dropped.
	 */
	public synchronized void unsubscribe(URL url, NotificationListener listener) {
		remember();
		List<NotificationListener> list = agents.get(url.getServiceName());
		PigeonChannel channel = ((NotificationListenerAgent) listener).getChannel();
		if (list == null || channel == null) {
			return;
		}
		for (NotificationListener l : new ArrayList<NotificationListener>(list)) {
			if (channel.equals(((NotificationListenerAgent) l).getChannel())) {
				list.remove(l);
				agentUrls.remove(l);
			}
		}
		logger.info("取消订阅: " + url);
	}

	/**
	 * 该服务的提供者；消费方给出version、group时只返回相同的
	 */
	public synchronized List<URL> lookup(URL url) {
		List<URL> result = new ArrayList<URL>();
		Map<String, URL> urls = providers.get(url.getServiceName());
		if (urls == null) {
			return result;
		}
		String version = url.getParameter("version");
		String group = url.getParameter("group");
		for (URL provider : urls.values()) {
			if (version != null && version.length() > 0 && !version.equals(provider.getParameter("version"))) {
				continue;
			}
			if (group != null && group.length() > 0 && !group.equals(provider.getParameter("group"))) {
				continue;
			}
			result.add(provider);
		}
		return result;
	}

	public List<URL> lookup(String serviceName) {
		return lookup(serviceName, null);
	}

	public List<URL> lookup(String serviceName, String version) {
		return lookup(serviceName, version, null);
	}

	public List<URL> lookup(String serviceName, String version, Map<String, String> parameters) {
		URL url = new URL("consumer", HOST, 0, serviceName);
		if (parameters != null) {
			url = url.addParameters(parameters);
		}
		if (version != null) {
			url = url.addParameter("version", version);
		}
		return lookup(url);
	}

	public String lookupServiceUrls(String serviceName, String version) {
		StringBuilder buf = new StringBuilder();
		for (URL url : lookup(serviceName, version)) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(url.toFullString());
		}
		return buf.toString();
	}

	/**
	 * 把该服务的最新地址列表推给订阅者(提供者都离开时为空列表)
	 */
	private void push(String name) {
		List<NotificationListener> list = agents.get(name);
		if (list != null) {
			NotificationUtil.clearGarbage(list);
			agentUrls.keySet().retainAll(allAgents());
			for (NotificationListener listener : list) {
				listener.handleNotification(new SimpleNotification(lookup(agentUrls.get(listener))));
			}
		}
		Map<String, URL> subscribers = shortSubscribers.get(name);
		if (subscribers != null) {
			for (Map.Entry<String, URL> entry : subscribers.entrySet()) {
				pushShort(entry.getKey(), entry.getValue(), lookup(entry.getValue()));
			}
		}
	}

	private List<NotificationListener> allAgents() {
		List<NotificationListener> all = new ArrayList<NotificationListener>();
		for (List<NotificationListener> list : agents.values()) {
			all.addAll(list);
		}
		return all;
	}

	private void pushShort(final String address, final URL url, final List<URL> urls) {
		pusher.execute(new Runnable() {
			public void run() {
				try {
					int i = address.lastIndexOf(':');
					ServiceConfig config = new ServiceConfig();
					config.setProtocol(NettyProtocol.NAME);
					config.setHost(address.substring(0, i));
					config.setPort(Integer.parseInt(address.substring(i + 1)));
					config.setServiceName(Constants.CLIENT_SUBSCRIBE_SERVICE);
					IClientSubscriber subscriber = (IClientSubscriber) new ServiceReference(config)
							.get(IClientSubscriber.class);
					subscriber.flushServiceUrls(url.getServiceKey(), urls);
				} catch (Throwable t) {
					logger.warn("短连接通知失败: " + address, t);
				}
			}
		});
	}

	public synchronized void registerComponent(Map<String, String> application) {
		remember();
		deployments.put(application.get("appServerId"), new HashMap<String, String>(application));
		logger.info("登记部署: " + application);
	}

	public synchronized void unRegisterComponent(Map<String, String> application) {
		remember();
		if (application == null) {
			logger.info("注销部署: 无部署信息");
			return;
		}
		deployments.remove(application.get("appServerId"));
		logger.info("注销部署: " + application);
	}

	public static void main(String[] args) throws InterruptedException {
		String port = args.length > 0 ? args[0] : ServiceConfigUtils.getString(ServiceConfigUtils.REG_PORT);
		if (port == null || port.trim().length() == 0) {
			System.err.println("usage: RegistryServerStub <port>  (or set registry.port)");
			System.exit(1);
		}
		start(Integer.parseInt(port.trim()));
		System.out.println("registry stand-in listening on " + HOST + ":" + port.trim());
		Thread.currentThread().join();
	}
}
