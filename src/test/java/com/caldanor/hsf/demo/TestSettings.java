/*
 * Each call writes a new temporary properties file, deleted when the JVM exits, and repoints
 * service.propFile at it. The last call therefore replaces earlier settings for any later reader.
 */
package com.caldanor.hsf.demo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * 测试用的服务配置：把设置文本写进临时文件（退出时删除），并让系统属性 service.propFile 指向它
 */
public class TestSettings {

	public static void use(String properties) {
		try {
			File file = File.createTempFile("service", ".properties");
			file.deleteOnExit();
			Files.write(file.toPath(), properties.getBytes("UTF-8"));
			System.setProperty("service.propFile", file.getAbsolutePath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
