/*
 * Gives static get, set and remove access to one shared spymemcached client, which is created
 * lazily, and logs failures instead of throwing them. Each call first gets the client from
 * getClient. getClient builds the client from the memcache.servers setting under the class lock
 * and waits briefly for a connection. If construction throws, getClient returns null, the caller
 * does nothing, and a later call tries again. get returns null on a miss, a type mismatch or an
 * error. set and remove block for the server's answer, up to the operation timeout.
 */
package com.caldanor.hsf.cache;

import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.FailureMode;
import net.spy.memcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * memcache缓存访问。服务器列表取自配置项memcache.servers（如"10.0.0.1:11211 10.0.0.2:11211"，
 * 默认127.0.0.1:11211），第一次使用时才连接。出错只记日志，不抛出。
 */
public class CacheManager {

	private static Log logger = LogFactory.getLog(CacheManager.class);

	private static final String MEMCACHE_SERVERS = "memcache.servers";

	private static final String DEFAULT_SERVERS = "127.0.0.1:11211";

	// 单次操作的超时（毫秒）
	private static final long OP_TIMEOUT = 3000L;

	/**
	 * Longest time, in milliseconds, that getClient waits after creating the client for at least
	 * one server to become available.
	 */
	private static final long CONNECT_WAIT = 2000L;

	/**
	 * Volatile so that the unlocked read in getClient sees a fully published client; it stays null
	 * until a creation succeeds.
	 */
	private static volatile MemcachedClient client;

	/**
	 * 取缓存值，不存在、类型不符或出错时返回null
	 */
	public static <T> T get(String key, Class<T> type) {
		MemcachedClient c = getClient();
		if (c == null) {
			return null;
		}
		try {
			Object value = c.get(key);
			if (value == null) {
				return null;
			}
			// A value of a different type stored under the same key is treated as a miss instead
			// of causing a ClassCastException.
			if (!type.isInstance(value)) {
				logger.warn("memcache缓存" + key + "的值类型为" + value.getClass().getName() + "，不是" + type.getName());
				return null;
			}
			return type.cast(value);
		} catch (Throwable t) {
			logger.error("读取memcache缓存出错，key：" + key + "，原因：" + t);
			return null;
		}
	}

	/**
	 * 写入缓存（不过期），等待服务器确认
	 */
	public static void set(String key, Object value) {
		MemcachedClient c = getClient();
		if (c == null) {
			return;
		}
		try {
			// An expiry of 0 means the item does not expire.
			Future<Boolean> future = c.set(key, 0, value);
			// Blocks the caller for up to OP_TIMEOUT; a timeout lands in the catch below and is
			// only logged.
			Boolean ok = future.get(OP_TIMEOUT, TimeUnit.MILLISECONDS);
			if (!Boolean.TRUE.equals(ok)) {
				logger.warn("写入memcache缓存失败，key：" + key);
			}
		} catch (Throwable t) {
			logger.error("写入memcache缓存出错，key：" + key + "，原因：" + t);
		}
	}

	public static void remove(String key) {
		MemcachedClient c = getClient();
		if (c == null) {
			return;
		}
		try {
			// The result of the delete is not checked, so deleting a missing key produces no log
			// entry.
			c.delete(key).get(OP_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (Throwable t) {
			logger.error("删除memcache缓存出错，key：" + key + "，原因：" + t);
		}
	}

	/**
	 * 延迟创建客户端；创建失败返回null，下次再试
	 */
	private static MemcachedClient getClient() {
		// Once a client exists it is returned without locking; the locked block checks again
		// because another thread may have created the client in the meantime.
		MemcachedClient c = client;
		if (c != null) {
			return c;
		}
		synchronized (CacheManager.class) {
			if (client == null) {
				String servers = ServiceConfigUtils.getString(MEMCACHE_SERVERS, DEFAULT_SERVERS);
				try {
					List<InetSocketAddress> addresses = AddrUtil.getAddresses(servers);
					// 服务器不可用时操作立即失败，不排队等待
					ConnectionFactoryBuilder builder = new ConnectionFactoryBuilder()
							.setFailureMode(FailureMode.Cancel)
							.setOpTimeout(OP_TIMEOUT)
							.setDaemon(true);
					MemcachedClient created = new MemcachedClient(builder.build(), addresses);
					// Published before the wait loop, so other threads can already use the client
					// through the unlocked read while this thread polls for a connection.
					client = created;
					// 等连接建立（最多CONNECT_WAIT毫秒），否则最初的操作会被取消
					long deadline = System.currentTimeMillis() + CONNECT_WAIT;
					// Checks every 50 ms, so with CONNECT_WAIT at 2000 it makes about 40 checks
					// and then moves on even if no server is up.
					while (created.getAvailableServers().isEmpty() && System.currentTimeMillis() < deadline) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							// Keeps the interrupt flag set and stops waiting early.
							Thread.currentThread().interrupt();
							break;
						}
					}
					if (logger.isInfoEnabled()) {
						logger.info("连接memcache服务器：" + servers);
					}
				} catch (Throwable t) {
					// client stays null only when construction threw before the assignment, so the
					// next call tries again.
					logger.error("连接memcache服务器出错：" + servers, t);
				}
			}
			return client;
		}
	}
}
