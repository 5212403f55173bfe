/*
 * Ties each outgoing request to its reply through a static map from request id to waiting future.
 * The constructor registers the future, received looks up the id and completes it, and a daemon
 * timer that runs every 50 ms times out overdue entries. A future completes once: the first
 * response, a cancel marker or a synthetic timeout response is kept, and get waits on a lock
 * condition until one arrives. Long requests stay registered after their first response, so later
 * pushes with the same id reach their callbacks. The scanner drops those entries once their
 * channel is no longer connected.
 */
package com.caldanor.hsf.service.rpc.exchange.impl;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.exchange.ResponseCallback;
import com.caldanor.hsf.service.rpc.exchange.ResponseFuture;
import com.caldanor.hsf.service.transport.TimeoutException;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 等待中的请求：按请求ID登记，收到同ID的响应时完成并执行回调。
 * 长请求(如注册中心的通知监听)在首个响应后仍保留登记，之后同ID的推送都交给它的回调；
 * 连接断开后由超时扫描线程清除。
 */
public class DefaultFuture implements ResponseFuture {

	private static final Log logger = LogFactory.getLog(DefaultFuture.class);

	// 请求ID -> 等待中的请求
	private static final Map<Long, DefaultFuture> FUTURES = new ConcurrentHashMap<Long, DefaultFuture>();

	// 超时扫描的间隔(ms)
	private static final long SCAN_INTERVAL = 50L;

