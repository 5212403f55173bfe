/*
 * Adapts a local service object to the Invoker contract by calling the requested method on it
 * through reflection. invoke logs the call, activates any NotificationListenerAgent arguments, and
 * then hands the method name, parameter types and arguments to doInvoke, which resolves a Method
 * and invokes it. An exception thrown by the service method comes back inside an RpcResult. A
 * failure to find or call the method is raised as RpcException. The invoker always reports itself
 * available, and destroy does nothing.
 */
package com.caldanor.hsf.service.rpc.proxy;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.RpcResult;
import com.caldanor.hsf.service.rpc.notify.NotificationListenerAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 实例代理
 */
public class ObjectInvoker implements Invoker {

	protected final Log	logger	= LogFactory.getLog(ObjectInvoker.class);

	// 执行代理
	private final Object	proxy;

	// url
	private final URL		url;

	/**
	 * The proxy is required because doInvoke reflects on its class; the URL is stored as given.
	 */
	public ObjectInvoker(Object proxy,URL url){
		if (proxy == null) {
			throw new IllegalArgumentException("proxy == null");
		}
		this.proxy = proxy;
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	public Object getProxy() {
		return proxy;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void destroy() {

	}

	/**
	 * 调用服务代理
	 * 
	 * @param invocation
	 * @return
	 */
	public Result invoke(Invocation invocation) throws RpcException {
		try {
			// At debug level the arguments are logged too, while info logs only the service and
			// method names, so the argument text is built only when debug is on.
			if (logger.isDebugEnabled()) {
				logger.debug("开始执行服务方法：" + url.getServiceName() + "." + invocation.getMethodName() 
						+ " ，参数： " + Arrays.toString(invocation.getArguments()));
			} else if (logger.isInfoEnabled()) {
				logger.info("开始执行服务方法：" + url.getServiceName() + "." + invocation.getMethodName());
			}
			Object[] args = invocation.getArguments();
			// Listener agents among the arguments are activated before the target method runs.
			for (int i = 0; i < args.length; i++){
				if (args[i] instanceof NotificationListenerAgent)
					((NotificationListenerAgent)args[i]).active();
			} 
			
			Result ret = new RpcResult(doInvoke(proxy, invocation.getMethodName(), invocation.getParameterTypes()
					, invocation.getArguments()));
			if (logger.isDebugEnabled()) {
				logger.debug("执行服务方法调用成功：" + url.getServiceName() + "." + invocation.getMethodName() 
						+ " ，参数：" + Arrays.toString(invocation.getArguments()) + ", 执行结果：" + ret.getResult());
			} else if (logger.isInfoEnabled()) {
				logger.info("执行服务方法调用成功：" + url.getServiceName() + "." + invocation.getMethodName());
			}
			return ret;
		} catch (InvocationTargetException e) {
			if (logger.isInfoEnabled()) {
				logger.info("执行方法调用出错：" + url.getServiceName() + "." + invocation.getMethodName() 
						+ " ，参数：" + Arrays.toString(invocation.getArguments()));
				logger.info("错误信息: ", e);
			}
			return new RpcResult(e.getTargetException());
		} catch (Throwable e) {
			logger.info("执行方法调用出错,错误信息: ", e);
			throw new RpcException("执行方法调用出错：" + url.getServiceName() + "." + invocation.getMethodName() 
						+ " ，参数：" + Arrays.toString(invocation.getArguments()), e);
		}
	}

	/**
	 * 执行反射调用
	 * 
	 * @param proxy
	 * @param methodName
	 * @param parameterTypes
	 * @param arguments
	 * @return
	 * @throws Throwable
	 */
	protected Object doInvoke(Object proxy, String methodName, Class<?>[] parameterTypes, Object[] arguments) throws Throwable {
		Method method = null;
		// Without parameter types the overload is chosen by name and argument count only: for
		// save(a, b), the first public method named save with two parameters in getMethods order
		// wins, even if its parameter types differ.
		if (parameterTypes == null || parameterTypes.length == 0) {
			Method[] methods = proxy.getClass().getMethods();
			for(int i=0; i<methods.length; i++){
				Class[] paramTypes = methods[i].getParameterTypes();
				if (methodName.equals(methods[i].getName()) && arguments.length == paramTypes.length) {
					// 只按方法名和参数个数匹配，不检查参数类型
					method = methods[i];
					break;
				}
			}
		} else {
			// With types given, Class.getMethod needs an exact public match, inherited ones
			// included, and throws NoSuchMethodException otherwise.
			method = proxy.getClass().getMethod(methodName, parameterTypes);
		}
		if (method == null) {
			throw new NoSuchMethodException(methodName);
		} else {
			return method.invoke(proxy, arguments);
		}
	}

	@Override
	public String toString() {
		return getUrl().toString();
	}

}
