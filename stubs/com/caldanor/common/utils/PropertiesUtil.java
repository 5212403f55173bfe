/*
 * Stand-in: a small replacement for PropertiesUtil of the maker's common library
 * (com.caldanor.common), which cannot be had. It holds what ServiceConfigUtils needs:
 * load, get and set properties, list the keys, and the "HSF-COMM" shorthand set up by setComm.
 */
package com.caldanor.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 属性集合。setComm(keys)声明一组常用的key（逗号分隔），之后加载的文件可以用一行
 * HSF-COMM=v1,v2,... 按顺序一次给出这些key的值；文件中单独写出的key优先。
 */
public class PropertiesUtil {

	/**
	 * 合写常用配置的属性名
	 */
	private static final String COMM_KEY = "HSF-COMM";

	private final Properties properties = new Properties();

	private String[] commKeys = new String[0];

	/**
	 * 值去掉首尾空白；不存在时返回null
	 */
	public String getProperty(String key) {
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	public void setProperty(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	/**
	 * 以UTF-8读入属性（也接受\\uXXXX转义），读完关闭流；再把HSF-COMM的值分给setComm声明的key
	 */
	public void load(InputStream in) throws IOException {
		Properties loaded = new Properties();
		try {
			loaded.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		properties.putAll(loaded);
		String comm = loaded.getProperty(COMM_KEY);
		if (comm == null) {
			return;
		}
		String[] values = comm.split(",", -1);
		for (int i = 0; i < commKeys.length && i < values.length; i++) {
			String value = values[i].trim();
			if (commKeys[i].length() > 0 && value.length() > 0 && !loaded.containsKey(commKeys[i])) {
				properties.setProperty(commKeys[i], value);
			}
		}
	}

	/**
	 * 所有key的副本
	 */
	public Set<Object> getKeys() {
		return new HashSet<Object>(properties.keySet());
	}

	/**
	 * 声明HSF-COMM依次对应的key，如 "registry.protocol,registry.host,registry.port,registry.serviceName"
	 */
	public void setComm(String keys) {
		if (keys == null || keys.trim().length() == 0) {
			commKeys = new String[0];
			return;
		}
		String[] parts = keys.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		commKeys = parts;
	}
}
