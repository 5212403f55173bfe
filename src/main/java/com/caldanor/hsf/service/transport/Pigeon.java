package com.caldanor.hsf.service.transport;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;

/**
 * Implementation chosen by Pigeons.getPigeon; bind returns a Server and connect returns a Client,
 * each using the given handler.
 */
public interface Pigeon {

	/**
	 * Create a server instance, that is, to listen at a specified address, and returns the server instance when the
	 * call binds to the blocking wait to return.
	 * 
	 * @param url
	 * @param handler
	 */
	public Server bind(URL url, PigeonChannelHandler handler) throws TransportException;

	/**
	 * Connect to the server.
	 * 
	 * @param url
	 * @param handler
	 */
	public Client connect(URL url, PigeonChannelHandler handler) throws TransportException;

}
