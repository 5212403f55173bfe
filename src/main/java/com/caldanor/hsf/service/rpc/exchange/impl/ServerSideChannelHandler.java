/*
 * Server-side base handler. messageReceived accepts only Messages whose TYPE header is REQUEST,
 * copies each into a Request and calls handleRequest. handleRequest puts the request id and
 * channel into the thread's ExchangeContext, runs the subclass's reply and sends back the
 * resulting Response. If reply throws, the error is logged and caught decides the response; caught
 * also handles transport errors through exceptionCaught. A null Response from either hook means
 * nothing is sent.
 */
package com.caldanor.hsf.service.rpc.exchange.impl;

import com.caldanor.hsf.service.common.utils.StringUtils;
import com.caldanor.hsf.service.rpc.exchange.ExchangeContext;
import com.caldanor.hsf.service.transport.Message;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ServerSideChannelHandler implements PigeonChannelHandler {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public void channelConnected(PigeonChannel channel) throws TransportException {
        if (logger.isInfoEnabled()) {
            logger.info("通道已建立(" + channel + ")");
        }
    }

    @Override
    public void channelDisconnected(PigeonChannel channel) throws TransportException {
        if (logger.isInfoEnabled()) {
            logger.info("通道已断开(" + channel + ")");
        }
    }

    @Override
    public void messageSent(PigeonChannel channel, Object message) throws TransportException {
    }


    void handleRequest(PigeonChannel channel, Request req) throws TransportException {
        Response res = null;
        // the context is only used in the invoking thread, error handling is
        // not considered.
        ExchangeContext.getContext().setRequestId(req.getId());
        ExchangeContext.getContext().setChannel(channel);
        try {
            res = reply(channel, req);
        }
        catch (Throwable t) {
            if (logger.isErrorEnabled()) {
                logger.error("服务端执行服务出错：" + StringUtils.toString(t));
            }
            res = caught(channel, t);
        }
        finally {
            // Removed in finally, whether reply returned or threw, so a reused thread does not
            // carry this request's channel and id into the next request. caught has already run
            // inside the catch, so it can still read them.
            ExchangeContext.removeContext();
        }
        if (res != null) {
            // The send happens after the context is cleared and outside the try, so a failed send
            // is not passed to caught.
            channel.send(res);
        }
    }

    /**
     *
     * 处理异常并返回要发送的响应，返回 null 时不发送响应
     *
     * @param channel
     * @param ex
     * @return
     */
    protected abstract Response caught(PigeonChannel channel, Throwable ex);

    protected abstract Response reply(PigeonChannel channel, Request msg);

    @Override
    public void messageReceived(PigeonChannel channel, Object message) throws TransportException {
        if (message != null) {
            if (message instanceof Message) {
                Message msg = (Message) message;
                // 服务端只接收请求包，并将其具体化
                String type = msg.getHeaders().get(Request.TYPE_KEY);
                if (type.equals(Request.TYPE_REQUEST)) {
                    Request req = new Request(msg);
                    handleRequest(channel, req);
                } else {
                    throw new TransportException(channel, "无法处理的消息类型:" + type);
                }
            } else {
                throw new TransportException(channel, "未知数据格式:" + message.getClass() + "," + message);
            }
        }
    }

    @Override
    public void exceptionCaught(PigeonChannel channel, Throwable ex) throws TransportException {
        Response res = caught(channel, ex);
        if (res != null) {
            channel.send(res);
        }
    }
}
