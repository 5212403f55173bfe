/*
 * Implements the SOAP greeting by returning "hello, " followed by the name, so a null name gives
 * "hello, null".
 */
package com.caldanor.hsf.example.soap;

/**
 * SOAP示例服务实现，由WEB-INF/webservices/hello-soap.xml发布
 */
public class HelloSoapServiceImpl implements HelloSoapService {

	public String sayHello(String name) {
		return "hello, " + name;
	}
}
