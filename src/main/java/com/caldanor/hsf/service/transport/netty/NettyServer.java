/*
 * Listens on the URL's port with its own NIO server factory and a pipeline of MessageDecoder,
 * MessageEncoder and a NettyHandler around the caller's handler. Handler work is wrapped onto a
 * fixed pool sized by the "nettyServerPoolSize" setting. The constructor starts listening
 * immediately and, if that fails, releases the Netty threads and pool before throwing. Client
 * connections live in a map taken from the NettyHandler; getChannels prunes disconnected ones and
 * broadcast sends to the rest. stop closes the server channel, then clients, clears the map,
 * releases I/O threads and finally the pool.
 */
package com.caldanor.hsf.service.transport.netty;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.transport.Constants;
import com.caldanor.hsf.service.transport.Message;
import com.caldanor.hsf.service.transport.Server;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandlers;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * 基于netty的服务端实现
 *
 */
public class NettyServer implements Server {

	private static final Log logger = LogFactory.getLog(NettyServer.class);

	// 服务的通道
	private Map<String, PigeonChannel> channels;
	// 服务的引导
	private ServerBootstrap bootstrap;
	// 服务的Channel
	private Channel channel;
	// 服务处理器
	private final PigeonChannelHandler handler;
	// 端口号
	private final int port;
	/**
	 * Fixed pool for handler dispatch; stop() shuts it down and sets it to null.
	 */
	private ExecutorService executor;

	/**
	 * 传入服务提供者的url和服务提供端的处理器,进行网络数据的接收和发送
	 * 
	 * @param url
	 * @param handler
	 * @throws TransportException
	 */
	public NettyServer(URL url, PigeonChannelHandler handler) throws TransportException {
		if (url == null) {
			throw new NullPointerException("url==null");
		}
		if (handler == null) {
			throw new NullPointerException("handler==null");
		}
		// A missing or unparsable value keeps 100, so "abc" gives 100 and "20" gives 20.
		String pool = ServiceConfigUtils.getString("nettyServerPoolSize");
		int poolSize = 100;
		if (pool != null) {
			try {
				poolSize = Integer.parseInt(pool);
			} catch (Exception e) {
			}
		}
		// A value of zero or below makes newFixedThreadPool throw IllegalArgumentException before
		// start is reached.
		this.executor = Executors.newFixedThreadPool(poolSize,
				new NamedThreadFactory("NettyServerHandlerDispatcher", true));
		this.port = url.getPort();
		// Must be set before start(), which builds the NettyHandler from this field.
		this.handler = PigeonChannelHandlers.wrap(handler, executor);

		try {
			start();
		} catch (Exception e) {
			// 绑定失败时放掉已建的netty线程和处理线程池
			if (bootstrap != null) {
				// bootstrap is still null if start() failed before creating it.
				bootstrap.releaseExternalResources();
			}
			executor.shutdown();
			throw new TransportException("start netty server at port:" + port + " error.", e);
		}
	}

	/**
	 * 清空管道
	 *
	 * @throws Exception
	 */
	@Override
	public void stop() throws Exception {
		try {
			if (channel != null) {
				// 服务的ServerChannel取消绑定
				channel.close();
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		try {
			// 服务的通道列表清空
			Collection<PigeonChannel> channels = getChannels();
			// getChannels also removes disconnected entries from the map while collecting the
			// connected ones.
			if (channels != null && !channels.isEmpty()) {
				for (PigeonChannel ch : channels) {
					try {
						ch.close();
					} catch (Throwable t) {
						logger.error(t.getMessage(), t);
					}
				}
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		try {
			if (this.channels != null) {
				this.channels.clear();
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		// 停掉netty的io线程才会释放端口，也保证断开事件在executor关闭之前处理完
		if (bootstrap != null) {
			bootstrap.releaseExternalResources();
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}

	}

	/**
	 * 启动服务
	 * 
	 * @throws Exception
	 */
	@Override
	public void start() throws Exception {
		// 服务的启动线程
		ExecutorService boss = Executors.newCachedThreadPool(new NamedThreadFactory("NettyServerBoss", true));
		// 服务的运行进程
		ExecutorService worker = Executors
				.newCachedThreadPool(new NamedThreadFactory("NettyServerWorker", true));
		// 创建网络连接的服务端的工厂类
		ChannelFactory channelFactory = new NioServerSocketChannelFactory(boss, worker, Constants.DEFAULT_IO_THREADS);
		// 开启服务引导
		bootstrap = new ServerBootstrap(channelFactory);
		// The server keeps the map from this handler, so connections it records are what
		// getChannels and broadcast see.
		final NettyHandler nettyHandler = new NettyHandler(handler);
		channels = nettyHandler.getChannels();
		// 设置通道的处理器
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("decoder", new MessageDecoder());
				pipeline.addLast("encoder", new MessageEncoder());
				pipeline.addLast("handler", nettyHandler);
				return pipeline;
			}
		});
		// 进行端口的绑定
		channel = bootstrap.bind(new InetSocketAddress(port));
	}

	/**
	 * 获取服务的所有的客户端的pigeonChannel集合
	 */
	@Override
	public Collection<PigeonChannel> getChannels() {
		// Returns a new set of the connected channels; any disconnected entry is removed from the
		// map using its remote address string as the key.
		Collection<PigeonChannel> chs = new HashSet<PigeonChannel>();
		for (PigeonChannel ch : channels.values()) {
			if (ch.isConnected()) {
				chs.add(ch);
			} else {
				channels.remove(NetUtils.toAddressString(ch.getRemoteAddress()));
			}
		}
		return chs;
	}

	/**
	 * 判断当前的服务的连接情况
	 */
	@Override
	public boolean isActive() {
		// True only while the bound server channel is still bound to the port.
		return channel.isBound();
	}

	/**
	 * 群发消息
	 */
	@Override
	public void broadcast(Message message) throws TransportException {
		// Sends in set order; a TransportException from one channel ends the loop, so later
		// channels get nothing.
		Collection<PigeonChannel> chs = getChannels();
		for (PigeonChannel ch : chs) {
			ch.send(message);
		}
	}

	@Override
	public PigeonChannelHandler getHandler() {
		return handler;
	}
}
