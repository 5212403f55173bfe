/*
 * Immutable service address made of protocol, host, port, path and a sorted parameter map. valueOf
 * parses it from text and toFullString writes it back. Accessors read parameters as text, int,
 * long or timeout, with defaults, method-scoped keys and route prefixes. The set and add methods
 * build new instances over a copied map. equals compares all five parts, while hashCode hashes the
 * full string form.
 */
package com.caldanor.hsf.service.common;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * 服务地址，不可变：protocol://host:port/path?k=v&k=v<br>
 * set/add方法返回新的URL。
 */
public final class URL implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ROUTE_FILTER_PREFIX = "routeFilter.";

	private static final String ROUTE_IDENTITY_PREFIX = "routeIdentity.";

	private final String protocol;

	private final String host;

	private final int port;

	private final String path;

	private final Map<String, String> parameters;

	public URL(String protocol, String host, int port) {
		this(protocol, host, port, null, null);
	}

	public URL(String protocol, String host, int port, String path) {
		this(protocol, host, port, path, null);
	}

	public URL(String protocol, String host, int port, String path, Map<String, String> parameters) {
		this.protocol = protocol;
		this.host = host;
		// Negative ports become 0, which getAddress and toIdentityString treat as no port.
		this.port = port < 0 ? 0 : port;
		// 去掉开头的"/"
		while (path != null && path.startsWith("/")) {
			path = path.substring(1);
		}
		this.path = path;
		// Copied into a TreeMap so keys stay sorted and later changes to the caller's map do not
		// show through.
		Map<String, String> map = new TreeMap<String, String>();
		if (parameters != null) {
			map.putAll(parameters);
		}
		this.parameters = Collections.unmodifiableMap(map);
	}

	/**
	 * 解析"protocol://host:port/path?k=v&k=v"，也接受"/1.2.3.4:5678"这样的地址
	 */
	public static URL valueOf(String url) {
		// The text is trimmed first, so blank text is rejected the same way as null.
		if (url == null || (url = url.trim()).length() == 0) {
			throw new IllegalArgumentException("url == null");
		}
		Map<String, String> parameters = new TreeMap<String, String>();
		int i = url.indexOf('?');
		if (i >= 0) {
			// Empty segments from "&&" or a trailing "&" are skipped; e.g. "a=1&&b" gives a=1 and
			// b=b.
			for (String part : url.substring(i + 1).split("&")) {
				if (part.length() == 0) {
					continue;
				}
				int j = part.indexOf('=');
				if (j >= 0) {
					parameters.put(decode(part.substring(0, j)), decode(part.substring(j + 1)));
				} else {
					// A flag without "=" is stored with itself as the value, and that value is
					// left undecoded.
					parameters.put(decode(part), part);
				}
			}
			url = url.substring(0, i);
		}
		String protocol = null;
		i = url.indexOf("://");
		if (i >= 0) {
			protocol = url.substring(0, i);
			url = url.substring(i + 3);
		} else if (url.startsWith("/")) {
			url = url.substring(1);
		}
		String path = null;
		i = url.indexOf('/');
		if (i >= 0) {
			path = url.substring(i + 1);
			url = url.substring(0, i);
		}
		int port = 0;
		i = url.lastIndexOf(':');
		// A colon followed by "]" is not a port separator, so "[::1]" keeps its colons while
		// "[::1]:80" gives port 80 and host "[::1]".
		if (i >= 0 && url.indexOf(']', i) < 0) {
			String p = url.substring(i + 1);
			if (p.length() > 0) {
				// A non-numeric port throws NumberFormatException to the caller; an empty port, as
				// in "h:", stays 0.
				port = Integer.parseInt(p);
			}
			url = url.substring(0, i);
		}
		String host = url.length() > 0 ? url : null;
		return new URL(protocol, host, port, path, parameters);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			// Text that cannot be decoded, such as a stray "%", is returned as given.
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	/**
	 * 服务名为path的最后一段（http的path中含有context和servlet路径）
	 */
	public String getServiceName() {
		if (path == null) {
			return null;
		}
		String name = path;
		// E.g. the path "ctx/servlet/HelloService/" gives "HelloService"; a path without "/" is
		// returned whole.
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * host对应的IP地址
	 */
	public String getIp() {
		if (host == null || host.length() == 0) {
			return host;
		}
		try {
			// Resolves through DNS when host is a name; if resolution fails, the host text is
			// returned unchanged.
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return host;
		}
	}

	public String getAddress() {
		return port <= 0 ? host : host + ":" + port;
	}

	public String getVirtualHost() {
		return getParameter("virtualHost");
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public String getParameter(String key, String defaultValue) {
		String value = parameters.get(key);
		// An empty value counts as missing.
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	public int getParameter(String key, int defaultValue) {
		String value = parameters.get(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			// A value that cannot be parsed returns the default instead of throwing.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * 依次查找"方法名.key"、"key"，都没有时返回缺省值
	 */
	public long getMethodParameter(String method, String key, long defaultValue) {
		String value = getMethodParameter(method, key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getMethodParameter(String method, String key, int defaultValue) {
		// The cast keeps only the low 32 bits, so a value outside the int range wraps around.
		return (int) getMethodParameter(method, key, (long) defaultValue);
	}

	private String getMethodParameter(String method, String key) {
		// E.g. for method sayHello and key timeout, "sayHello.timeout" wins over "timeout"; an
		// empty method-scoped value falls through to the plain key.
		String value = parameters.get(method + "." + key);
		if (value == null || value.length() == 0) {
			value = parameters.get(key);
		}
		return value == null || value.length() == 0 ? null : value;
	}

	public long getTimeout() {
		String value = parameters.get(Constants.TIMEOUT_KEY);
		try {
			// A missing, empty or non-numeric timeout gives Constants.DEFAULT_TIMEOUT, with
			// Constants resolved in this package because no other Constants is imported.
			return value == null || value.length() == 0 ? Constants.DEFAULT_TIMEOUT : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return Constants.DEFAULT_TIMEOUT;
		}
	}

	public Map<String, String> getRouteFilterParams() {
		return getParamsStartWith(ROUTE_FILTER_PREFIX);
	}

	public Map<String, String> getRouteIdentityParams() {
		return getParamsStartWith(ROUTE_IDENTITY_PREFIX);
	}

	private Map<String, String> getParamsStartWith(String prefix) {
		Map<String, String> map = new TreeMap<String, String>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// Keys keep their prefix in the result; e.g. "routeFilter.zone" stays
			// "routeFilter.zone".
			if (entry.getKey().startsWith(prefix)) {
				map.put(entry.getKey(), entry.getValue());
			}
		}
		return map;
	}

	/**
	 * 服务名 + 版本 + 分组
	 */
	public String getServiceKey() {
		// E.g. group g1, path "a/HelloService" and version 1.0 give "g1/HelloService:1.0"; a
		// missing group or version is left out together with its separator.
		StringBuilder buf = new StringBuilder();
		String group = getParameter(Constants.GROUP_KEY);
		if (group != null && group.length() > 0) {
			buf.append(group).append("/");
		}
		buf.append(getServiceName());
		String version = getParameter(Constants.VERSION_KEY);
		if (version != null && version.length() > 0) {
			buf.append(":").append(version);
		}
		return buf.toString();
	}

	public URL setProtocol(String protocol) {
		return new URL(protocol, host, port, path, parameters);
	}

	public URL setPort(int port) {
		return new URL(protocol, host, port, path, parameters);
	}

	public URL addParameter(String key, String value) {
		// Copying leaves this instance unchanged; a null value is accepted, and toFullString
		// leaves it out.
		Map<String, String> map = new TreeMap<String, String>(parameters);
		map.put(key, value);
		return new URL(protocol, host, port, path, map);
	}

	public URL addParameters(Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			// Returns this same instance when there is nothing to add.
			return this;
		}
		Map<String, String> map = new TreeMap<String, String>(parameters);
		map.putAll(params);
		return new URL(protocol, host, port, path, map);
	}

	public InetSocketAddress toInetSocketAddress() {
		// The InetSocketAddress constructor tries to resolve the host name immediately.
		return new InetSocketAddress(host, port);
	}

	/**
	 * protocol://host:port/path，不含参数
	 */
	public String toIdentityString() {
		StringBuilder buf = new StringBuilder();
		if (protocol != null && protocol.length() > 0) {
			buf.append(protocol).append("://");
		} else {
			// Without a protocol the string starts with "/", the form that valueOf accepts back.
			buf.append("/");
		}
		if (host != null) {
			buf.append(host);
		}
		if (port > 0) {
			buf.append(":").append(port);
		}
		if (path != null && path.length() > 0) {
			buf.append("/").append(path);
		}
		return buf.toString();
	}

	/**
	 * 含参数的完整形式，参数按key排序
	 */
	public String toFullString() {
		StringBuilder buf = new StringBuilder(toIdentityString());
		boolean first = true;
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// Entries whose value is null are left out.
			if (entry.getValue() == null) {
				continue;
			}
			buf.append(first ? "?" : "&");
			// Keys and values are URL-encoded in UTF-8, and valueOf decodes them back.
			buf.append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
			first = false;
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return toFullString();
	}

	@Override
	public int hashCode() {
		// Equal URLs produce the same full string, so their hashes agree; the string is rebuilt on
		// every call.
		return toFullString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof URL)) {
			return false;
		}
		URL other = (URL) obj;
		// Parameter maps compare by content, so the order in which parameters were added does not
		// matter.
		return port == other.port && eq(protocol, other.protocol) && eq(host, other.host)
				&& eq(path, other.path) && parameters.equals(other.parameters);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
