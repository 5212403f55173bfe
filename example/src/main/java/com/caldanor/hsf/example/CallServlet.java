/*
 * Looks up a service by the id request parameter through ServiceFactory, casts it to HelloService
 * and writes the greeting for the name parameter as plain text.
 */
package com.caldanor.hsf.example;

import com.caldanor.hsf.config.ServiceFactory;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 按id取服务引用并调用，如 /call?id=hello&name=world
 */
public class CallServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String id = req.getParameter("id");
		// Without an id the "hello" entry is used; if the object under the id is not a
		// HelloService, this cast throws ClassCastException.
		HelloService hello = (HelloService) ServiceFactory.getService(id == null ? "hello" : id);
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().println(hello.sayHello(req.getParameter("name")));
	}
}
