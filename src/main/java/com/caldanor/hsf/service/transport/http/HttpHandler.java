/*
 * Declares the single callback that a servlet hands each HTTP request and response to.
 */
package com.caldanor.hsf.service.transport.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpHandler {

    void handle(HttpServletRequest request, HttpServletResponse response);

}
