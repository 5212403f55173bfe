/*
 * Declares the one-method greeting contract used by the example servlets and by the published
 * service.
 */
package com.caldanor.hsf.example;

/**
 * 示例服务接口
 */
public interface HelloService {

	String sayHello(String name);
}
