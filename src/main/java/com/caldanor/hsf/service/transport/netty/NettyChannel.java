/*
 * Adapts a Netty channel to the PigeonChannel interface and keeps a static registry that maps each
 * connected Netty channel to a single adapter. The encoder and other callers obtained through
 * getOrAddChannel therefore share one adapter and its attributes. removeChannelIfDisconnected
 * drops an entry once Netty reports the channel disconnected. send writes through Netty and, when
 * given a positive timeout, waits for the write to finish.
 */
package com.caldanor.hsf.service.transport.netty;

import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.AbstractPigeonChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.channel.ChannelFuture;

/**
 * netty通道实现类
 * 
 */
public class NettyChannel extends AbstractPigeonChannel {

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Keyed by the Netty channel itself. Entries leave only through removeChannelIfDisconnected,
	 * including the call made from close.
	 */
	private static final ConcurrentMap<org.jboss.netty.channel.Channel, NettyChannel> channelMap = new ConcurrentHashMap<org.jboss.netty.channel.Channel, NettyChannel>();

	private final org.jboss.netty.channel.Channel channel;

	/**
	 * 构造方法 
	 * @param channel 通道
	 */
	public NettyChannel(org.jboss.netty.channel.Channel channel) {
		if (channel == null) {
			throw new NullPointerException("Netty channel==null");
		}
		this.channel = channel;
	}

	/**
	 * 获取netty通道,如果不存在还需添加(netty)
	 * @param  channel:netty通道
	 * @return NettyChannel 通行通道实现类
	 */
	public static NettyChannel getOrAddChannel(
			org.jboss.netty.channel.Channel channel) {
		if (channel == null) {
			return null;
		}
		NettyChannel nettyChannel = channelMap.get(channel);
		// A channel that is not connected still gets a fresh adapter but is never registered. Each
		// such call therefore returns a new object with its own empty attributes.
		if (nettyChannel == null) {
			nettyChannel = new NettyChannel(channel);
			if (channel.isConnected()) {
				// 同时添加时只留先放入的那个
				NettyChannel old = channelMap.putIfAbsent(channel, nettyChannel);
				if (old != null) {
					nettyChannel = old;
				}
			}
		}
		return nettyChannel;
	}

	/**
	 * 如果netty通道没有连接，则删除实现类通道
	 * @param channel:netty通道
	 */
	public static void removeChannelIfDisconnected(
			org.jboss.netty.channel.Channel channel) {
		if (channel != null && !channel.isConnected()) {
			channelMap.remove(channel);
		}
	}

	/**
	 * 获取远程地址
	 * @return 远程地址的inetsocket地址对象
	 */
	public InetSocketAddress getRemoteAddress() {

		return (InetSocketAddress) channel.getRemoteAddress();
	}

	/**
	 * 判定通道是否在连接状态
	 * @return 是否连接
	 */
	public boolean isConnected() {
		return channel.isConnected();
	}

	/**
	 * 获取本地地址
	 * @return 本地地址的inetsocket地址对象
	 */
	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) channel.getLocalAddress();
	}

	/**
	 * 发送消息函数,可指定超时时间
	 * @param message 消息
	 * @param timeout 超时时间
	 */
	public void send(Object message, long timeout) throws TransportException {

		// Throws TransportException if the channel is not connected, before anything is written.
		super.send(message, timeout);
		boolean success = true;
		ChannelFuture future = channel.write(message);
		// With a timeout of zero or less, as used by send(Object), the call returns once the write
		// is issued, so a later write failure does not reach the caller.
		if (timeout > 0) {
			try {
				// For example, send(m, 3000) waits up to 3000 ms. If the write has not completed
				// by then, await returns false and the timeout error below is thrown. An interrupt
				// while waiting is reported the same way.
				success = future.await(timeout);
				// 等到结果的写出也可能是失败的（如连接被重置），带着原因报出
				if (success && !future.isSuccess()) {
					throw new TransportException(this, "发送消息失败,消息内容[" + message + "] 服务端[ "
							+ getRemoteAddress() + "]", future.getCause());
				}
			} catch (InterruptedException e) {
				success = false;
				logger.error("等待发送消息响应时被打断", e);
			}
		}

		if (!success) {
			if (logger.isErrorEnabled()) {
				logger.error("发送消息出现超时,消息内容[" + message + "] 服务端[ "
						+ getRemoteAddress() + "],超时设置(" + timeout + "ms)");
			}

			throw new TransportException(this, "发送消息出现超时,消息内容[" + message
					+ "] 服务端[ " + getRemoteAddress() + "],超时设置(" + timeout
					+ "ms)");
		}
	}

	/**
	 * 关闭通道
	 */
	public void close() {
		// Each step has its own try block, so a failure while closing does not stop deregistration
		// or the clearing of attributes.
		try {
			if (logger.isInfoEnabled()) {
				logger.info("关闭 netty通道：" + channel);
			}
			if (channel != null) {
				channel.close();
			} else if (logger.isInfoEnabled()) {
				logger.info("netty channel==null");
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		try {
			// The entry is removed only if Netty already reports the channel disconnected at this
			// point.
			removeChannelIfDisconnected(channel);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		try {
			attributes.clear();
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
	}

	public String toString() {
		return "Netty Channel [channel=" + channel + "]";
	}

	/**
	 * Two adapters are equal when they wrap equal Netty channels, consistent with hashCode.
	 * Adapters built separately for the same channel therefore compare equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NettyChannel ch = (NettyChannel) obj;
		if (channel == null) {
			if (ch.channel != null) {
				return false;
			}
		} else if (!channel.equals(ch.channel)) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + (channel == null ? 0 : channel.hashCode());
		return result;
	}

	public boolean isClosed() {
		return !channel.isConnected();
	}

	@Override
	public void send(Object message) throws TransportException {
		this.send(message, -1);
	}

}
