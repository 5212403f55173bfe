/*
 * Collects written bytes in a growable array without locking, where count marks how many leading
 * bytes are valid. Every write first calls ensureCapacity so the array can hold count plus the new
 * bytes. toByteArray copies the valid part, while toByteBuffer wraps the live array.
 */
package com.caldanor.hsf.service.common.io;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 非线程安全的字节数组输出流（不加锁，供单线程编解码使用）
 */
public class UnsafeByteArrayOutputStream extends OutputStream {

	protected byte[] buf;

	protected int count;

	public UnsafeByteArrayOutputStream(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: " + size);
		}
		buf = new byte[size];
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity > buf.length) {
			// Doubling keeps regrowth rare: length 8 needing 9 grows to 16, while length 8 needing
			// 20 grows to 20. A zero-size start still grows because minCapacity wins over 0
			// shifted.
			int newCapacity = Math.max(buf.length << 1, minCapacity);
			buf = Arrays.copyOf(buf, newCapacity);
		}
	}

	@Override
	public void write(int b) {
		ensureCapacity(count + 1);
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}
		ensureCapacity(count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * 返回已写入内容的副本
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(buf, count);
	}

	/**
	 * 不复制，直接包装已写入的内容
	 */
	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(buf, 0, count);
	}
}
