/*
 * Exposes invokers over a netty transport and builds client-side invokers that call remote ones.
 * export binds one Server per host:port address, shared by every service published on it, and
 * refer builds a NettyInvoker over one or more ExchangeClients, caching it in ServiceMgr under its
 * service key. Connections live in static maps: shared clients keyed by remote address, and
 * private long-lived clients keyed by local address. All instances share these maps, an optional
 * daemon heartbeat thread visits both client maps, and destroy stops servers and closes clients.
 */
package com.caldanor.hsf.service.rpc.protocol.netty;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.exchange.ExchangeClient;
import com.caldanor.hsf.service.rpc.exchange.MessageExchanger;
import com.caldanor.hsf.service.rpc.exchange.impl.Request;
import com.caldanor.hsf.service.rpc.protocol.AbstractProtocol;
import com.caldanor.hsf.service.rpc.protocol.Exporter;
import com.caldanor.hsf.service.transport.Server;
import com.caldanor.hsf.service.transport.TransportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于netty实现的Invoker（协议）。<br>
 * 通过管理exchange进行nioclient端和服务端的通信。
 */
public class NettyProtocol extends AbstractProtocol {
	
	/**
	 * 方法请求体中service参数的key。
	 */
	public final static String SERVICE_NAME_KEY = "service";
	
	/**
	 * 方法请求体中method参数的key。
	 */
	public final static String METHOD_NAME_KEY = "method";
	
	/**
	 * 方法请求体中arguments参数的key。
	 */
	public final static String ARGUMENTS_KEY = "arguments";
	
	/**
	 * 方法请求体中argument_types参数的key。
	 */
	public final static String ARGTYPES_KEY = "argument_types";
	
	/**
	 * 方法请求体中attachments参数的key。
	 */
	public final static String ATTACHMENTS_KEY = "attachments";
	
	private static Log logger = LogFactory.getLog(NettyProtocol.class);
	
	/**
	 * 协议名称。
	 */
	public final static String NAME = "netty";
	
	/**
	 * 默认的端口号。
	 */
	public final static int DEFAULT_PORT = 2688;
	
	/**
	 * One Server per url.getAddress(); export only adds an entry when the address is absent, so a
	 * second service on the same port reuses the bound server.
	 */
	private static final Map<String, Server> serverMap = new ConcurrentHashMap<String, Server>();

	/**
	 * Shared clients keyed by remote address; an entry whose connection has dropped is removed and
	 * replaced by the next getSharedClient call for that address.
	 */
	private static final Map<String, ExchangeClient> exchangeClients = new ConcurrentHashMap<String, ExchangeClient>();
	
	/**
	 * Private long-lived clients keyed by the string form of the client's local address, the same
	 * key removePrivateClient uses to drop one.
	 */
	private static final Map<String, ExchangeClient> privateClients = new ConcurrentHashMap<String, ExchangeClient>();
	
	//心跳检测时间间隔（单位：毫秒）
	private static final int defaultHeartbeatInterval = 60000;
	
	//服务端处理请求的handler
	private NettyServerHandler requestHandler = new NettyServerHandler();
	
	/**
	 * Runs once when the class loads, and only if the IS_HEARTBEAT setting reads "true" (default
	 * "false"); the thread is a daemon so it never keeps the JVM alive.
	 */
	static
	{
		if("true".equals(ServiceConfigUtils.getString(Constants.IS_HEARTBEAT, "false")))
        {
	        Thread th = new Thread(new ChannelHeartBeater(), "ChannelHeartBeaterTimer");
	        th.setDaemon(true);
	        th.start();
        }
	}
	
	@Override
    public int getDefaultPort() {
	    return DEFAULT_PORT;
    }

