/*
 * Declares the one-method greeting contract that the SOAP example publishes and calls.
 */
package com.caldanor.hsf.example.soap;

/**
 * SOAP示例服务接口
 */
public interface HelloSoapService {

	String sayHello(String name);
}
