/*
 * Builds a JDK dynamic proxy for one interface and turns each method call on it into an
 * RpcInvocation passed to the given Invoker. The handler sets the call's URL and timeout, overlays
 * per-method settings from the methods map (async, store-failure, callback and timeout), and
 * returns the value produced by recreate on the invoker's result. The proxy is defined in the
 * current thread's context class loader, so the interface must be visible there.
 */
package com.caldanor.hsf.service.rpc.proxy.jdk;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.bootstrap.MethodConfig;
import com.caldanor.hsf.service.rpc.proxy.AbstractProxyFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 采用JDK自带的InvocationHandler作为服务调用代理
 */
public class JdkProxyFactory extends AbstractProxyFactory {

	private Log	logger	= LogFactory.getLog(getClass());

	public Object getProxy(final Invoker invoker, Class<?> interfaceClass, Map<String,MethodConfig> methods) {

		Class<?>[] interfaces = new Class<?>[] {interfaceClass};
		Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), interfaces,
				new InvocationHandler() {
					 // The per-method config is looked up by bare method name, so overloads with
					 // the same name share one entry; a null or empty map means no overrides.
					 private MethodConfig getMethodConfig(String method) {
	                        if(methods == null || methods.isEmpty())
	                            return null;
	                        
	                        return methods.get(getMethodKey(method));
	                    }
					 
	                  private String getMethodKey(String method){
	                        return method;
	                    }
					
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						RpcInvocation invocation = new RpcInvocation(method, args);
						URL url = invoker.getUrl();
						invocation.setUrl(url);
						long timeout = Constants.DEFAULT_TIMEOUT;
						if (url != null) {
							// The timeout starts at the default, is replaced by the URL's
							// per-method timeout parameter when a URL exists, and is replaced
							// again by a non-empty MethodConfig timeout.
							timeout = url.getMethodParameter(method.getName(), Constants.TIMEOUT_KEY, Constants.DEFAULT_TIMEOUT);
						}
						
						//覆盖注册方法的元数据
                        MethodConfig mc = getMethodConfig(method.getName());
                        if(mc != null){
                            invocation.setAsync(mc.isAsync());
                            invocation.setStoreFailure(mc.isStoreFailure());
                            if(mc.getCallback() != null){
                                invocation.setCallback(mc.getCallback());
                            }
                            String methodTimeout = mc.getTimeout();
                            if (methodTimeout != null && !"".equals(methodTimeout)) {
                                // Example: a URL timeout of 3000 with a MethodConfig timeout of
                                // "5000" gives 5000; a non-numeric string makes Integer.valueOf
                                // throw NumberFormatException out of the proxy call.
                                timeout = Integer.valueOf(methodTimeout);
                            }
                        }
                        invocation.setTimeout(timeout);	//客户端配置优先
                        long start = System.currentTimeMillis();
						// The value from recreate is what the interface method returns to its
						// caller.
						Object ret = invoker.invoke(invocation).recreate();
                        String throwExceptionInAsync = ServiceConfigUtils.getString(ServiceConfigUtils.THROW_EXCE_IN_ASYNC, "false");
                        long end = System.currentTimeMillis();
                        // This returns at once, without logging, when the call is async and the
                        // throw-exception-in-async setting is not "true". Synchronous calls, and
                        // async calls with the setting "true", go on to the timing log.
                        if(!(!invocation.isAsync() || "true".equals(throwExceptionInAsync))){
                            return ret;
                        }

                        if(logger.isInfoEnabled()){
                            logger.info("成功调用服务:" + invocation + "。开始时间:"
                                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(start))
                                + "，结束时间："
                                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                                + "，耗时："
                                + (end  - start) + " ms。");
                        }

						return ret;
					}
				});

		// cast only checks the proxy against interfaceClass, which the proxy implements by
		// construction.
		return interfaceClass.cast(proxy);
	}
}