	@Override
	public Exporter export(Invoker invoker) throws RpcException {
		URL url = invoker.getUrl();
		//以协议为key，将协议名称设置为netty
		url = url.setProtocol(NAME);
		// A port of zero or less falls back to 2688, so a url for host h with port 0 is published
		// at h:2688, and that address becomes the serverMap key.
		int port = url.getPort();
		if (port <= 0)
		{
			port = getDefaultPort();
			if (logger.isInfoEnabled())
			{
				logger.info(new StringBuilder("服务").append("\"")
						.append(url.getServiceName())
						.append("\"")
						.append("没有配置服务发布端口，使用默认端口")
						.append(port)
						.append("发布服务。")
						.toString());
			}
		}
		url = url.setPort(port);
		String key = url.getAddress();
		//判断服务端是否已经在现有的端口上进行初始化，如果没有，则初始化一个服务端（同时发布的只初始化一次）
		synchronized (serverMap)
		{
			if (!serverMap.containsKey(key))
			{
				serverMap.put(key, getServer(url));
			}
		}
		//设置serviceKey
		key = serviceKey(url.getProtocol(), null, url.getPort(), url.getServiceName(), url.getParameter(Constants.VERSION_KEY), url.getParameter(Constants.GROUP_KEY));
		return new NettyExporter(invoker, key);
	}
	
	/**
	 * 根据URL信息创建并返回一个Server对象。<br>
	 * 并为Server对象设置消息处理类requestHandler。
	 * @param url 配置信息
	 * @return 创建的Server对象
	 */
	private Server getServer(URL url)
	{
		//设置Netty类型的Server
		url = url.addParameter(Constants.SERVER_KEY, NAME);
		// A bind failure is rethrown as RpcException carrying the url; because the put in export
		// is never reached, serverMap keeps no entry for that address.
		try
		{
			//绑定配置信息和消息处理类，创建并返回Server对象
			return MessageExchanger.bind(url, requestHandler);
		} 
		catch (TransportException e)
		{
			throw new RpcException(new StringBuilder("启动Netty监听服务出错,(url: ")
					.append(url)
					.append(")")
					.toString(), e);
		}
	}
	
	/**
	 * 根据URL信息查找已有的Invoker，不存在时使用ExchangeClient创建并返回一个NettyInvoker对象
	 * @return 查找到或创建的Invoker对象
	 */
	@Override
    public Invoker refer(URL url) throws RpcException {
		//以协议为key，将协议名称设置为netty
		url = url.setProtocol(NAME);
		String serviceName = url.getServiceName();
		// Lookups go first to findRefService, then to findRefRegService; a new invoker is stored
		// in the registry map when the service name matches either configured registry name,
		// ignoring case, and in the ordinary map otherwise.
		String registryServiceName =  ServiceConfigUtils.getString(ServiceConfigUtils.REG_SERVICENAME);//保存的是注册中心的名字
		String registryServerName =  ServiceConfigUtils.getString(ServiceConfigUtils.REG_SERVER_SERVICENAME);//保存的是注册中心的名字
		int port = url.getPort() <= 0 ? getDefaultPort() : url.getPort();
		url = url.setPort(port);
		String serviceKey = serviceKey(url);
		//查找是否存在此服务
		Invoker invoker = ServiceMgr.findRefService(serviceKey);
		if (invoker != null)
		{
			return invoker;
		}
		
		invoker = ServiceMgr.findRefRegService(serviceKey);
		if(invoker == null) {
			//不存在则创建一个NettyInvoker
			invoker = new NettyInvoker(url, getClients(url));
			//将创建的新的Service放入refMap中
			if (registryServiceName != null && registryServiceName.equalsIgnoreCase(serviceName)) {
				ServiceMgr.addRefRegService(serviceKey, invoker);
			}
			else if (registryServerName != null && registryServerName.equalsIgnoreCase(serviceName)) {
				ServiceMgr.addRefRegService(serviceKey, invoker);
			} else {
				ServiceMgr.addRefService(serviceKey, invoker);
			}
		}
		return invoker;
    }
	
