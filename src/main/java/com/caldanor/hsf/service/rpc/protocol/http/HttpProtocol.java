/*
 * Creates HTTP exporters and invokers after normalizing the URL to the "http" protocol and to port
 * 8080 when its port is zero or negative. The resulting service key must equal the one
 * HttpServiceHandler derives from a request URL, because that is the key the handler looks
 * exporters up by.
 */
package com.caldanor.hsf.service.rpc.protocol.http;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.protocol.AbstractProtocol;
import com.caldanor.hsf.service.rpc.protocol.Exporter;

public class HttpProtocol extends AbstractProtocol {
	public static final String NAME = "http";

	public static final int DEFAULT_PORT = 8080;

	public int getDefaultPort() {
		return DEFAULT_PORT;
	}

	@Override
	public Exporter export(final Invoker invoker) throws RpcException {
		URL url = invoker.getUrl();
		url = url.setProtocol(NAME);
		int port = url.getPort() <= 0 ? getDefaultPort() : url.getPort();
		url = url.setPort(port);
		String key = serviceKey(url);
		return new HttpExporter(invoker, key);
	}

	@Override
	public Invoker refer(URL url) throws RpcException {
		url = url.setProtocol(NAME);
		int port = url.getPort() <= 0 ? getDefaultPort() : url.getPort();
		url = url.setPort(port);
		String key = serviceKey(url);
		// Invokers are cached per key, so repeated refer calls for the same service return the
		// same HttpInvoker.
		Invoker invoker = ServiceMgr.findRefService(key);
		if (invoker == null) {
			invoker = new HttpInvoker(url);
			ServiceMgr.addRefService(key, invoker);
		}
		return invoker;
	}

	public String getName() {
		return NAME;
	}
}
