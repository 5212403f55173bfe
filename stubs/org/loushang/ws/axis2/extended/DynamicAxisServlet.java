/*
 * Stand-in: part of the DynamicServiceMgr stand-in (org.loushang.ws.axis2.extended), which cannot be
 * had. Axis2's AxisServlet that, once Axis2 is up, hands its ConfigurationContext (the servlet
 * context attribute CONFIGURATION_CONTEXT) to DynamicServiceMgr. Declare it in web.xml with
 * load-on-startup, mapped to /services/*.
 */
package org.loushang.ws.axis2.extended;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.transport.http.AxisServlet;

/**
 * 启动Axis2，并把其ConfigurationContext交给DynamicServiceMgr
 */
public class DynamicAxisServlet extends AxisServlet {

	private static final long serialVersionUID = 1L;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		DynamicServiceMgr.getInstance().setConfiguration(
				(ConfigurationContext) config.getServletContext().getAttribute(CONFIGURATION_CONTEXT));
	}

	public void destroy() {
		// Axis2停止后不能再发布服务
		DynamicServiceMgr.getInstance().setConfiguration(null);
		super.destroy();
	}
}
