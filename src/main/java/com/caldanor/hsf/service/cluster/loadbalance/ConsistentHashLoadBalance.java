/*
 * Consistent-hash load balancer. For each service-and-method key it builds a ring with REPLICAS
 * MD5-derived points per invoker address and caches the ring. The ring is rebuilt whenever the
 * invoker list's hashCode differs from the cached one. A call hashes its method name plus the
 * string forms of its arguments to a point and takes the first invoker at or after that point,
 * wrapping around to the start.
 */
package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 一致性哈希：服务地址放到哈希环上，按调用参数的哈希值选取，参数相同的调用落到同一服务上
 *
 */
public class ConsistentHashLoadBalance extends AbstractLoadBalance {

	public static final String NAME = "consistenthash";

	// 每个服务在环上的虚拟节点数
	private static final int REPLICAS = 160;

	// 服务名.方法名 -> 哈希环
	private final ConcurrentMap<String, Ring> rings = new ConcurrentHashMap<String, Ring>();

	@Override
	protected Invoker doSelect(List<Invoker> invokers, Invocation invocation) {
		String key = invokers.get(0).getUrl().getServiceName() + "." + invocation.getMethodName();
		// The list's hashCode serves as the ring version, so adding, removing or reordering
		// invokers normally changes it and triggers a rebuild.
		int version = invokers.hashCode();
		Ring ring = rings.get(key);
		// 服务列表变化时重建哈希环
		if (ring == null || ring.version != version) {
			ring = new Ring(invokers, version);
			// Concurrent callers may each build and put a ring; the last put stays in the map.
			rings.put(key, ring);
		}
		return ring.select(argumentKey(invocation));
	}

	private static String argumentKey(Invocation invocation) {
		StringBuilder buf = new StringBuilder(invocation.getMethodName());
		Object[] args = invocation.getArguments();
		if (args != null) {
			for (Object arg : args) {
				// Arguments are appended through their string form, so arguments with equal
				// strings go to the same invoker.
				buf.append(',').append(arg);
			}
		}
		return buf.toString();
	}

	private static long hash(String key, int index) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest((key + "#" + index).getBytes("UTF-8"));
			// Packs the first four digest bytes, little-endian, into an unsigned 32-bit value held
			// in a long, ranging from 0 to 2^32-1.
			return ((long) (digest[3] & 0xFF) << 24) | ((long) (digest[2] & 0xFF) << 16) | ((long) (digest[1] & 0xFF) << 8)
					| (digest[0] & 0xFF);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static class Ring {

		final int version;

		final TreeMap<Long, Invoker> nodes = new TreeMap<Long, Invoker>();

		Ring(List<Invoker> invokers, int version) {
			this.version = version;
			for (Invoker invoker : invokers) {
				String address = invoker.getUrl().getAddress();
				for (int i = 0; i < REPLICAS; i++) {
					// When two points collide, the invoker put later replaces the earlier one at
					// that point.
					nodes.put(hash(address, i), invoker);
				}
			}
		}

		/**
		 * 从参数哈希值处顺时针找第一个服务（可用性由集群调用器检查）
		 */
		Invoker select(String argumentKey) {
			Map.Entry<Long, Invoker> entry = nodes.ceilingEntry(hash(argumentKey, 0));
			// Past the highest point the search wraps to the lowest entry.
			return (entry == null ? nodes.firstEntry() : entry).getValue();
		}
	}

	public String getName() {
		return NAME;
	}

}
