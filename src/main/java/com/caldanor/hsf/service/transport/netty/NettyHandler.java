/*
 * Bridges Netty 3 events to one PigeonChannelHandler. Each callback wraps the Netty channel with
 * NettyChannel.getOrAddChannel and forwards the event. It then hands the channel to
 * NettyChannel.removeChannelIfDisconnected in a finally block, so that step runs even when the
 * handler throws. Connect and disconnect events also keep a map of wrapped channels keyed by
 * remote address. Because the class is @Sharable, one instance and its map can serve many
 * pipelines, which is why the map is concurrent.
 */
package com.caldanor.hsf.service.transport.netty;

import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.transport.ThreadExecutionException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * netty事件处理类，把netty的事件转为PigeonChannelHandler的调用；
 * 同一实例被一个服务端(或客户端)的所有连接共用
 */
@Sharable
public class NettyHandler extends SimpleChannelHandler {

	private static final Log logger = LogFactory.getLog(NettyHandler.class);

	// 已连接的通道，key为远程地址(ip:port)
	private final Map<String, PigeonChannel> channels = new ConcurrentHashMap<String, PigeonChannel>();

	/**
	 * Receives every forwarded event; the constructor rejects null, so no callback needs a null
	 * check.
	 */
	private final PigeonChannelHandler handler;

	public NettyHandler(PigeonChannelHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("handler == null");
		}
		this.handler = handler;
	}

	/**
	 * The live map, shared with NettyServer, which prunes it.
	 */
	public Map<String, PigeonChannel> getChannels() {
		return channels;
	}

	private static String key(ChannelHandlerContext ctx) {
		// The key is whatever NetUtils.toAddressString makes of the remote InetSocketAddress, and
		// the cast assumes an IP socket channel. Two connections from the same remote address get
		// the same key, so a later connect overwrites an earlier entry.
		return NetUtils.toAddressString((InetSocketAddress) ctx.getChannel().getRemoteAddress());
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		NettyChannel channel = NettyChannel.getOrAddChannel(ctx.getChannel());
		try {
			if (channel != null) {
				// A null wrapper is not stored in the map.
				channels.put(key(ctx), channel);
			}
			handler.channelConnected(channel);
		} finally {
			NettyChannel.removeChannelIfDisconnected(ctx.getChannel());
		}
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		NettyChannel channel = NettyChannel.getOrAddChannel(ctx.getChannel());
		try {
			// The entry is removed before the handler runs, so it is gone even if the handler then
			// throws.
			channels.remove(key(ctx));
			handler.channelDisconnected(channel);
		} catch (ThreadExecutionException ex) {
			// 客户端关闭时先停了executor，随后才到的断开事件不再处理
			if (!(ex.getCause() instanceof RejectedExecutionException)) {
				// Any other cause still propagates to Netty; only a rejected executor is
				// downgraded to a debug log.
				throw ex;
			}
			logger.debug("通道已关闭，不再处理断开事件: " + channel);
		} finally {
			NettyChannel.removeChannelIfDisconnected(ctx.getChannel());
		}
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		NettyChannel channel = NettyChannel.getOrAddChannel(ctx.getChannel());
		try {
			handler.messageReceived(channel, e.getMessage());
		} finally {
			NettyChannel.removeChannelIfDisconnected(ctx.getChannel());
		}
	}

	/**
	 * 写出消息：先交给下游的编码器，再通知消息已发送
	 */
	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// SimpleChannelHandler.writeRequested passes the event downstream toward the encoder. If
		// that throws, messageSent is never called, so messageSent means the message was handed
		// on, not that the peer received it.
		super.writeRequested(ctx, e);
		NettyChannel channel = NettyChannel.getOrAddChannel(ctx.getChannel());
		try {
			handler.messageSent(channel, e.getMessage());
		} finally {
			NettyChannel.removeChannelIfDisconnected(ctx.getChannel());
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		NettyChannel channel = NettyChannel.getOrAddChannel(ctx.getChannel());
		try {
			handler.exceptionCaught(channel, e.getCause());
		} finally {
			NettyChannel.removeChannelIfDisconnected(ctx.getChannel());
		}
	}
}
