/*
 * Turns a response body map into a single call on the wrapped Callback. A Throwable result wins
 * over any status, STATUS_OK passes the value unwrapped from an RpcResult to onMessage, and an
 * exec-error status prefers the RpcResult's own exception over a RuntimeException built from the
 * error message. Any other status becomes an RpcException with that message, and an exception
 * thrown by the callback itself is logged rather than passed on.
 */
package com.caldanor.hsf.service.rpc.protocol.netty;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.RpcResult;
import com.caldanor.hsf.service.rpc.exchange.ResponseCallback;
import com.caldanor.hsf.service.rpc.exchange.impl.Response;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 供nioclient使用的回调。
 * 在client请求服务端获得服务执行的结果后，client调用此类的{@link #done(Response)}方法来执行调用方所传递的
 * {@link Callback Callback}的相关方法。
 */
public class ResponseCallbackAdapter implements ResponseCallback {

	private static final long serialVersionUID = 1696602764636786906L;
	
	private Log logger = LogFactory.getLog(getClass());
	
	private Callback callback = null;
	
	/**
	 * 构造方法。
	 * @param callback 要执行的回调。
	 */
	public ResponseCallbackAdapter(Callback callback) {
		// Rejecting null here lets done call the callback without checking.
		if (callback == null)
            throw new IllegalArgumentException("callback==null");
		this.callback = callback;
	}

	/**
	 * 对response执行解析，完成成功/失败的调用。
	 * @param response 服务调用返回的结果。
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void done(Response response) {
		if (response == null)
		{
            throw new IllegalStateException("response对象为空");
		}
		//提取response中的body信息
		Map body = (Map) response.getBody();
		// The status and result are read outside the try, so a body that is not a map with these
		// types throws to the caller instead of being logged.
		String status = (String) body.get(Constants.STATUS_KEY);
		Object result = body.get(Constants.RESULT_KEY);
		try
		{
			//如果服务调用发生异常，则回调onException
			if (result instanceof Throwable)
			{
				callback.onException((Throwable) result);
				return;
			}
			if (Constants.STATUS_OK.equals(status))
			{
				if (result instanceof RpcResult) {
					// Only an RpcResult is unwrapped; any other result object reaches onMessage as
					// is, and null is passed through.
					result = ((RpcResult) result).getResult();
				}
				//提取服务返回数据
				//200服务端成功处理请求
				callback.onMessage(result);
			} else if (Constants.STATUS_SERVICE_EXEC_ERROR.equals(status))
			{
				String msg = (String) body.get(Constants.ERROR_MSG);
				//500表示服务调用出错，但是具体的错误信息还是记录在result对象的exception中
				//如果SERVER端收到了该异常则直接回传，如果是rpc错误则会转换成真正的异常类型进行抛出
				if (result instanceof RpcResult) {
					RpcResult tmpResult = (RpcResult) result;
					if (tmpResult.getException() != null) {
						callback.onException(tmpResult.getException());
						return;
					}
				}
				callback.onException(new RuntimeException(msg));
			} else {
				//其他状态（如404、406）表示请求未被正确处理
				String msg = (String) body.get(Constants.ERROR_MSG);
				callback.onException(new RpcException(msg));
			}
			
		} catch (Exception e)
		{
			logger.error(new StringBuilder("回调调用出错。回调结果: ").append(result).toString(), e);
		}
    }
}
