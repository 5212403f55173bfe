/*
 * Describes where a service is offered or referenced and turns that into address text. Free-form
 * parameters, including routing keys under fixed prefixes, live in a map that is never null.
 * equals and hashCode cover protocol, host, port, context, path, service name and parameters, but
 * not the method map or the statistics flag. Two configs that differ only in those two count as
 * equal. toURLString builds the address without the parameters.
 */
package com.caldanor.hsf.service.rpc.bootstrap;

import com.caldanor.hsf.service.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务（或引用）的地址配置：协议、主机、端口、路径、服务名及参数。
 * 端口0表示未设置。
 */
public class ServiceConfig {

	/**
	 * Default protocol. toURLString also falls back to it when this field is null or empty.
	 */
	private String protocol = Constants.NETTY;

	private String host;

	private int port = 0;

	/**
	 * Optional leading path piece. It has a setter but no getter, and is read by toURLString,
	 * equals and hashCode.
	 */
	private String context;

	private String path;

	private String serviceName;

	private boolean statistics = true;

	private Map<String, MethodConfig> methods;

	private Map<String, String> param = new HashMap<String, String>();

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public boolean isStatistics() {
		return statistics;
	}

	public void setStatistics(boolean statistics) {
		this.statistics = statistics;
	}

	public Map<String, MethodConfig> getMethods() {
		return methods;
	}

	public void setMethods(Map<String, MethodConfig> methods) {
		this.methods = methods;
	}

	public Map<String, String> getParam() {
		return param;
	}

	/**
	 * 保留传入的map本身（null时换成空map）
	 */
	public void setParam(Map<String, String> param) {
		this.param = param != null ? param : new HashMap<String, String>();
	}

	public String getParam(String key) {
		return param.get(key);
	}

	/**
	 * 值为null时不加入
	 */
	public void addParam(String key, String value) {
		// A null key or value is silently ignored, so passing null never removes a value set
		// earlier.
		if (key != null && value != null) {
			param.put(key, value);
		}
	}

	/**
	 * 服务端路由标识，参数名为 "routeIdentity." + name（name已带前缀时不再添加）
	 */
	public void setRouteIdentity(String name, String value) {
		// A null name gives a null key, which addParam drops, so nothing is stored.
		addParam(prefixed(Constants.ROUTE_IDENTITY_KEY, name), value);
	}

	/**
	 * 客户端路由过滤，参数名为 "routeFilter." + name，值按equals比较
	 */
	public void setRouterFilter(String name, String value) {
		addParam(prefixed(Constants.ROUTE_FILTER_KEY, name), value);
	}

	/**
	 * 客户端路由过滤，值为 rule@value（ServicesRouter按"@"拆分）
	 */
	public void setRouterFilter(String name, String rule, String value) {
		// Checked before joining, because concatenation would otherwise store the text "null"
		// after the at-sign.
		if (value == null) {
			return;
		}
		addParam(prefixed(Constants.ROUTE_FILTER_KEY, name), rule + "@" + value);
	}

	private static String prefixed(String prefix, String name) {
		if (name == null) {
			return null;
		}
		// Stops a name from being prefixed twice. With prefix P, the name "group" becomes
		// "P.group", while "P.group" is kept as given.
		if (name.startsWith(prefix + ".")) {
			return name;
		}
		return prefix + "." + name;
	}

	/**
	 * protocol://host:port/[context/][path/]serviceName，不含参数；host为空时写成空串
	 */
	public String toURLString() {
		StringBuilder buf = new StringBuilder();
		String p = (protocol == null || protocol.length() == 0) ? Constants.NETTY : protocol;
		buf.append(p).append("://");
		if (host != null) {
			buf.append(host);
		}
		// The port is always written, so a config with no host and port 0 gives
		// "<protocol>://:0/".
		buf.append(":").append(port).append("/");
		// Segments are joined with single slashes and empty ones are skipped. For example, context
		// "/app/", path null and service name "demo" give "app/demo" after the host part.
		boolean hasSegment = false;
		String[] segments = new String[] {context, path, serviceName};
		for (String segment : segments) {
			String s = trimSlash(segment);
			// Null, blank or slash-only pieces trim to empty and are skipped, so they add no extra
			// slash.
			if (s.length() == 0) {
				continue;
			}
			if (hasSegment) {
				buf.append("/");
			}
			buf.append(s);
			hasSegment = true;
		}
		return buf.toString();
	}

	/**
	 * Trims whitespace, then strips every leading and trailing slash while keeping inner ones, so
	 * " /a/b/ " becomes "a/b".
	 */
	private static String trimSlash(String s) {
		if (s == null) {
			return "";
		}
		s = s.trim();
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	@Override
	public int hashCode() {
		// Uses the same fields that equals compares, so equal configs get equal hashes. param
		// hashes by its entries.
		int h = port;
		h = 31 * h + hash(protocol);
		h = 31 * h + hash(host);
		h = 31 * h + hash(context);
		h = 31 * h + hash(path);
		h = 31 * h + hash(serviceName);
		h = 31 * h + param.hashCode();
		return h;
	}

	/**
	 * 地址相同（协议、主机、端口、路径、服务名、参数）即相等
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ServiceConfig)) {
			return false;
		}
		ServiceConfig other = (ServiceConfig) obj;
		return port == other.port && eq(protocol, other.protocol) && eq(host, other.host)
				&& eq(context, other.context) && eq(path, other.path)
				&& eq(serviceName, other.serviceName) && param.equals(other.param);
	}

	private static int hash(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	private static boolean eq(Object a, Object b) {
		// Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
		return a == null ? b == null : a.equals(b);
	}
}
