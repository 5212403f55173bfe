/*
 * Opens and keeps one TCP connection to the URL's host and port through a static NIO channel
 * factory. Each connection's pipeline runs MessageDecoder, MessageEncoder, then a NettyHandler
 * around the caller's handler, whose callbacks are wrapped onto this client's own cached executor.
 * The constructor reads the connect timeout from service config, wraps the handler and connects at
 * once. send reconnects lazily when the channel is down, and doConnect swaps the channel field
 * from old to new. close tears down the channel and executor once, guarded by isClosed.
 */
package com.caldanor.hsf.service.transport.netty;

import static com.caldanor.hsf.service.common.Constants.CONNECTION_TIMEOUT;
import static com.caldanor.hsf.service.common.Constants.DEFAULT_CONNECTION_TIMEOUT;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.transport.Client;
import com.caldanor.hsf.service.transport.Constants;
import com.caldanor.hsf.service.transport.Message;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandlers;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * 基于netty的客户端实现
 */
public class NettyClient implements Client {

	private static final Log logger = LogFactory.getLog(NettyClient.class);
	/**
	 * Static, so every NettyClient shares these boss and worker pools; close() and disconnect()
	 * never release them.
	 */
	private static final ChannelFactory channelFactory = new NioClientSocketChannelFactory(
			Executors.newCachedThreadPool(new NamedThreadFactory("NettyClientBoss", false)),
			Executors.newCachedThreadPool(new NamedThreadFactory("NettyClientWorker", false)),
			Constants.DEFAULT_IO_THREADS);
	private final PigeonChannelHandler handler;
	private final URL url;
	private final int port;
	private final String host;
	/**
	 * Read by doConnect after a connect completes: if close() has already run, the fresh channel
	 * is discarded rather than kept.
	 */
	private boolean isClosed = false;
	// 连接超时时间(ms)
	private long connectTimeout;
	/**
	 * The live connection, replaced on each successful doConnect; readers copy it to a local first
	 * because it can change underneath them.
	 */
	private Channel channel;
	private ClientBootstrap bootstrap;
	/**
	 * Runs the wrapped handler's callbacks; close() shuts it down and sets it to null.
	 */
	private ExecutorService executor = Executors
			.newCachedThreadPool(new NamedThreadFactory("NettyClientHandlerDispatcher", true));

	public NettyClient(URL url, PigeonChannelHandler handler) throws TransportException {
		if (url == null) {
			throw new NullPointerException("url==null");
		}
		if (handler == null) {
			throw new NullPointerException("handler==null");
		}
		this.url = url;
		this.port = url.getPort();
		this.host = url.getHost();

		// A missing or blank setting gives DEFAULT_CONNECTION_TIMEOUT; otherwise the trimmed text
		// is parsed, so " 3000 " becomes 3000 and non-numeric text throws NumberFormatException.
		String connTimeout = ServiceConfigUtils.getString(CONNECTION_TIMEOUT);
		if (connTimeout == null || "".equals(connTimeout)) {
			this.connectTimeout = DEFAULT_CONNECTION_TIMEOUT;
		} else {
			this.connectTimeout = Long.valueOf(connTimeout.trim());
		}

		// Must come before connect(), because connect() builds its NettyHandler from getHandler().
		this.handler = PigeonChannelHandlers.wrap(handler, executor);
		connect();
	}

	public void close() throws Exception {
		// A second close() is a no-op.
		if (!isClosed) {
			disconnect();
			try {
				if (executor != null) {
					executor.shutdown();
					executor = null;
				}
			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
			}
			isClosed = true;
		}
	}

