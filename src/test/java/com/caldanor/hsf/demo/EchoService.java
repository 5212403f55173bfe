/*
 * Minimal test contract: echo a text, report a name, or throw.
 */
package com.caldanor.hsf.demo;

/**
 * 测试用的服务接口
 */
public interface EchoService {

	String echo(String text);

	String name();

	String fail(String message);
}
