/*
 * Finds the address and host name this process should use, lists local IPs and picks free ports.
 * getLocalAddress resolves once and caches the result. It tries the configured service.host, then
 * the address the host name resolves to, then the first valid IPv4 address on an up, non-loopback
 * interface, and finally 127.0.0.1. getHostName and getLocalAddresses build on that result. Lookup
 * failures are logged and fall through to the next step instead of being thrown.
 */
package com.caldanor.hsf.service.common.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 网络工具：本机地址、主机名、空闲端口
 */
public class NetUtils {

	private static final Log logger = LogFactory.getLog(NetUtils.class);

	private static final String LOCALHOST = "127.0.0.1";

	private static volatile InetAddress LOCAL_ADDRESS = null;

	private static volatile String HOST_NAME = null;

	private NetUtils() {
	}

	/**
	 * 本机IP（文本），优先配置的service.host，其次非回环的IPv4地址，没有时为127.0.0.1
	 */
	public static String getLocalHost() {
		return getLocalAddress().getHostAddress();
	}

	/**
	 * 本机地址，优先配置的service.host，其次非回环的IPv4地址，没有时为127.0.0.1
	 */
	public static InetAddress getLocalAddress() {
		// Computed on first call and reused afterwards; concurrent first calls may each compute
		// it, and the volatile field makes the stored result visible to all threads.
		if (LOCAL_ADDRESS == null) {
			LOCAL_ADDRESS = findLocalAddress();
		}
		return LOCAL_ADDRESS;
	}

	// 非回环、非 0.0.0.0、非链路本地的 IPv4 地址
	private static boolean isValidAddress(InetAddress address) {
		return address instanceof Inet4Address && !address.isLoopbackAddress()
				&& !address.isAnyLocalAddress() && !address.isLinkLocalAddress();
	}

	private static InetAddress findLocalAddress() {
		// 0. 配置的服务地址service.host
		String host = ServiceConfigUtils.getString(ServiceConfigUtils.SERVICE_HOST);
		// A value of localhost is skipped, while any other name or IP is resolved and returned
		// without the isValidAddress test used in later steps.
		if (host != null && host.trim().length() > 0 && !"localhost".equals(host.trim())) {
			try {
				return InetAddress.getByName(host.trim());
			} catch (Throwable e) {
				logger.warn("service.host不是有效的地址:" + host);
			}
		}
		// 1. 主机名解析出的地址
		try {
			InetAddress local = InetAddress.getLocalHost();
			if (isValidAddress(local)) {
				return local;
			}
		} catch (Throwable e) {
			logger.warn("获取本机地址出错:" + e.getMessage());
		}
		// 2. 遍历网卡
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				try {
					// An interface whose state cannot be read is skipped instead of ending the
					// scan.
					if (!ni.isUp() || ni.isLoopback()) {
						continue;
					}
				} catch (Throwable e) {
					continue;
				}
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (isValidAddress(address)) {
						return address;
					}
				}
			}
		} catch (Throwable e) {
			logger.warn("遍历网卡获取本机地址出错:" + e.getMessage());
		}
		// 3. 回环地址
		try {
			// A literal 4-byte address needs no lookup, so the catch exists only because
			// getByAddress declares UnknownHostException.
			return InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 });
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 本机主机名，取不到时为本机IP
	 */
	public static String getHostName() {
		if (HOST_NAME == null) {
			String name = null;
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (Throwable e) {
				logger.warn("获取本机主机名出错:" + e.getMessage());
			}
			// A failed or empty name falls back to the IP text, so the cached value is never null.
			if (name == null || name.length() == 0) {
				name = getLocalHost();
			}
			HOST_NAME = name;
		}
		return HOST_NAME;
	}

	/**
	 * 本机所有网卡上的IP（含回环地址，IPv6 去掉 %scope）
	 */
	public static Set<String> getLocalAddresses() {
		Set<String> result = new HashSet<String>();
		result.add(LOCALHOST);
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					String ip = addresses.nextElement().getHostAddress();
					// The IPv6 scope suffix is cut off, e.g. fe80::1%eth0 becomes fe80::1, so it
					// matches addresses written without a scope.
					int i = ip.indexOf('%');
					result.add(i < 0 ? ip : ip.substring(0, i));
				}
			}
		} catch (Throwable e) {
			logger.warn("获取本机网卡地址出错:" + e.getMessage());
		}
		// Adding the chosen address also covers a configured service.host that no interface
		// reports.
		result.add(getLocalHost());
		return result;
	}

	/**
	 * 由系统分配一个当前空闲的端口
	 */
	public static int getAvailablePort() {
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(0);
			// The port is released when the socket closes in finally, so it is free at return but
			// not reserved for the caller.
			return ss.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException("获取空闲端口出错:" + e.getMessage(), e);
		} finally {
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
					logger.debug(e);
				}
			}
		}
	}

	/**
	 * 地址串 "ip:port"
	 */
	public static String toAddressString(InetSocketAddress address) {
		InetAddress ip = address.getAddress();
		// An unresolved address has no InetAddress, so its host string is used as given.
		String host = ip != null ? ip.getHostAddress() : address.getHostString();
		return host + ":" + address.getPort();
	}
}
