/*
 * Shared base for protocols: it builds the key that identifies an exported service and wraps a
 * local implementation object in an ObjectInvoker for the server side. Name, default port, export
 * and refer are left to subclasses.
 */
package com.caldanor.hsf.service.rpc.protocol;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.proxy.ObjectInvoker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractProtocol implements Protocol {
	/**
	 * logger对象
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * 生成私有的serviceKey
	 */
	public static String serviceKey(URL url) {
		return serviceKey(url.getProtocol(), url.getHost(), url.getPort(),
				url.getServiceName(), url.getParameter(Constants.VERSION_KEY),
				url.getParameter(Constants.GROUP_KEY));
	}

	/**
	 * 生成私有的serviceKey的方法
	 */
	public static String serviceKey(String protocol, String host, int port,
			String serviceName, String serviceVersion, String serviceGroup) {
		StringBuilder buf = new StringBuilder();
		buf.append(protocol);
		buf.append("/");
		// A null or whitespace-only host is left out, giving "netty/20880/...".
		if (host != null && host.trim().length() > 0) {
			buf.append(host).append("/");
		}
		buf.append(port);
		buf.append("/");
		if (serviceGroup != null && serviceGroup.length() > 0) {
			buf.append(serviceGroup);
			buf.append("/");
		}
		buf.append(serviceName);
		// 如果serviceVersion为空，则设置默认的1.0版本
		if (serviceVersion != null && serviceVersion.length() > 0
				&& !"0.0.0".equals(serviceVersion)) {
			buf.append(":");
			buf.append(serviceVersion);
		} else {
			// A null version, an empty version and "0.0.0" all end in ":1.0", so these three cases
			// produce the same key.
			buf.append(":");
			buf.append("1.0");
		}
		return buf.toString();
	}

	/**
	 * 该方法主要是服务端使用的方法，根据接口的实现类构建Invoker对象。
	 */
	public Invoker getObjectInvoker(Object instance, URL url)
			throws RpcException {
		return new ObjectInvoker(instance, url);
	}

}
