package com.caldanor.hsf.service.common.io;

import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * 字节数组工具：压缩、解压、整数转字节
 */
public class Bytes {

	private Bytes() {
	}

	/**
	 * 压缩字节数组（zlib 格式）
	 * @param bytes 原始数据
	 * @return 压缩后的数据
	 * @throws IOException 压缩出错
	 */
	public static byte[] zip(byte[] bytes) throws IOException {
		UnsafeByteArrayOutputStream bos = new UnsafeByteArrayOutputStream(bytes.length / 2 + 64);
		DeflaterOutputStream os = new DeflaterOutputStream(bos);
		try {
			os.write(bytes);
			os.finish();
		} finally {
			os.close();
		}
		return bos.toByteArray();
	}

	/**
	 * 解压 zip() 压缩的字节数组
	 * @param bytes 压缩数据
	 * @return 原始数据
	 * @throws IOException 数据不完整或格式不对
	 */
	public static byte[] unzip(byte[] bytes) throws IOException {
		UnsafeByteArrayOutputStream bos = new UnsafeByteArrayOutputStream(bytes.length * 2 + 64);
		InflaterInputStream is = new InflaterInputStream(new UnsafeByteArrayInputStream(bytes));
		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		return bos.toByteArray();
	}

	/**
	 * int 转 4 字节（大端，与 ChannelBuffer.readInt 对应）
	 * @param v 整数
	 * @return 4 字节数组
	 */
	public static byte[] int2bytes(int v) {
		byte[] b = new byte[4];
		b[0] = (byte) (v >>> 24);
		b[1] = (byte) (v >>> 16);
		b[2] = (byte) (v >>> 8);
		b[3] = (byte) v;
		return b;
	}
}
