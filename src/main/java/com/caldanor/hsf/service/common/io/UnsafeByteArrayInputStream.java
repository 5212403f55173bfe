/*
 * Reads bytes from a caller-supplied array without locking. A read position moves toward a fixed
 * limit, which is the array length at construction. read, skip and available all work from limit
 * minus position, so nothing is copied up front and the data never grows.
 */
package com.caldanor.hsf.service.common.io;

import java.io.InputStream;

/**
 * 非线程安全的字节数组输入流（不加锁，供单线程编解码使用）
 */
public class UnsafeByteArrayInputStream extends InputStream {

	protected byte[] data;

	protected int position;

	protected int limit;

	public UnsafeByteArrayInputStream(byte[] buf) {
		this.data = buf;
		this.position = 0;
		this.limit = buf.length;
	}

	@Override
	public int read() {
		// Masking with 0xff turns a stored byte of -1 into 255, so a data byte is never mistaken
		// for the -1 end marker.
		return (position < limit) ? (data[position++] & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		if (position >= limit) {
			return -1;
		}
		// The count is capped at what is left; e.g. limit 10, position 7 and len 5 copies 3 bytes
		// and returns 3.
		int n = Math.min(len, limit - position);
		System.arraycopy(data, position, b, off, n);
		position += n;
		return n;
	}

	@Override
	public long skip(long len) {
		if (len <= 0) {
			return 0;
		}
		int n = (int) Math.min(len, limit - position);
		position += n;
		return n;
	}

	@Override
	public int available() {
		return limit - position;
	}
}
