/*
 * Receives the outcomes of asynchronous sayHello calls, logs each one and pushes each result or
 * exception into one static queue that SpringCallServlet reads.
 */
package com.caldanor.hsf.example;

import com.caldanor.hsf.service.rpc.Callback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 异步调用sayHello的回调（WEB-INF/spring/hsf-spring.xml中helloSpringAsync的methodConfs），收到的结果交给SpringCallServlet
 */
public class HelloCallback implements Callback {

	private static Log log = LogFactory.getLog(HelloCallback.class);

	/**
	 * The queue is static and unbounded, so every callback instance and every request adds to the
	 * same queue, and an entry does not record which call it came from.
	 */
	static final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();

	public void onMessage(Object response) {
		log.info("异步调用返回：" + response);
		replies.add(response);
	}

	public void onException(Throwable throwable) {
		log.error("异步调用出错", throwable);
		// The throwable itself is queued, so the reader receives a failure as a value.
		replies.add(throwable);
	}
}
