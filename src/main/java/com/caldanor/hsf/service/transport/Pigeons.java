/*
 * A static factory that chooses a Pigeon transport by name and uses it to bind servers or connect
 * clients. bind reads the server type from the URL and connect reads the client type, both falling
 * back to Constants.NETTY. getPigeon maps the type to a class name and creates a new instance
 * reflectively on each call. Constants here is the common package's class, not the transport one.
 */
package com.caldanor.hsf.service.transport;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;
import com.caldanor.hsf.service.transport.netty.NettyPigeon;

/**
 * Pigeon服务构建工具类，提供了创建服务端,客户端的方法
 *
 */
public class Pigeons {

	public static Server bind(String url, PigeonChannelHandler handler) throws TransportException {
		return bind(URL.valueOf(url), handler);
	}

	public static Server bind(URL url, PigeonChannelHandler handler) throws TransportException {
		if (url == null) {
			throw new IllegalArgumentException("url == null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("handler == null");
		}
		// A URL parameter equal to Constants.MINA under SERVER_KEY selects MinaPigeon. Without the
		// parameter, Netty is used.
		String type = url.getParameter(Constants.SERVER_KEY, Constants.NETTY);
		return getPigeon(type).bind(url, handler);
	}

	public static Client connect(String url, PigeonChannelHandler handler) throws TransportException {
		return connect(URL.valueOf(url), handler);
	}

	public static Client connect(URL url, PigeonChannelHandler handler) throws TransportException {
		if (url == null) {
			throw new IllegalArgumentException("url == null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("handler == null");
		}
		String type = url.getParameter(Constants.CLIENT_KEY, Constants.NETTY);
		return getPigeon(type).connect(url, handler);
	}

	public static Pigeon getPigeon(String name) {
		// Null or blank names return NettyPigeon directly, without reflection.
		if (name == null || name.trim().length() == 0) {
			return new NettyPigeon();
		}
		name = name.trim().toLowerCase();
		String className = "";
		if (Constants.NETTY.equalsIgnoreCase(name)) {
			className = "com.caldanor.hsf.service.transport.netty.NettyPigeon";
		} else if (Constants.MINA.equalsIgnoreCase(name)) {
			className = "com.caldanor.hsf.service.transport.mina.MinaPigeon";
		} else if (Constants.RABBITMQ.equalsIgnoreCase(name)) {
			className = "com.caldanor.hsf.service.transport.mq.rabbitmq.RabbitMQPigeon";
		} else {
			// An unmatched name, for example "http", fails here before any class is loaded.
			throw new RuntimeException("unkown protocol:" + name);
		}
		try {
			// Requires an accessible no-argument constructor. A missing class or a failed
			// constructor is wrapped at the catch below.
			return (Pigeon) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only static methods are offered, so the class cannot be instantiated.
	 */
	private Pigeons() {
	}
}
