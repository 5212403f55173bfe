/*
 * Answers echo with its name, a colon and the text, so "echo:hi" by default; fail always throws
 * IllegalStateException with the given message.
 */
package com.caldanor.hsf.demo;

/**
 * 测试用的服务实现，回答中带上自己的名字
 */
public class EchoServiceImpl implements EchoService {

	private final String name;

	public EchoServiceImpl() {
		this("echo");
	}

	public EchoServiceImpl(String name) {
		this.name = name;
	}

	public String echo(String text) {
		return name + ":" + text;
	}

	public String name() {
		return name;
	}

	public String fail(String message) {
		throw new IllegalStateException(message);
	}
}
