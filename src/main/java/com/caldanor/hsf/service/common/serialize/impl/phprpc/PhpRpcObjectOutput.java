/*
 * Writes each value as its own PHP-format serialized record straight to the wrapped stream, with
 * no buffer of its own. Each typed write boxes its argument and goes through writeObject.
 * IOExceptions from the stream pass through unchanged, while any other serializer failure is
 * wrapped in an IOException that keeps the cause.
 */
package com.caldanor.hsf.service.common.serialize.impl.phprpc;

import com.caldanor.hsf.service.common.serialize.ObjectOutput;

import java.io.IOException;
import java.io.OutputStream;

import org.phprpc.util.PHPSerializer;

/**
 * 以 PHP 序列化格式写出对象，PhpRpcObjectInput 读回整个流
 */
public class PhpRpcObjectOutput implements ObjectOutput {
	private final PHPSerializer phpSeri = new PHPSerializer();
	private final OutputStream os;

	public PhpRpcObjectOutput(OutputStream os) {
		this.os = os;
	}

	@Override
	public void writeObject(Object obj) throws IOException {
		try {
			os.write(phpSeri.serialize(obj));
		} catch (IOException e) {
			// Rethrowing here stops stream errors from being rewrapped by the broader catch below.
			throw e;
		} catch (Exception e) {
			throw new IOException("PHP序列化对象出错:" + e.getMessage(), e);
		}
	}

	@Override
	public void writeBool(boolean v) throws IOException {
		writeObject(Boolean.valueOf(v));
	}

	@Override
	public void writeByte(byte v) throws IOException {
		writeObject(Byte.valueOf(v));
	}

	@Override
	public void writeShort(short v) throws IOException {
		writeObject(Short.valueOf(v));
	}

	@Override
	public void writeInt(int v) throws IOException {
		writeObject(Integer.valueOf(v));
	}

	@Override
	public void writeLong(long v) throws IOException {
		writeObject(Long.valueOf(v));
	}

	@Override
	public void writeFloat(float v) throws IOException {
		writeObject(Float.valueOf(v));
	}

	@Override
	public void writeDouble(double v) throws IOException {
		writeObject(Double.valueOf(v));
	}

	@Override
	public void writeUTF(String v) throws IOException {
		writeObject(v);
	}

	@Override
	public void writeBytes(byte[] b) throws IOException {
		writeObject(b);
	}

	@Override
	public void writeBytes(byte[] b, int off, int len) throws IOException {
		// Only the requested slice is sent; e.g. off 2 and len 3 of a 10-byte array writes bytes 2
		// to 4 as a 3-byte array. A bad range throws here, before anything reaches the stream.
		byte[] part = new byte[len];
		System.arraycopy(b, off, part, 0, len);
		writeObject(part);
	}

	@Override
	public void flushBuffer() throws IOException {
		// Only the stream is flushed, because writeObject has already written each record to it.
		os.flush();
	}

}
