package com.caldanor.hsf.ws.axis2.client;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.RpcResult;

import javax.xml.namespace.QName;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;

/**
 * Invoker that calls a webservice through an Axis2 RPC client.
 */
public class WebServiceInvoker implements Invoker {

	private URL url;

	public WebServiceInvoker(URL url) {

		if (url == null) {
			throw new IllegalArgumentException("服务url不能为空。");
		}
		this.url = url;
	}

	public Result invoke(Invocation invocation) throws RpcException {

		Result result = null;
		try {
			// The field itself is overwritten, so after the first call getUrl reports the "http"
			// protocol.
			url = url.setProtocol("http");
			RPCServiceClient serviceClient = new RPCServiceClient();
			Options options = serviceClient.getOptions();
			EndpointReference targetEPR = new EndpointReference(
					url.toIdentityString());
			options.setTo(targetEPR);
			// The reply is read in full and its connection released before it is returned.
			options.setCallTransportCleanup(true);
			// Methods are looked up under a fixed namespace, so the service must publish them
			// under it.
			QName operationName = new QName("http://loushang.ws",invocation.getMethodName());
			Object[] returnValues;
			try {
				returnValues = serviceClient.invokeBlocking(operationName,invocation.getArguments(),invocation.getParameterTypes());
			} finally {
				// The client is made for this call alone, so it is released after it.
				serviceClient.cleanup();
			}
			result = new RpcResult(returnValues);
		} catch (RpcException e) {
			throw e;
		} catch (Throwable t) {
			throw new RpcException("调用webservice服务出错：", t);
		}
		return result;
	}

	public URL getUrl() {

		return url;
	}

	public boolean isAvailable() {

		return true;
	}

	public void destroy() {
	}
}
