/*
 * Serves GET requests by calling sayHello on the helloSoap service through one WebServiceClient
 * that all requests share, then writing the first returned value as plain text.
 */
package com.caldanor.hsf.example.soap;

import com.caldanor.hsf.ws.axis2.client.WebServiceClient;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 按服务名经注册中心调用SOAP服务helloSoap，如 /soap?name=world
 */
public class SoapCallServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// 一个客户端：调用链在第一次调用时建立，之后的请求复用
	private final transient WebServiceClient client = new WebServiceClient("helloSoap");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		Object[] ret;
		try {
			// The name parameter is passed as it is, so a request without it sends a null
			// argument.
			ret = client.invoke("sayHello", new Object[] { req.getParameter("name") },
					new Class[] { String.class });
		} catch (Throwable t) {
			// Every failure, including an Error, is wrapped so the container reports it and no
			// reply body is written.
			throw new ServletException(t);
		}
		resp.setContentType("text/plain;charset=UTF-8");
		// Only the first element of the returned array is printed.
		resp.getWriter().println(ret[0]);
	}
}
