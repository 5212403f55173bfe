package com.caldanor.hsf.service.rpc.filter;

import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * Filter.
 */
public interface Filter {

	/**
	 * do invoke filter.
	 * 
	 * <pre>
	 *  // before filter
	 *  Result result = invoker.invoke(invocation);
	 *  // after filter
	 *  return result;
	 * </pre>
	 * 
	 * @param invoker
	 *            service
	 * @param invocation
	 *            invocation.
	 * @return invoke result.
	 * @throws RpcException
	 */
	Result invoke(Invoker invoker, Invocation invocation) throws RpcException;

}
