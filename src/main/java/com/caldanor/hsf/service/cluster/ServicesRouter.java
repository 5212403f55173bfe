/*
 * Builds an ordered chain of route filters from the route-filter parameters on an invocation's
 * URL, then narrows a list of invokers through that chain. The constructor turns each parameter
 * into one filter, filling placeholders from the thread's RpcContext or from the call arguments.
 * router then passes the list through every filter in turn.
 */
package com.caldanor.hsf.service.cluster;

import com.caldanor.hsf.service.cluster.routefilter.RouteFilter;
import com.caldanor.hsf.service.cluster.routefilter.RouteFilterFactory;
import com.caldanor.hsf.service.cluster.routefilter.RouterConstants;
import com.caldanor.hsf.service.cluster.routefilter.impl.CompareRouteFilter;
import com.caldanor.hsf.service.cluster.routefilter.impl.RegexRouteFilter;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServicesRouter {
	
	private final Log logger = LogFactory.getLog(ServicesRouter.class);
	
	List<RouteFilter> routeFilters = new ArrayList<RouteFilter>();
	
	public ServicesRouter(Invocation invocation){
		createRouteFilters(invocation);
	}

	/**
	 * 服务路由功能
	 * @param invokers	目录
	 * @return		过滤后的invokers
	 */
	public List<Invoker> router(List<Invoker> invokers){
		// Each filter receives the previous filter's output, so later filters see only what
		// earlier ones returned; with no filters the input comes back unchanged.
		for(RouteFilter routeFilter : routeFilters){
			invokers = routeFilter.filter(invokers);
		}
		return invokers;
	}
	
	
	private void createRouteFilters(Invocation invocation){

		URL url = invocation.getUrl();
		if(url == null){
			if(logger.isErrorEnabled())
			{
				logger.error("创建服务路由出错：url为空。");
			}
			throw new RuntimeException("创建服务路由出错：url为空。");
		}
		Map<String,String> routeFilterMap = url.getRouteFilterParams();
		
		if(routeFilterMap == null){
			return;
		}
		
		Iterator<Map.Entry<String, String>> iterator= routeFilterMap.entrySet().iterator();
		
		while(iterator.hasNext()){
			Map.Entry<String,String> entry = iterator.next();
			String key = entry.getKey();
			String value = entry.getValue();
			String[] values = value.split("@");
			// Strips the prefix and one separator character, so a key such as routeFilter.zone
			// becomes zone, the name used both for the filter and for the RpcContext lookup.
			key = key.substring("routeFilter".length() + 1);//获取名称
			String operator = RouterConstants.DEFAULT_ROULE;
			String routeType = Constants.DEFAULT_ROUTEFILTER;//"比较"
			// A value without exactly one @ keeps the default operator, the compare filter and the
			// whole text as its value.
			if(values.length == 2){//获取值，支持操作符(equals, regex)与值分割，支持threadlocal与param作为值占位符
				operator = values[0];
				value = values[1];
				if(RouterConstants.REGEX_OPT.equalsIgnoreCase(operator)){
					routeType = RegexRouteFilter.NAME;//"正则"
				}else{
					routeType = CompareRouteFilter.NAME;//"比较"
				}
				if(RouterConstants.THREADLOCAL_OPT.equalsIgnoreCase(value)){//ThreadLocal占位符
					String contextValue = (String)RpcContext.getContext().getMap().get(key);
					if(contextValue != null){
						value = contextValue;
						// The context entry is consumed, so later calls on this thread don't reuse
						// it; if it is absent, the placeholder text stays as the value.
						RpcContext.getContext().getMap().remove(key);//删除threadcontext中保存的用于路由的key-value对
					}
				}
				else if(value.startsWith(RouterConstants.PARAM_OPT)){//Param占位符
					Object[] arguments = invocation.getArguments();
					int endIndex = value.lastIndexOf(")");
					// The text from one character past the prefix up to the last closing
					// parenthesis is a 1-based argument index, so 2 picks arguments[1].
					String argumentIndex = value.substring(RouterConstants.PARAM_OPT.length() + 1, endIndex);
					value = arguments[Integer.valueOf(argumentIndex) - 1].toString();
				}
			}
			RouteFilter routeFilter = RouteFilterFactory.getRouteFilter(routeType, key, value, operator);
			routeFilters.add(routeFilter);
		}
	}
	
	
}
