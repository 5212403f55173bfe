/*
 * Implements the greeting by returning "hello, " followed by the name, so a null name gives
 * "hello, null".
 */
package com.caldanor.hsf.example;

/**
 * 示例服务实现，由WEB-INF/serviceconf/hello-service.xml发布
 */
public class HelloServiceImpl implements HelloService {

	public String sayHello(String name) {
		return "hello, " + name;
	}
}
