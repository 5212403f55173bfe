/*
 * Servlet that, at init, builds an HttpHandler from the class named by the "handler" init
 * parameter, then passes every request of any HTTP method to it after setting UTF-8 on both
 * request and response.
 */
package com.caldanor.hsf.service.transport.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpServiceServlet extends HttpServlet {
    
    private static final long serialVersionUID = -1949633593137500420L;
    
    private Log logger = LogFactory.getLog(HttpServiceServlet.class);
    
    private HttpHandler handler = null;
    
    @Override
    public void init() throws ServletException {
        super.init();
        try {
            String handlerClass = this.getInitParameter("handler");
            // The class needs a public no-argument constructor; a missing parameter, an unknown
            // class or a non-HttpHandler type throws here and fails init.
            handler = (HttpHandler) Class.forName(handlerClass).newInstance();
        } catch (Exception e) {
            logger.debug(e);
            throw new ServletException(e);
        }
    }
    
    @Override
    protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // This must come before any read of parameters or body, and before the response writer is
        // obtained, or the encoding has no effect.
        request.setCharacterEncoding("utf-8");
        response.setCharacterEncoding("utf-8");
        if(handler != null) {
            handler.handle(request, response);
        }
    }

}
