/*
 * Factory that picks the Netty transport: bind builds a NettyServer, which starts listening in its
 * constructor, and connect builds a NettyClient, which connects in its constructor. getName
 * reports "Netty".
 */
package com.caldanor.hsf.service.transport.netty;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.transport.Client;
import com.caldanor.hsf.service.transport.Pigeon;
import com.caldanor.hsf.service.transport.Server;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;

/**
 * 基于netty的网络传输
 */
public class NettyPigeon implements Pigeon {

	public static final String NAME = "Netty";

	public Server bind(URL url, PigeonChannelHandler handler) throws TransportException {
		return new NettyServer(url, handler);
	}

	public Client connect(URL url, PigeonChannelHandler handler) throws TransportException {
		return new NettyClient(url, handler);
	}

	public String getName() {
		return NAME;
	}

}
