/*
 * Provides the "soap" protocol, whose refer turns a service URL into a WebServiceInvoker, using
 * port 8080 when the URL carries none.
 */
package com.caldanor.hsf.ws.axis2.client;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.protocol.AbstractProtocol;
import com.caldanor.hsf.service.rpc.protocol.Exporter;

public class SoapProtocol extends AbstractProtocol {
	public static final String NAME = "soap";
    public static final int DEFAULT_PORT = 8080;

    public int getDefaultPort() {
    	return DEFAULT_PORT;
    }

	@Override
	public Invoker refer(URL url) throws RpcException {
    	// A port of zero or less counts as unset: a URL with port 0 is referred on port 8080,
    	// while one with port 9090 keeps it.
    	int port = url.getPort() <= 0 ? DEFAULT_PORT : url.getPort();
    	url = url.setPort(port);
    	return new WebServiceInvoker(url);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Exporter export(Invoker invoker) throws RpcException {
		return null;
	}
}