	/**
	 * 获取ExchangeClient数组。
	 * @param url 提供连接信息
	 * @return ExchangeClient数组
	 */
	private ExchangeClient[] getClients(URL url)
	{
		// With the connections parameter missing or 0 this yields one shared client; with
		// connections=3 it yields three private clients, each a new connection.
		boolean service_share_connect = false;
		//从url中获取参数connections的值，如果没有则为0
		int connections = url.getParameter(Constants.CONNECTIONS_KEY, 0);
		if (connections == 0)
		{
			service_share_connect = true;
			connections = 1;
		}
		String useShortConn = ServiceConfigUtils.getString(ServiceConfigUtils.USE_SHORT_CONNECTION, "false");
		// The url's useShortConnection parameter overrides the global setting; a value of "true"
		// forces private clients even when connections is 0.
		String param =  url.getParameter("useShortConnection");
		if (param != null) {
			useShortConn = param;
		}
		if (useShortConn != null && "true".equalsIgnoreCase(useShortConn)) {
			service_share_connect = false;
		}
		ExchangeClient[] clients = new ExchangeClient[connections];
		for (int i = 0; i < clients.length; i++)
		{
			if (service_share_connect)
			{
				//共享长连接的方式
				clients[i] = getSharedClient(url);
			} else
			{
				//私有的长连接方式
				clients[i] = initClient(url);
				// Only long-lived private clients are recorded, so heartbeat and destroy reach
				// them; short-connection clients are not kept in any map here.
				if (useShortConn == null || "false".equalsIgnoreCase(useShortConn)) {
					String key = clients[i].getLocalAddress().toString();
					privateClients.put(key, clients[i]);
				}
				
			}
		}
		return clients;
	}
	
	/**
	 * 获取共享的ExchangeClient。<br>
	 * 首先从ExchangeClient池中获取，如果存在则直接返回，如果不存在则创建ExchangeClient对象，并且将创建的ExchangeClient对象放入池中，并返回ExchangeClient对象。
	 * @param url 用来检索ExchangeClient对象的data信息
	 * @return 检索到或者创建的ExchangeClient对象
	 */
	private ExchangeClient getSharedClient(URL url)
	{
		// Locking on the map means concurrent refers to one address share a single connection
		// instead of each opening one.
		String key = url.getAddress();
		// 同时引用同一地址时只建一个连接
		synchronized (exchangeClients)
		{
			ExchangeClient client = exchangeClients.get(key);
			if (client != null)
			{
				if (client.isConnected()) {
					return client;
				} else
				{
					exchangeClients.remove(key);
				}
			}
			client = initClient(url);
			exchangeClients.put(key, client);
			return client;
		}
	}
	
	/**
	 * 初始化ExchangeClient对象。
	 * @param url 用来创建ExchangeClient对象的data信息
	 * @return 创建的ExchangeClient对象。
	 */
	private ExchangeClient initClient(URL url)
	{
		//设置Netty类型的Client
		url = url.addParameter(Constants.CLIENT_KEY, NAME);
		// Each call opens a new connection with its own NettyClientHandler; a TransportException
		// is rethrown as RpcException with the url.
		try
		{
			//根据url信息和客户端收发消息的handler来初始化Client
			return MessageExchanger.connect(url, new NettyClientHandler());
		} catch (TransportException e)
		{
			throw new RpcException(new StringBuilder("建立连接出错,(url:")
					.append(url)
					.append(")")
					.toString(), e);
		}
	}
	
