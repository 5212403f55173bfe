/*
 * Server side of the HTTP protocol: handle rebuilds the service URL from the request, reads and
 * unzips the body, and deserializes it with Hessian against a class allow-list. It then finds the
 * exporter registered under that URL's service key and invokes it. Whatever comes out, the
 * returned value or any Throwable raised on the way, is serialized, zipped and written as the
 * response body in the format HttpInvoker reads.
 */
package com.caldanor.hsf.service.rpc.protocol.http;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.io.Bytes;
import com.caldanor.hsf.service.common.io.UnsafeByteArrayInputStream;
import com.caldanor.hsf.service.common.io.UnsafeByteArrayOutputStream;
import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.impl.hessian.HessianObjectInput;
import com.caldanor.hsf.service.common.serialize.impl.hessian.HessianSerialization;
import com.caldanor.hsf.service.common.serialize.impl.hessian.HessianSerializerFactory;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.DelegateInvoker;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.protocol.Exporter;
import com.caldanor.hsf.service.rpc.proxy.ObjectInvoker;
import com.caldanor.hsf.service.transport.http.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpServiceHandler implements HttpHandler {

	private Log logger = LogFactory.getLog(HttpServiceHandler.class);

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) {
		Object result = null;

		String urlStr = request.getRequestURI();
		// 保留查询串，其中有version和group
		if (request.getQueryString() != null)
			urlStr = urlStr + "?" + request.getQueryString();
		if (!urlStr.startsWith("/"))
			urlStr = "/" + urlStr;
		urlStr = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + urlStr;
		URL url = URL.valueOf(urlStr);

		HessianSerialization hessian = new HessianSerialization();
		InputStream input = null;
		try {
			input = request.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int i = 0;
			// The whole body is copied in 1024-byte chunks until read returns -1, because
			// Bytes.unzip takes the complete byte array.
			while ((i = input.read(buffer)) > 0) {
				bos.write(buffer, 0, i);
			}
			bos.flush();
			byte[] data = bos.toByteArray();
			bos.close();

			data = Bytes.unzip(data);

			UnsafeByteArrayInputStream bis = new UnsafeByteArrayInputStream(data);
			// 请求体来自任意客户端：只读请求的类和服务方法参数类型所在包里的类，以及java的普通类型
			ObjectInput objectInput = new HessianObjectInput(bis,
					HessianSerializerFactory.getAllowInstance(requestTypes(url)));
			Object message = objectInput.readObject();
			// Anything that is not an Invocation, including null, is rejected with an IOException,
			// which becomes the response object.
			if (message instanceof Invocation) {
				Invocation invocation = (Invocation) message;
				String serviceKey = HttpProtocol.serviceKey(url);
				HttpExporter exporter = (HttpExporter) ServiceMgr.findExportService(serviceKey);
				if (exporter == null) {
					throw new IOException("Not found exported service: " + serviceKey
							+ ", may be version or group mismatch ");
				}
				Result invokeResult = exporter.getInvoker().invoke(invocation);
				// If recreate throws, the catch below makes that Throwable the response object.
				result = invokeResult.recreate();
			} else {
				throw new IOException("Unsupported request: " + (message == null ? null
						: message.getClass().getName() + ": " + message));
			}
		} catch (Throwable t) {
			// Failures in reading, decoding, lookup or invocation are sent back as the response
			// object instead of being thrown, so the client receives them as the call's result.
			result = t;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.error("close " + input + " error.", e);
				}
			}
		}
		byte[] resp = null;
		try {
			UnsafeByteArrayOutputStream os = new UnsafeByteArrayOutputStream(1024);
			ObjectOutput output = hessian.serialize(os);
			output.writeObject(result);
			output.flushBuffer();
			os.flush();
			resp = os.toByteArray();
			os.close();
			resp = Bytes.zip(resp);
		} catch (Throwable t) {
			// If the result itself cannot be serialized, the serialization error is sent instead;
			// the handler throws only if that also fails.
			try {
				result = t;
				UnsafeByteArrayOutputStream os = new UnsafeByteArrayOutputStream(1024);
				ObjectOutput output = hessian.serialize(os);
				output.writeObject(result);
				output.flushBuffer();
				os.flush();
				resp = os.toByteArray();
				os.close();
				resp = Bytes.zip(resp);
			} catch (Throwable tt) {
				logger.error(tt);
				throw new RuntimeException(tt);
			}
		}

		OutputStream out = null;
		try {
			// reset clears any buffered data and headers before the body is written; on an already
			// committed response it throws IllegalStateException, which is rethrown wrapped in a
			// RuntimeException.
			response.reset();
			out = response.getOutputStream();
			out.write(resp);
			out.flush();
		} catch (Throwable t) {
			logger.error(t);
			throw new RuntimeException(t);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error("close " + out + " error.", e);
				}
			}
		}
	}

	/**
	 * 请求的类RpcInvocation、URL，加上url对应的已发布服务上各公共方法的参数类型
	 */
	private static List<Class<?>> requestTypes(URL url) {
		List<Class<?>> types = new ArrayList<Class<?>>(Arrays.asList(RpcInvocation.class, URL.class));
		Exporter exporter = ServiceMgr.findExportService(HttpProtocol.serviceKey(url));
		Invoker invoker = exporter == null ? null : exporter.getInvoker();
		// Delegate wrappers are unwrapped down to the innermost invoker, since only an
		// ObjectInvoker exposes the proxy whose methods supply the parameter types.
		while (invoker instanceof DelegateInvoker) {
			invoker = ((DelegateInvoker) invoker).getInvoker();
		}
		if (invoker instanceof ObjectInvoker) {
			// getMethods includes inherited public methods such as those of Object, and duplicates
			// are not removed. With no exporter or a non-ObjectInvoker, only RpcInvocation and URL
			// are in the list.
			for (Method method : ((ObjectInvoker) invoker).getProxy().getClass().getMethods()) {
				types.addAll(Arrays.asList(method.getParameterTypes()));
			}
		}
		return types;
	}
}