	private void doConnect() throws TransportException {
		long start = System.currentTimeMillis();
		// connect is asynchronous, so the result is only known after waiting on the future below.
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
		try {
			// Returns false when the timeout passes first, which leads to the timeout branch,
			// since the future then has no cause.
			boolean completed = future.awaitUninterruptibly(getConnectTimeout(), TimeUnit.MILLISECONDS);

			if (completed && future.isSuccess()) {
				Channel newChannel = future.getChannel();
				newChannel.setInterestOps(Channel.OP_READ_WRITE);
				try {
					// 关闭旧的连接
					Channel oldChannel = channel; // copy reference
					if (oldChannel != null) {
						try {
							if (logger.isInfoEnabled()) {
								logger.info("关闭旧通道 " + oldChannel + ",创建新通道" + newChannel);
							}
							oldChannel.close();
						} finally {
							NettyChannel.removeChannelIfDisconnected(oldChannel);
						}
					}
				} finally {
					// Covers close() running while the connect was pending: the new channel is
					// closed and the field cleared so it is never used.
					if (isClosed()) {
						try {
							if (logger.isInfoEnabled()) {
								logger.info("关闭新通道因为旧通道已关闭, " + newChannel);
							}
							newChannel.close();
						} finally {
							channel = null;
							NettyChannel.removeChannelIfDisconnected(newChannel);
						}
					} else {
						channel = newChannel;
					}
				}
			} else if (future.getCause() != null) {
				// The connect attempt finished with an exception, which is kept as the cause.
				throw new TransportException(getChannel(),
						"连接服务端( " + getRemoteAddress() + ")失败,(url: " + getUrl() + ")", future.getCause());
			} else {
				// No cause means the wait timed out; the message gives the configured timeout and
				// the actual elapsed milliseconds.
				throw new TransportException(getChannel(),
						"连接服务端(" + getRemoteAddress() + "失败,(url: " + getUrl() + "),客户端超时设置[ " + getConnectTimeout()
								+ "ms],实际耗时(: " + (System.currentTimeMillis() - start) + "ms)," + NetUtils.getLocalHost());
			}
		} finally {
			// Whenever no connected channel came out of this attempt, as after a timeout or
			// failure, the pending connect is cancelled.
			if (!isConnected()) {
				future.cancel();
			}
		}
	}

	/**
	 * 关闭客户端
	 *
	 * @throws Exception
	 */
	private void disconnect() throws Exception {
		try {
			if (channel != null) {
				if (logger.isInfoEnabled()) {
					logger.info(
							"关闭netty连接: " + channel.getLocalAddress() + "-->" + channel.getRemoteAddress());
				}
				channel.close();
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		try {
			// Kept in its own try so the registry cleanup still runs if closing threw; channel may
			// be null here.
			NettyChannel.removeChannelIfDisconnected(channel);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
	}

	/**
	 * 打开客户端
	 * 
	 * @throws TransportException
	 */
	public void connect() throws TransportException {
		// Each call builds a fresh bootstrap on the shared factory, so reconnects reuse the same
		// I/O threads.
		bootstrap = new ClientBootstrap(channelFactory);
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("tcpNoDelay", true);
		long timeout = getConnectTimeout();
		// Only the socket option is clamped; a zero or negative field value is still what
		// doConnect waits on.
		if (timeout <= 0) {
			timeout = DEFAULT_CONNECTION_TIMEOUT;
		}
		bootstrap.setOption("connectTimeoutMillis", timeout);
		// One NettyHandler instance is shared by every pipeline this bootstrap creates.
		final NettyHandler nettyHandler = new NettyHandler(getHandler());
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("decoder", new MessageDecoder());
				pipeline.addLast("encoder", new MessageEncoder());
				pipeline.addLast("handler", nettyHandler);
				return pipeline;
			}
		});
		doConnect();
	}

	public boolean isClosed() {
		return isClosed;
	}

	public PigeonChannel getChannel() {
		Channel ch = channel;
		// A null or closed raw channel yields null, which isConnected and send treat as
		// disconnected.
		if (ch == null || !ch.isConnected()) {
			return null;
		}
		// Maps the raw Netty channel to its PigeonChannel wrapper, registering it the first time.
		return NettyChannel.getOrAddChannel(ch);
	}

	public boolean isConnected() {
		PigeonChannel ch = getChannel();
		if (ch == null) {
			return false;
		}
		return ch.isConnected();
	}

	public InetSocketAddress getRemoteAddress() {
		PigeonChannel ch = getChannel();
		if (ch == null) {
			// Without a live channel the address comes from the URL, so error messages still name
			// the target.
			return getUrl().toInetSocketAddress();
		}
		return ch.getRemoteAddress();
	}

	public PigeonChannelHandler getHandler() {
		return handler;
	}

	public URL getUrl() {
		return url;
	}

	public long getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public void send(Message message) throws TransportException {
		// Passes -1 as the timeout to the two-argument send.
		send(message, -1);
	}

	public void send(Message message, long timeout) throws TransportException {
		// Reconnects lazily; connect() throws TransportException if the new attempt fails.
		if (!isConnected()) {
			connect();
		}
		PigeonChannel ch = getChannel();
		// Checked again because the connection can drop between reconnecting and sending.
		if (ch == null || !ch.isConnected()) {
			throw new TransportException(getChannel(), "通道未建立或被断开, url=" + getUrl());
		}
		ch.send(message, timeout);

	}
}
