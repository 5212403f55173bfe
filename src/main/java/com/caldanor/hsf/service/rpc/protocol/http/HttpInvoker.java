/*
 * Client side of the HTTP protocol: each call serializes the invocation with Hessian, zips the
 * bytes, sends them to the invoker's URL through HttpClientUtil, then unzips and deserializes the
 * reply. The zip and unzip steps mirror those in HttpServiceHandler, so both sides must apply them
 * in the same order.
 */
package com.caldanor.hsf.service.rpc.protocol.http;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.io.Bytes;
import com.caldanor.hsf.service.common.io.UnsafeByteArrayInputStream;
import com.caldanor.hsf.service.common.io.UnsafeByteArrayOutputStream;
import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.impl.hessian.HessianSerialization;
import com.caldanor.hsf.service.common.utils.HttpClientUtil;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcResult;
import com.caldanor.hsf.service.rpc.protocol.AbstractInvoker;

public class HttpInvoker extends AbstractInvoker {

	public HttpInvoker(URL url) {
		super(url);
	}

	@Override
	protected Result doInvoke(Invocation invocation) throws Throwable {
		HessianSerialization hessian = new HessianSerialization();
		UnsafeByteArrayOutputStream os = new UnsafeByteArrayOutputStream(1024);
		ObjectOutput output = hessian.serialize(os);
		output.writeObject(invocation);
		// flushBuffer runs before toByteArray so that everything written through the Hessian
		// output has reached os when the array is taken.
		output.flushBuffer();
		os.flush();
		os.close();
		byte[] data = os.toByteArray();
		data = Bytes.zip(data);

		byte[] res = HttpClientUtil.request(this.getUrl().toString(), data);

		// unzip res
		res = Bytes.unzip(res);

		UnsafeByteArrayInputStream bis = new UnsafeByteArrayInputStream(res);
		ObjectInput input = hessian.deserialize(bis);
		Object result = input.readObject();
		// 服务端出错时返回的是Throwable
		return result instanceof Throwable ? new RpcResult((Throwable) result) : new RpcResult(result);
	}

	/**
	 * Availability is decided by HttpClientUtil for the URL string, not by any state held in this
	 * invoker.
	 */
	public boolean isAvailable() {
		return HttpClientUtil.isAvailable(this.getUrl().toString());
	}
}
