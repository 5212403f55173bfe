/*
 * Probes a service channel by invoking the heartbeat method through a ServiceReference, and
 * reports the channel only when its availability flips. beatStatusChanged makes one probe and
 * judges the result against the state the caller says the channel is in.
 * retryBeatStatusChangedForOnline gives an available channel a second chance after a one-second
 * pause. The two URL methods wrap these by building a ServiceConfig aimed at the heartbeat service
 * from the URL's protocol, host and port, then rebuilding a URL from the returned config. Each
 * method returns null when the state did not change.
 */
package com.caldanor.hsf.service.heartbeat;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subscribe服务心跳探测
 * 
 */
public class ServiceHeartBeater {
	
	protected final Log logger = LogFactory.getLog(ServiceHeartBeater.class);
		
	/**
	 * 心跳服务探测，服务状态转换方法
	 * <pre>
	 * 服务状态变换条件:
	 * 1、可用服务变为不可用状态：当前可用服务状态，探测异常时返回此服务，表示状态已变更为不可用。
	 * 2、不可用服务变为可用状态:
	 *    2.1  当前不可用服务探测成功时返回此服务，表示状态已变更为可用
	 *    2.2  探测异常的直接跳过，等待后续继续探测
	 * </pre>
	 * @param service
	 * 		服务配置对象
	 * @param isEnable
	 *          是否是探测可用服务                      
	 * @return
	 *      状态发生变化时返回服务配置对象，否则返回null
	 */
 	public ServiceConfig beatStatusChanged(ServiceConfig service,boolean isEnable) {
 		ServiceReference ref = new ServiceReference(service);
 		try {
			// Any Throwable from this call counts as a failed probe. With isEnable true, success
			// falls through to return null because the channel stays available.
			ref.invoke(Constants.HEARTBEAT_METHOD, null);
			if(!isEnable){
				if(logger.isInfoEnabled()){
	 				StringBuffer info = new StringBuffer();
					info.append("\u5fc3\u8df3\u68c0\u6d4b <").append(service.getHost()).append(":").append(service.getPort()).append("> \u7684\u670d\u52a1\u901a\u9053\u5df2\u7ecf\u4e3a\u53ef\u7528\u72b6\u6001!");
					logger.info(info);
				}
				return service;
			}
		} catch (Throwable e) {
			//服务状态发生变化，变为不可用状态
			if(isEnable){
				return service;
			}
		}
 		// Reached when the state is unchanged: an enabled channel answered, or a disabled channel
 		// still fails.
 		return null;
 	}

 	
 	/**
 	 * Subscribe服务心跳探测--可用服务多次重试逻辑
 	 * <pre>
 	 *    当前可用服务状态调用异常时，等待一段时间继续重试，如果重试后还不可用则返回此服务
 	 * </pre>
 	 * @param service
 	 * 			服务配置对象
 	 * @return
 	 */
 	public ServiceConfig retryBeatStatusChangedForOnline(ServiceConfig service){
 		ServiceReference ref = new ServiceReference(service);
 		try {
			//第一次探测
 			ref.invoke(Constants.HEARTBEAT_METHOD, null);
 			return null;
		} catch (Throwable t1) {
			try {
 				// Waits one second before the second probe and reuses the same reference, so the
 				// channel is reported only after two consecutive failures in this method.
 				Thread.sleep(1000L);
				//第二次探测
				ref.invoke(Constants.HEARTBEAT_METHOD, null);
				return null;
			} catch (InterruptedException e) {
				//线程中断异常
				if(logger.isErrorEnabled()){
					logger.error("\u7ebf\u7a0b\u4e2d\u65ad\u5f02\u5e38\uff1a", e);
				}
			} catch (Throwable e) {
				//第二次探测失败
				if(logger.isInfoEnabled()){
	 				StringBuffer info = new StringBuffer();
					info.append("\u5fc3\u8df3\u68c0\u6d4b <").append(service.getHost()).append(":").append(service.getPort()).append("> \u7684\u670d\u52a1\u901a\u90533\u6b21\u5931\u8d25\uff0c\u6b64\u901a\u9053\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528!");
					logger.info(info);
				}
				return service;
			}
 		}
 		// Reached only after an interrupted sleep, so an interrupt during the pause leaves the
 		// channel treated as still available.
 		return null;
 	}
 	
 	
 
 	/**
	 * URL形式心跳服务探测
	 * <pre>
	 * @param url
	 * 		服务URL
	 * @param isEnable
	 *          是否是探测可用服务
	 * @return
	 *     服务URL
	 * @see #beatStatusChanged(ServiceConfig, boolean)
	 */
	public URL beatStatusChangedForURL(URL url,boolean isEnable){
		ServiceConfig config = new ServiceConfig();
		config.setProtocol(url.getProtocol());
		config.setHost(url.getHost());
		config.setPort(url.getPort());
		// The probe targets the heartbeat service name, not the service the URL belongs to. The
		// returned URL takes its path from this config, and this method never sets a path.
		config.setServiceName(Constants.HEARTBEAT_SERVICE);
		config = beatStatusChanged(config,isEnable);
		if(config!=null){
			return new URL(config.getProtocol(),config.getHost(),config.getPort(),config.getPath());
		}
		return null;
	}

	
	
	/**
	 * URL形式可用通道重试服务探测
	 * <pre>
	 * @param url
	 * @return
	 */
	public URL retryBeatStatusChangedForURL(URL url){
		ServiceConfig config = new ServiceConfig();
		config.setProtocol(url.getProtocol());
		config.setHost(url.getHost());
		config.setPort(url.getPort());
		config.setServiceName(Constants.HEARTBEAT_SERVICE);
		config = retryBeatStatusChangedForOnline(config);
		if(config!=null){
			return new URL(config.getProtocol(),config.getHost(),config.getPort(),config.getPath());
		}
		return null;
	}
	
	
}
