/*
 * A FailureMgrAgent that saves each failed invocation into its own numbered directory on local
 * disk and can replay it later. store takes an id from a shared counter and writes two files: a
 * properties file (a.meta) with the URL, an empty interface name and a creation time, and a
 * Hessian-serialized invocation (b.data). redo reads both files back, rebuilds the URL, obtains an
 * invoker from the protocol named in that URL and invokes it. The counter restarts at 0 whenever
 * the class is loaded, so ids are only unique within one run.
 */
package com.caldanor.hsf.service.rpc.transcation.humanredo;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.impl.hessian.HessianSerialization;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class TestAgent implements FailureMgrAgent {

	/**
	 * getAndIncrement hands out 0, 1, 2 and so on, atomically across threads.
	 */
	private static final AtomicLong INVOKE_ID = new AtomicLong(0);

	/**
	 * Created eagerly when the class initialises.
	 */
	private static TestAgent instance = new TestAgent();

	/**
	 * 单例
	 */
	public static TestAgent getInstance() {
		return instance;
	}

	/**
	 * A time of 0 means the creation time is taken as now.
	 */
	@Override
	public String store(Invocation invocation, Throwable throwable) {
		// 使用另外一个方法实现
		return store(invocation, throwable, 0);
	}

	@Override
	public String store(Invocation invocation, Throwable throwable, long invokeTime) {
		try {
			long id = INVOKE_ID.getAndIncrement();
			String url = invocation.getUrl().toFullString();
			// mkdirs also creates missing parent directories. If creation fails, the
			// FileOutputStream below throws IOException, which surfaces as the RuntimeException at
			// the end.
			File dir = new File("D:\\workspace\\rtf\\failure\\" + id);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			Properties props = new Properties();
			props.setProperty("url", url);
			props.setProperty("interface", "");
			Date date = null;
			// invokeTime is epoch milliseconds, for example 1000 gives one second after the epoch.
			if (invokeTime != 0) {
				date = new Date(invokeTime);
			} else {
				date = new Date();
			}
			// Stored in Date.toString form. redo does not read it back.
			props.setProperty("createtime", date.toString());
			FileOutputStream metaOut = new FileOutputStream("D:\\workspace\\rtf\\failure\\" + id + "\\a.meta");
			try {
				props.store(metaOut, "");
			} finally {
				metaOut.close();
			}

			FileOutputStream dataOut = new FileOutputStream("D:\\workspace\\rtf\\failure\\" + id + "\\b.data");
			try {
				write(invocation, dataOut);
			} finally {
				dataOut.close();
			}

			// The returned id is the directory name that redo expects.
			return String.valueOf(id);
		} catch (IOException e) {
			throw new RuntimeException("保存出错", e);
		}
	}

	void write(Invocation invocation, OutputStream os) throws IOException {
		HessianSerialization ser = new HessianSerialization();

		// flushBuffer moves the serializer's buffered bytes into os, and then os.flush pushes them
		// on before the caller closes the stream.
		ObjectOutput output = ser.serialize(os);
		output.writeObject(invocation);
		output.flushBuffer();
		os.flush();
	}

	@Override
	public void redo(String id) {
		try {
			File dir = new File("D:\\workspace\\rtf\\failure\\" + id);
			// An unknown id, for example one that was never stored, returns without doing
			// anything.
			if (!dir.exists()) {
				return;
			}
			FileInputStream metaIn = new FileInputStream("D:\\workspace\\rtf\\failure\\" + id + "\\a.meta");
			Properties props = new Properties();
			try {
				props.load(metaIn);
			} finally {
				metaIn.close();
			}
			String urlStr = props.getProperty("url");
			// The protocol used for the replay comes from this saved URL, not from the current
			// configuration.
			URL url = URL.valueOf(urlStr);
			String interfaceName = props.getProperty("interface");
			// 保存时接口名为空，为空时不加载
			if (interfaceName != null && interfaceName.length() > 0) {
				Class.forName(interfaceName);
			}

			FileInputStream dataIn = new FileInputStream("D:\\workspace\\rtf\\failure\\" + id + "\\b.data");
			Invocation invocation = null;
			try {
				invocation = read(dataIn);
			} finally {
				dataIn.close();
			}

			Protocol protocol = ProtocolFactory.getProtocol(url.getProtocol());
			// A new invoker is referred for every redo. The result of the invocation is discarded.
			Invoker invoker = protocol.refer(url);
			invoker.invoke(invocation);
		} catch (Exception e) {
			// IOException, ClassNotFoundException and invoker failures all arrive here as one
			// RuntimeException.
			throw new RuntimeException("重做出错", e);
		}
	}

	Invocation read(InputStream is) throws IOException, ClassNotFoundException {
		HessianSerialization ser = new HessianSerialization();

		ObjectInput input = ser.deserialize(is);
		// The cast fails with ClassCastException if b.data holds some other object.
		return (Invocation) input.readObject();
	}

}