	static {
		// A daemon thread, so the scanner never keeps the JVM alive. One timer serves every
		// future.
		Timer timer = new Timer("HSF-ResponseTimeoutScanner", true);
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					scan();
				} catch (Throwable t) {
					// Catching everything keeps the timer alive, because a java.util.Timer thread
					// stops running all of its tasks after any task throws.
					logger.error("扫描超时请求出错", t);
				}
			}
		}, SCAN_INTERVAL, SCAN_INTERVAL);
	}

	private final long id;
	private final URL url;
	private final PigeonChannel channel;
	private final Request request;
	private final long timeout;
	/**
	 * Start of the timeout clock. The scanner measures from here, not from the send time.
	 */
	private final long start = System.currentTimeMillis();
	/**
	 * Stays 0 until doSent runs. getTimeoutMessage uses this to tell a request that never left the
	 * client from one still waiting on the server.
	 */
	private volatile long sent;
	private final Lock lock = new ReentrantLock();
	private final Condition done = lock.newCondition();
	private final List<ResponseCallback> callbacks = new ArrayList<ResponseCallback>();
	// 首个响应(或超时、取消时生成的响应)
	private volatile Response response;
	/**
	 * Set only together with the first response, so a real reply arriving after a timeout does not
	 * clear it.
	 */
	private volatile boolean timedOut;

	/**
	 * A timeout of 0 or less means 60000 ms.
	 */
	public DefaultFuture(URL url, PigeonChannel channel, Request request, long timeout) {
		this.id = request.getId();
		this.url = url;
		this.channel = channel;
		this.request = request;
		// Registering here lets a reply find this future as soon as the request goes out.
		this.timeout = timeout > 0 ? timeout : Constants.DEFAULT_TIMEOUT;
		FUTURES.put(id, this);
	}

	/**
	 * 标记请求已发送
	 */
	public static void doSent(Request request) {
		// An unknown id, for example one already timed out or cancelled, is ignored.
		DefaultFuture future = FUTURES.get(request.getId());
		if (future != null) {
			future.sent = System.currentTimeMillis();
		}
	}

	/**
	 * 通道上是否还有未完成的请求（已收到响应的长请求不算）
	 */
	public static boolean hasFuture(PigeonChannel channel) {
		for (DefaultFuture future : FUTURES.values()) {
			// Walks every pending future, so the cost grows with the number of requests in flight.
			if (!future.isDone() && future.channel != null && future.channel.equals(channel)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 收到响应：完成同ID的请求并执行其回调；非长请求随即注销
	 */
	public static void received(PigeonChannel channel, Response response) {
		long id = response.getId();
		DefaultFuture future = FUTURES.get(id);
		if (future == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("收到的响应没有对应的请求(可能已超时), 通道: " + channel + ", 响应ID: " + id);
			}
			return;
		}
		// Removing before doReceived means a second reply to an ordinary request finds no entry
		// and is only logged.
		if (!future.request.isLongRequest()) {
			FUTURES.remove(id);
		}
		// Passing false keeps timedOut clear. For a long request that was already answered, the
		// response field keeps its first value, but callbacks still receive this new response.
		future.doReceived(response, false);
	}

	/**
	 * 取消请求（如发送失败）：注销并唤醒等待者，读取其响应体时抛出ExchangeException
	 */
	public void cancel() {
		// Removed first, so later replies with this id are dropped as unmatched.
		FUTURES.remove(id);
		lock.lock();
		try {
			// An answer already received is kept, so cancel after completion changes only the
			// registration. Registered callbacks are not run here; only threads waiting in get
			// wake up.
			if (response == null) {
				response = new Response.CancelResponse(id);
			}
			done.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public Response get() throws TransportException {
		return get(timeout);
	}

	/**
	 * Throws TimeoutException when no response comes within timeout ms (0 or less: the request's
	 * timeout), or when the scanner has already timed the request out.
	 */
	public Response get(long timeout) throws TransportException {
		// For example, get(0) on a future built with timeout 3000 waits up to 3000 ms.
		if (timeout <= 0) {
			timeout = this.timeout;
		}
		if (!isDone()) {
			long deadline = System.currentTimeMillis() + timeout;
			lock.lock();
			try {
				long left;
				// Loops because await can return early. The remaining time is recomputed each
				// round against a fixed deadline.
				while (!isDone() && (left = deadline - System.currentTimeMillis()) > 0) {
					done.await(left, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping the exception, so callers higher up
				// can still see the interruption.
				Thread.currentThread().interrupt();
				throw new TransportException(channel, "等待响应时被中断, url: " + url, e);
			} finally {
				lock.unlock();
			}
		}
		// A timeout response from the scanner completes the future, but it is reported here as a
		// timeout rather than returned. A cancel marker is returned as the response.
		if (!isDone() || timedOut) {
			throw new TimeoutException(channel, getTimeoutMessage());
		}
		return response;
	}

	/**
	 * 已完成时立即执行回调；长请求的回调还会收到之后的推送
	 */
	public void addCallback(ResponseCallback callback) {
		Response res;
		lock.lock();
		try {
			res = response;
			// A callback added to an ordinary future that is already done is not stored, only run
			// once below. A long request keeps every callback for later pushes.
			if (res == null || request.isLongRequest()) {
				callbacks.add(callback);
			}
		} finally {
			lock.unlock();
		}
		// The request may have become long after its first response removed it: register it again
		// so that later pushes still find it.
		if (request.isLongRequest() && !timedOut && !(res instanceof Response.CancelResponse)) {
			// Skipped after a timeout or cancel, so a finished request is not registered again.
			FUTURES.put(id, this);
		}
		if (res != null) {
			// Runs outside the lock, so a slow callback does not hold up waiters or other
			// registrations.
			invokeCallback(callback, res);
		}
	}

	public boolean isDone() {
		return response != null;
	}

	private void doReceived(Response res, boolean isTimeout) {
		List<ResponseCallback> cbs;
		lock.lock();
		try {
			if (response == null) {
				response = res;
				timedOut = isTimeout;
			}
			// Copied under the lock and run after unlocking, so callbacks never execute while the
			// lock is held.
			cbs = new ArrayList<ResponseCallback>(callbacks);
			done.signalAll();
		} finally {
			lock.unlock();
		}
		for (ResponseCallback cb : cbs) {
			invokeCallback(cb, res);
		}
	}

	private void invokeCallback(ResponseCallback callback, Response res) {
		try {
			// A failing callback is logged and swallowed, so the remaining callbacks still run.
			callback.done(res);
		} catch (Throwable t) {
			logger.error("执行响应回调出错, url: " + url + ", 回调: " + callback, t);
		}
	}

	private String getTimeoutMessage() {
		long now = System.currentTimeMillis();
		// While sent is still 0, the text blames the client-side send. The elapsed time counts
		// from creation.
		return (sent > 0 ? "等待服务端响应超时" : "客户端发送请求超时") + ", 超时设置: " + timeout + "ms, 已耗时: "
				+ (now - start) + "ms, 请求ID: " + id + ", 通道: " + channel + ", url: " + url;
	}

	/**
	 * Times out pending requests, telling their callbacks with a status 408 response, and drops
	 * answered long requests whose channel is closed.
	 */
	private static void scan() {
		long now = System.currentTimeMillis();
		for (DefaultFuture future : FUTURES.values()) {
			if (future.isDone()) {
				// A completed entry left in the map is kept only while its channel exists and is
				// connected.
				if (future.channel == null || !future.channel.isConnected()) {
					FUTURES.remove(future.id);
				}
			} else if (now - future.start > future.timeout) {
				FUTURES.remove(future.id);
				Response res = new Response(future.id);
				String serializer = future.request.getSerializer();
				if (serializer != null) {
					res.setHeader("SERIALIZER", serializer);
				}
				Map<String, Object> body = new HashMap<String, Object>();
				// Callbacks receive this map body, with a timeout status and the message text, in
				// place of a real answer.
				body.put(Constants.STATUS_KEY, Constants.STATUS_TIMEOUT_ERROR);
				body.put(Constants.ERROR_MSG, future.getTimeoutMessage());
				res.setBody(body);
				// Passing true makes get throw TimeoutException for this future even though it now
				// counts as done.
				future.doReceived(res, true);
			}
		}
	}
}