	/**
	 * 销毁方法，用来关闭所有的服务端和客户端。
	 */
	public static void destroy()
	{
		// Each loop copies the key set before iterating, and a failure while stopping one server
		// or closing one client is only logged, so the rest are still handled before each map is
		// cleared.
		for (String key : new ArrayList<String>(serverMap.keySet()))
		{
			Server server = serverMap.get(key);
			if (server != null)
			{
				try
				{
					if (logger.isInfoEnabled())
					{
						logger.info(new StringBuilder("关闭netty服务端: ").append(server).append(" .").toString());
					}
					server.stop();
				} catch (Throwable t)
				{
					logger.warn(t.getMessage(), t);
				}
			}
		}
		serverMap.clear();
		
		for (String key : new ArrayList<String>(exchangeClients.keySet()))
		{
			ExchangeClient client = exchangeClients.get(key);
			if (client != null)
			{
				try
				{
					if (logger.isInfoEnabled())
					{
						logger.info(new StringBuilder("关闭netty客户端: ").append(client).append(" .").toString());
					}
					client.close();
				} catch (Throwable t)
				{
					logger.warn(t.getMessage(), t);
				}
			}
		}
		exchangeClients.clear();
		
		for (String key : new ArrayList<String>(privateClients.keySet()))
		{
			ExchangeClient client = privateClients.get(key);
			if (client != null)
			{
				try
				{
					if (logger.isInfoEnabled())
					{
						logger.info(new StringBuilder("关闭netty客户端: ").append(client).append(" .").toString());
					}
					client.close();
				} catch (Throwable t)
				{
					logger.warn(t.getMessage(), t);
				}
			}
		}
		privateClients.clear();
	}

	/**
	 * 获取Protocol的name。
	 */
	@Override
	public String getName()
	{
		return NAME;
	}
	
	/**
	 * Loops for the life of the JVM, sending a heartbeat to every client in both maps and then
	 * sleeping 60000 ms; an interrupt only shortens the sleep.
	 */
	private static class ChannelHeartBeater implements Runnable
	{

		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			while (true)
			{
				if (!exchangeClients.isEmpty())
				{
					// 遍历值：迭代中被移除的客户端不会以null出现
					Iterator<ExchangeClient> iter = exchangeClients.values().iterator();
					while (iter.hasNext()) {
						ExchangeClient client = iter.next();
						heartBeatClient(client);
					}
				}
								
				if (!privateClients.isEmpty()) {
					Iterator<ExchangeClient> iter = privateClients.values().iterator();
					while (iter.hasNext()) {
						ExchangeClient client = iter.next();
						heartBeatClient(client);
					}
				}
				try
				{
					Thread.sleep(defaultHeartbeatInterval);
				} catch (InterruptedException e)
				{
				}
			}
		}
		
		/**
		 * The body holds only the service and method keys, which NettyServerHandler matches
		 * against HEARTBEAT_SERVICE and answers directly; disconnected clients are skipped, and a
		 * failure is logged without removing the client.
		 */
		private void heartBeatClient(ExchangeClient client)
		{
			try
			{
				if (client.isConnected())
				{
					Request request = new Request();
					Map<String, Object> body = new HashMap<String, Object>();
					body.put(NettyProtocol.SERVICE_NAME_KEY, Constants.HEARTBEAT_SERVICE);
					body.put(NettyProtocol.METHOD_NAME_KEY, Constants.HEARTBEAT_METHOD);
					request.setBody(body);
					client.request(request);
					if (logger.isDebugEnabled())
					{
						logger.debug(new StringBuilder("对通道 ").append(client.getLocalAddress()).append("-->").append(client.getRemoteAddress()).append(" 执行心跳检测。").toString());
					}
				}
			} catch (Throwable e)
			{
				logger.error(new StringBuilder("对通道 ").append(client.getLocalAddress()).append("-->").append(client.getRemoteAddress()).append(" 执行心跳失败。")
						.toString(), e);
			}
		}
		
	}

	/**
	 * The client must report the same local address it had when getClients registered it, or no
	 * entry is removed.
	 */
	public static void removePrivateClient(ExchangeClient client)
	{
		//privateClients以本地地址的字符串形式为key
		privateClients.remove(client.getLocalAddress().toString());
		
	}
	
}
