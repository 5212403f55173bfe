/*
 * Client side of the exchange, with automatic reconnection. The constructor opens a transport
 * Client through Pigeons.connect, wrapping the handler in a ChannelListener that forwards every
 * event to it. request creates a DefaultFuture for the request on the current channel, sends the
 * request and returns that future. When the channel disconnects and short connections are not
 * configured, the listener schedules recoverTask to retry every 30 s until a connect succeeds or
 * the client is closed. client, closed and schedulFuture are volatile because caller threads,
 * transport callbacks and scheduler threads all read and write them.
 */
package com.caldanor.hsf.service.rpc.exchange.impl;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.exchange.ExchangeClient;
import com.caldanor.hsf.service.rpc.exchange.ResponseFuture;
import com.caldanor.hsf.service.transport.Client;
import com.caldanor.hsf.service.transport.Pigeons;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消息交换实现类，实现了重连功能
 *
 *
 */
public class MessageExchangeClient implements ExchangeClient {
    /**
     * Static, so one pool of three threads runs the reconnect tasks of every client in the JVM.
     */
    private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3,
            new NamedThreadFactory("HSF Re-Connect", true));
    private final Log logger = LogFactory.getLog(MessageExchangeClient.class);
    private volatile Client client;
    private volatile boolean closed = false;
    /**
     * Set in the constructor after the first connect; recoverTask and reConnection reuse url and
     * handler to open new clients.
     */
    private URL url = null;
    private ClientSideChannelHandler handler;
    /**
     * 定时重连任务，每30秒执行一次
     */
    private Runnable recoverTask = new Runnable() {
        @Override
        public synchronized void run() {
            // If a client is already connected, for example through reConnection, this run does
            // nothing and leaves the schedule in place.
            if (client != null && client.isConnected()) {
                return;
            }
            if (closed) {
                return;
            }
            try {
                client = Pigeons.connect(url, new ChannelListener(handler));
                // After a successful connect the task cancels its own schedule and clears the
                // reference, so a later disconnect starts a fresh one.
                if (schedulFuture != null) {
                    schedulFuture.cancel(true);
                    schedulFuture = null;
                }
            } catch (Throwable e) {
                // A failed attempt is only logged; the fixed-delay schedule tries again 30000 ms
                // later.
                logger.error("重新建立连接出错,url:" + url, e);
            }
        }
    };
    private volatile ScheduledFuture<?> schedulFuture;

    /**
     * 通道事件监听器
     *
     */
    public class ChannelListener implements PigeonChannelHandler {
        private PigeonChannelHandler delegate;

        public ChannelListener(PigeonChannelHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void channelConnected(PigeonChannel channel) throws TransportException {
            delegate.channelConnected(channel);
        }

        @Override
        public void channelDisconnected(PigeonChannel channel) throws TransportException {
            // 连接断开，30秒后进行重连（短连接不重连）
            String useShortConn = ServiceConfigUtils.getString(ServiceConfigUtils.USE_SHORT_CONNECTION, "false");
            // The URL parameter overrides the global setting: a global "false" with a URL value of
            // "true" means no reconnect.
            String param = MessageExchangeClient.this.getUrl().getParameter("useShortConnection");
            if (param != null) {
                useShortConn = param;
            }
            // Only a value equal to "true", ignoring case, disables reconnection; "yes" or "1"
            // still reconnects.
            if (useShortConn == null || (!"true".equalsIgnoreCase(useShortConn))) {
                try {
                    // Each disconnect cancels the task scheduled before and schedules a new one,
                    // under the task's lock so that a finishing try cannot drop it; first try after
                    // 30000 ms, then 30000 ms after each try ends.
                    synchronized (recoverTask) {
                        if (schedulFuture != null) {
                            schedulFuture.cancel(true);
                        }
                        schedulFuture = scheduler.scheduleWithFixedDelay(recoverTask, 30000L, 30000L, TimeUnit.MILLISECONDS);
                    }
                } catch (Throwable e) {
                    logger.error("启动定时重连任务出错", e);
                }
            }
            delegate.channelDisconnected(channel);
        }

        @Override
        public void messageSent(PigeonChannel channel, Object message) throws TransportException {
            delegate.messageSent(channel, message);
        }

        @Override
        public void messageReceived(PigeonChannel channel, Object message) throws TransportException {
            delegate.messageReceived(channel, message);
        }

        @Override
        public void exceptionCaught(PigeonChannel channel, Throwable throwable) throws TransportException {
            delegate.exceptionCaught(channel, throwable);
        }
    }

    public MessageExchangeClient(URL url, ClientSideChannelHandler handler) throws TransportException {
        client = Pigeons.connect(url, new ChannelListener(handler));
        this.url = url;
        this.handler = handler;
    }

    @Override
    public ResponseFuture request(Request request) throws TransportException {
        // The default timeout comes from the connected client's URL.
        return request(request, getUrl().getTimeout());
    }

    public URL getUrl() {
        return client.getUrl();
    }

    @Override
    public ResponseFuture request(Request request, long timeout) throws TransportException {
        if (!isConnected()) {
            // Checked up front, so no future is created for a request on a dead connection.
            throw new TransportException(null, null, "发送请求失败：连接已关闭!");
        }
        // The future is created before the send and cancelled if the send throws, before the
        // exception reaches the caller.
        DefaultFuture future = new DefaultFuture(url, client.getChannel(), request, timeout);
        try {
            client.send(request, timeout);
        } catch (TransportException e) {
            future.cancel();
            throw e;
        }
        // 标记请求已发送
        DefaultFuture.doSent(request);
        return future;
    }


    @Override
    public boolean isConnected() {
        if (client == null) {
            return false;
        }
        return client.isConnected();
    }


    @Override
    public void close() {
        if (!closed) {
            try {
                // Errors from closing the transport are only logged, so the flag and schedule
                // handling below still run.
                client.close();
            } catch (Throwable t) {
                logger.warn(t.getMessage(), t);
            }
            // 短连接不标记为已关闭
            String useShortConn = ServiceConfigUtils.getString(ServiceConfigUtils.USE_SHORT_CONNECTION, "false");
            String param = getUrl().getParameter("useShortConnection");
            if (param != null) {
                useShortConn = param;
            }
            // With short connections closed stays false, so a later close closes the transport
            // again and close(long) does not return early.
            if (useShortConn == null || (!"true".equalsIgnoreCase(useShortConn))) {
                closed = true;
            }
        }
        // Cancels any pending reconnect; a reconnect that runs after closed is set returns without
        // connecting.
        if (schedulFuture != null) {
            schedulFuture.cancel(true);
        }
    }


    @Override
    public void close(long timeout) {
        if (closed) {
            return;
        }
        // Polls in 10 ms steps while DefaultFuture still has futures for this channel; with
        // timeout 25 it sleeps about three times before closing anyway, and a timeout of 0 or less
        // closes at once.
        if (timeout > 0) {
            long start = System.currentTimeMillis();
            while (DefaultFuture.hasFuture(client.getChannel())
                    && System.currentTimeMillis() - start < timeout) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // 被打断时不再等待，并留下打断标记给调用方
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        close();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        // Reads the current client's channel, so after a reconnect the address is that of the new
        // connection.
        return client.getChannel().getLocalAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return client.getChannel().getRemoteAddress();
    }

    /**
     * 重新连接
     */
    @Override
    public void reConnection() {
        try {
            // Replaces client regardless of the closed flag or current state, closes the replaced
            // one and leaves any reconnect task running; failures are only logged.
            Client old = client;
            client = Pigeons.connect(url, new ChannelListener(handler));
            if (old != null) {
                old.close();
            }
        } catch (Throwable e) {
            logger.error("重新建立连接出错,url:" + url, e);
        }
    }
}
