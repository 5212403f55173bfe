/*
 * Writes one map of mixed value types through each named serialization from SerializerFactory and
 * reads it back. The PHP variant gives strings back as bytes, and malformed PHP input must fail
 * with IOException rather than yield null.
 */
package com.caldanor.hsf.service.common.serialize;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SerializerFactoryTest {

	/**
	 * Serializes into a byte buffer, flushes, then reads the bytes back with a new deserializer.
	 * Without flushBuffer the buffer could still be missing bytes when toByteArray copies it.
	 */
	private static Object roundTrip(String name, Object value) throws Exception {
		Serialization serialization = SerializerFactory.getSerialization(name);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = serialization.serialize(bos);
		out.writeObject(value);
		out.flushBuffer();
		return serialization.deserialize(new ByteArrayInputStream(bos.toByteArray())).readObject();
	}

	@Test
	public void everySerializerGivesTheObjectBack() throws Exception {
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("text", "你好 hsf");
		value.put("count", 42);
		value.put("list", new ArrayList<String>(Arrays.asList("a", "b")));
		value.put("date", new Date(1700000000000L));
		// These three must return a map equal to the original. The name is the assertion message,
		// so a failure shows which one broke.
		for (String name : new String[] {"hessian", "hessian1", "kryo"}) {
			assertEquals(name, value, roundTrip(name, value));
		}
		// PHPSerializer 还原成PHP的类型：字符串为UTF-8字节，数字照旧
		Map<?, ?> php = (Map<?, ?>) roundTrip("phprpc", value);
		// The integer comes back as an Integer equal to 42.
		assertEquals(42, php.get("count"));
		// The string comes back as a byte array holding UTF-8 bytes.
		assertEquals("你好 hsf", new String((byte[]) php.get("text"), "UTF-8"));
	}

	/**
	 * "i:abc;" is an integer entry whose digits are letters.
	 */
	@Test(expected = IOException.class)
	public void brokenPhpRpcBytesFailTheRead() throws Exception {
		// 数字写坏了的phprpc数据：调用方看到失败，而不是拿到null
		SerializerFactory.getSerialization("phprpc").deserialize(new ByteArrayInputStream("i:abc;".getBytes("UTF-8")))
				.readObject();
	}
}
