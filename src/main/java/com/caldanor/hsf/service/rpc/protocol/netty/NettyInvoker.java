/*
 * Client-side invoker that sends each call as a Request over one of its exchange clients, chosen
 * round robin, and turns the reply map into a Result or an RpcException. Permission entries in the
 * RpcContext become request headers. A transaction id is passed on for synchronous calls only. A
 * NotificationListener argument is replaced by an agent and receives the responses through a
 * future callback. In short-connection mode, running calls are counted under the clients lock and
 * the last one to finish closes every client. destroy closes the clients once, under destroyLock.
 */
package com.caldanor.hsf.service.rpc.protocol.netty;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.io.UnsafeByteArrayOutputStream;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.Serialization;
import com.caldanor.hsf.service.common.serialize.SerializerFactory;
import com.caldanor.hsf.service.common.utils.AtomicPositiveInteger;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcContext;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.RpcResult;
import com.caldanor.hsf.service.rpc.exchange.ExchangeClient;
import com.caldanor.hsf.service.rpc.exchange.ResponseCallback;
import com.caldanor.hsf.service.rpc.exchange.ResponseFuture;
import com.caldanor.hsf.service.rpc.exchange.impl.Request;
import com.caldanor.hsf.service.rpc.exchange.impl.Response;
import com.caldanor.hsf.service.rpc.notify.Notification;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;
import com.caldanor.hsf.service.rpc.notify.NotificationListenerAgent;
import com.caldanor.hsf.service.rpc.protocol.AbstractInvoker;
import com.caldanor.hsf.service.transport.TimeoutException;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.transaction.distributed.DistributedTransactionManagerUtil;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class NettyInvoker extends AbstractInvoker {

    /**
     * The array object is also the monitor for shortCalls and for the reconnect and close steps in
     * short-connection mode.
     */
    private final ExchangeClient[] clients;

    /**
     * Round-robin cursor. With 3 clients, successive calls use clients 0, 1, 2, 0.
     */
    private final AtomicPositiveInteger index = new AtomicPositiveInteger();

    /**
     * Sent in the body as given; it is "0.0.0" when the URL has no version.
     */
    private final String version;

    private final ReentrantLock destroyLock = new ReentrantLock();

    // 短连接上进行中的调用数（锁clients），最后结束的调用才关闭连接
    private int shortCalls = 0;

    public NettyInvoker(URL url, ExchangeClient[] clients) {
        super(url);
        this.clients = clients;
        // get version.
        this.version = url.getParameter(Constants.VERSION_KEY, "0.0.0");
    }

	/**
	 * Replaces only the first NotificationListener in the given array, in place, with a new agent.
	 * Returns the original listener, or null if there is none.
	 */
	private NotificationListener replaceListener(Object[] args) {
		NotificationListener listener=null;
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof NotificationListener) {
				listener=(NotificationListener)args[i];
				args[i] = new NotificationListenerAgent();
				break;
			}
		}
		return listener;
	}
	
    @Override
    protected Result doInvoke(final Invocation invocation) throws Throwable {
		// 获取当前需要请求的客户端。
    	ExchangeClient currentClient;
    	// With a single client the cursor is not advanced.
    	if (clients.length == 1) {
    		currentClient = clients[0];
    	} else {
    		// With 4 clients, a counter value of 6 picks client 2.
    		currentClient = clients[index.getAndIncrement() % clients.length];
    	}
        // Built once per call and used only in error messages.
        String url=getServiceUrl();
        // 本调用是否已计入shortCalls
        boolean counted = false;
		try {
			Object[] arguments = invocation.getArguments();
			NotificationListener listener=replaceListener(arguments);
			// 构造请求
			Request request = new Request();
			//获取调用中的上下文信息
			Map contextMap = RpcContext.getContext().getMap();
			Map<String, Object> permObjMap = (Map<String, Object>) contextMap.get(Constants.PERMISSION_KEY);
			if (permObjMap != null) {
				Iterator<Map.Entry<String, Object>> iterator = permObjMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Object> entry = iterator.next();
					Object value = entry.getValue();
					// String类型直接设置
					// 非String类型，先序列化，再生成字符串
					if (value instanceof String) {
						request.getHeaders().put(Constants.HEADER_PERMISSION_PREFIX + entry.getKey(), value.toString());
					} else {
						String serializer = request.getSerializer();
						Serialization serialization = SerializerFactory.getSerialization(serializer);
						UnsafeByteArrayOutputStream bos = new UnsafeByteArrayOutputStream(1024);
						ObjectOutput out = serialization.serialize(bos);
						out.writeObject(value);
						// Flushed before toByteArray so no serialized output is left in the
						// serializer's buffer.
						out.flushBuffer();
						bos.flush();
						bos.close();
						byte[] data = bos.toByteArray();
						// A separate prefix from plain string headers marks the value as Base64 of
						// serialized bytes.
						String key = Constants.HEADER_PERMISSION_PREFIX_OBJ + entry.getKey();
						// 字节用Base64转成文本，才能经过消息头的k=v&k=v编码
						request.getHeaders().put(key, Base64.getEncoder().encodeToString(data));
					}
				}
				// The permission entries are removed from the context after being copied, so they
				// go with this one request only.
				contextMap.remove(Constants.PERMISSION_KEY);
			}
			String transId = (String)contextMap.get(Constants.TRANSACTION_KEY);
			// Only a non-blank id on a synchronous call is passed on, and this invoker's URL is
			// recorded for that transaction.
			if (transId!= null && !"".equals(transId.trim()) && !invocation.isAsync()) {
				request.getHeaders().put(Constants.TRANSACTION_KEY, transId);
				DistributedTransactionManagerUtil.addUrl(transId, this.getUrl());
			}
			Map<String, Object> body = new HashMap<String, Object>();
			body.put(NettyProtocol.SERVICE_NAME_KEY, this.getUrl().getServiceName());
			body.put("version", this.version);
			body.put("group", this.getUrl().getParameter(Constants.GROUP_KEY));
			body.put(NettyProtocol.METHOD_NAME_KEY, invocation.getMethodName());
			// This is the argument array after any listener was replaced, so the agent is sent in
			// its place.
			body.put(NettyProtocol.ARGUMENTS_KEY, arguments);
			body.put(NettyProtocol.ARGTYPES_KEY, invocation.getParameterTypes());
			body.put(NettyProtocol.ATTACHMENTS_KEY, invocation.getAttachments());
			body.put("protocol", NettyProtocol.NAME);
			body.put("port", String.valueOf(this.getUrl().getPort()));
			request.setBody(body);

			// A timeout of 0 falls back to Constants.DEFAULT_TIMEOUT.
			long timeout = ((RpcInvocation) invocation).getTimeout();
			if (timeout == 0) {
				timeout = Constants.DEFAULT_TIMEOUT;
			}
			String useShortConn = getShortConnectionParam();
			// In short-connection mode a closed client is reopened before each request. The call is
			// counted first, so that no other call closes the connections while it runs.
			if(useShortConn!=null && "true".equalsIgnoreCase(useShortConn)) {
				synchronized (clients) {
					shortCalls++;
					counted = true;
					if (!currentClient.isConnected()) {
						currentClient.reConnection();
					}
				}
			}
			// 有监听器时在发送前标记为长请求，回复来得快时future也不会被注销
			request.setLongRequest(listener != null);
			// The timeout is passed along with the request to the client.
			ResponseFuture future = currentClient.request(request, timeout);
			if (listener != null) {
				// The listener receives the responses through this callback on the returned
				// future.
				future.addCallback(new ResponseCallbackForListener(listener));
			}
			// 异步发起请求。
			if (invocation.isAsync()) {
				Callback callback = invocation.getCallback();
				if(callback!=null) {
					future.addCallback(new ResponseCallbackAdapter(callback));
				}
				final RpcResult result = new RpcResult();
				// An async call without a callback closes short connections right away. With a
				// callback they stay open; the call counts as running until its response or timeout.
				if(callback==null) {
					// When counted is false (short connections are off), this does nothing.
					closeIfShortConnection(counted);
				} else if (counted) {
					// This callback only decrements the count and does not close anything. The
					// clients stay open until some closeIfShortConnection call brings the count to
					// zero.
					future.addCallback(new ResponseCallback() {
						public void done(Response response) {
							synchronized (clients) {
								shortCalls--;
							}
						}
					});
				}
				// 异步方法invoke会直接返回。
				return result;
			}
			// 同步等待请求响应
			Response res = future.get();
			// A counted call is released as soon as the reply arrives, before the body is read.
			closeIfShortConnection(counted);
			Map resbody = (Map)res.getBody();
			String status = (String)resbody.get(Constants.STATUS_KEY);
			Object result = resbody.get(Constants.RESULT_KEY);
			// Any status other than OK raises an RpcException. Only for a service execution error
			// is the server's exception, taken from the Result, attached as the cause.
			if (!Constants.STATUS_OK.equals(status)) {
				String msg = (String)resbody.get(Constants.ERROR_MSG);
				if (Constants.STATUS_SERVICE_EXEC_ERROR.equals(status)) {
					throw new RpcException("调用服务（" + url + "）出错，服务端返回错误信息：" + msg, ((Result)result).getException());
				} else {
					throw new RpcException("调用服务（" + url + "）出错，错误信息：" + msg);
				}
			}
			// A Notification result is not passed back; the caller gets an empty RpcResult.
			if (result instanceof Notification) {
				return new RpcResult();
			} else {
				return (Result)result;
			}
		} catch (TimeoutException e) {
			// Releases this call's count, then wraps the failure as a TIMEOUT_EXCEPTION
			// RpcException.
			closeIfShortConnection(counted);
			throw new RpcException(RpcException.TIMEOUT_EXCEPTION, "调用服务（" + url + "）超时，调用信息:" + invocation, e);
		} catch (TransportException e) {
			// Releases this call's count, then wraps the failure as a NETWORK_EXCEPTION
			// RpcException.
			closeIfShortConnection(counted);
			throw new RpcException(RpcException.NETWORK_EXCEPTION, "调用服务（" + url + "）出错，调用信息:" + invocation, e);
		}
	}
    
    // 构造调用服务时的URL信息。
	private String getServiceUrl() {
		URL url = getUrl();
		StringBuffer buf = new StringBuffer("");
		if (url != null) {
		 	String protocol = url.getProtocol();
		 	if (protocol != null && protocol.length() > 0) {
		 		buf.append(protocol);
		 		buf.append("://");
		 	}
		 	String host = url.getHost();
		 	int port = url.getPort();
		 	if (host != null && host.length() > 0) {
		 		buf.append(host);
		 		if (port > 0) {
		 			buf.append(":");
		 			buf.append(port);
		 		}
		 	}
		 	String virtualHost = url.getVirtualHost();
		 	if (virtualHost != null && virtualHost.length() > 0) {
		 		buf.append("#");
		 		buf.append(virtualHost);
		 		buf.append("#");
		 	}
		 	String path = url.getPath();
		 	if (path != null && path.length() > 0) {
		 		buf.append("/");
		 		buf.append(path);
		 	}
		}
		return buf.toString();
	}

    @Override
    public boolean isAvailable() {
    	// check availability for server side.
        if (!super.isAvailable()){
        	return false;
        }
        // check available for client side.
        String useShortConn = getShortConnectionParam();
        // In short-connection mode, clients can be closed between calls and are reopened on
        // demand, so no connection check is made.
        if(useShortConn!=null && "true".equalsIgnoreCase(useShortConn)) {
        	return true;
        }
        // Otherwise a single connected client is enough.
        for (ExchangeClient client : clients){
            if (client.isConnected()){
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        // The check is done without the lock, then repeated under it, so concurrent destroy calls
        // close the clients only once.
        if (super.isDestroyed()) {
            return;
        } else {
            //预防多次销毁
            destroyLock.lock();
            try {
                if (super.isDestroyed()) {
                    return;
                }
                super.destroy();
                URL url = getUrl();
                int connections = url.getParameter(Constants.CONNECTIONS_KEY, 0);

                for (ExchangeClient client : clients){
                    try {
                        client.close();
                        // When the URL's connections parameter is positive, each client is also
                        // removed through NettyProtocol.removePrivateClient.
                        if(connections > 0){
                            NettyProtocol.removePrivateClient(client);
                        }
                    } catch (Throwable t) {
                        // A failed close is logged and the loop goes on with the remaining
                        // clients.
                        logger.warn(t.getMessage(), t);
                    }
                }
            } finally {
                destroyLock.unlock();
            }
        }

    }

    public ExchangeClient[] getClients() {
        return clients;
    }

    private String getShortConnectionParam() {
    	// A useShortConnection URL parameter overrides the global setting, whose default is
    	// "false". Callers compare the value to "true" ignoring case.
    	String useShortConn = ServiceConfigUtils.getString(ServiceConfigUtils.USE_SHORT_CONNECTION, "false");
    	String param = getUrl().getParameter("useShortConnection");
    	if(param!=null) {
    		useShortConn = param;
    	}
    	return useShortConn;
    }
    
    private void closeIfShortConnection(boolean counted) {
        if(counted) {
        	synchronized (clients) {
        		// 还有别的调用在用连接时不关，由最后结束的调用关闭
        		if (--shortCalls > 0) {
        			return;
        		}
        		for (ExchangeClient client : clients){
        			try {
        				client.close();
        			} catch (Throwable t) {
        				logger.warn(t.getMessage(), t);
        			}
        		}
        	}
        }
    }
}
