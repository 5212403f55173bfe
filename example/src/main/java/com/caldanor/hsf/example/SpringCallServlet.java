/*
 * Looks up two HelloService beans in the web application's Spring context and calls the
 * synchronous one, then the asynchronous one. It then waits up to five seconds for the callback's
 * result in HelloCallback's queue and writes all three lines as plain text.
 */
package com.caldanor.hsf.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 通过Spring中的SpringConsumerBean调用服务：同步一次，异步一次（结果由HelloCallback收到），如 /spring?name=world
 */
public class SpringCallServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Throws IllegalStateException when no root Spring context was loaded for this web
		// application.
		WebApplicationContext spring = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		String name = req.getParameter("name");
		resp.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("sync: " + spring.getBean("helloSpring", HelloService.class).sayHello(name));
		// Cleared before the asynchronous call so that a reply left over from an earlier request
		// is not printed as this one's.
		HelloCallback.replies.clear();
		out.println("async returned: " + spring.getBean("helloSpringAsync", HelloService.class).sayHello(name));
		try {
			// poll returns null when no reply arrives within five seconds, which prints "callback:
			// null".
			out.println("callback: " + HelloCallback.replies.poll(5, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the callback line is then not written.
			Thread.currentThread().interrupt();
		}
	}
}
