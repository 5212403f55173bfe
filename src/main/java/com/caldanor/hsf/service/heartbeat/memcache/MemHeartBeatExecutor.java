/*
 * Periodically probes the channels listed in the cache and moves them between the available and
 * unavailable lists. The singleton reads its period in minutes from configuration. start schedules
 * two fixed-delay jobs on a two-thread scheduler: one checks available channels through
 * beatServices and one checks unavailable channels through updateUnenableUrl. destroy cancels both
 * jobs. A failing available channel is handed to a background retry, and updateEnableUrl marks it
 * offline only if that retry also fails. The global lists store channels as protocol:host:port
 * strings, while each service's list and its "_unable" companion list store host:port strings.
 */
package com.caldanor.hsf.service.heartbeat.memcache;

import com.caldanor.hsf.cache.CacheManager;
import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.heartbeat.ServiceHeartBeater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 注册服务心跳检测任务类
 * <pre>
 *       每间隔指定时间（心跳周期）进行各服务通道可用性探测，如果通道不可用，将其在缓存中变更为离线状态，
 *    如果探测可用，将其在缓存中变更为可用状态
 * </pre>
 * 
 */
public class MemHeartBeatExecutor {

	protected final Log logger = LogFactory.getLog(MemHeartBeatExecutor.class);

	private ServiceHeartBeater heartbeater = new ServiceHeartBeater();

	/**
	 * Used when heartbeat_period is missing, cannot be parsed, or is not positive.
	 */
	private static final long HEARTBEAT_PERIOD_DEFAULT = 30 * 60 * 1000L;   //30分钟线上心跳默认时间
	private long beatPeriod = 0;
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> heartbeatFuture;
    private ScheduledFuture<?> offlineHeartbeatFuture;
    
    //可用服务心跳失败时的重试列表
    private final CopyOnWriteArrayList<String> retryList = new CopyOnWriteArrayList<String>() ;
    private static MemHeartBeatExecutor heartBeatExecutor;
	
	private MemHeartBeatExecutor(){
		try {
			String period = ServiceConfigUtils
					.getString("heartbeat_period");
			// A parse failure is swallowed, which leaves beatPeriod at 0 so the default below
			// applies.
			beatPeriod = Integer.parseInt(period);
		} catch (Throwable e) {

		}
		// 未配置，或配置异常时，取默认值
		if (beatPeriod <= 0) {
			beatPeriod = HEARTBEAT_PERIOD_DEFAULT;
		} else {
			// The configured value is in minutes, so "5" becomes 5 * 60 * 1000 = 300000 ms. The
			// long literal keeps the multiplication in long arithmetic.
			beatPeriod = beatPeriod * 60 * 1000L;
		}
	}
	
	/**
	 * Creates the single instance lazily on the first call. The listener relies on start and
	 * destroy reaching this same instance.
	 */
	public static MemHeartBeatExecutor getInstance(){
		if(heartBeatExecutor == null){
			heartBeatExecutor = new MemHeartBeatExecutor();
		}
		return heartBeatExecutor;
	}
	
	public void start() {
		
		//可用服务探测任务
		Runnable task = new Runnable() {
			public void run() {
				// Throwables are caught here because ScheduledExecutorService suppresses all later
				// runs of a task once that task throws.
				try {
					beatServices();
				} catch (Throwable t) {
					if (logger.isErrorEnabled()) {
						logger.error("\u6267\u884c\u5fc3\u8df3\u68c0\u6d4b\u5931\u8d25: ", t);
					}
				}

			}
		};
		
		//不可用通道探测任务
		Runnable offlineTask = new Runnable() {
			public void run() {
				try {
					updateUnenableUrl();
				} catch (Throwable t) {
					if (logger.isErrorEnabled()) {
						logger.error("\u6267\u884c\u79bb\u7ebf\u670d\u52a1\u5fc3\u8df3\u68c0\u6d4b\u5931\u8d25: ", t);
					}
				}

			}
		};

		scheduler = Executors
				.newScheduledThreadPool(2, new NamedThreadFactory(
						"HeartbeatTimer", true));
		// Both jobs wait one full period before their first run and then a full period after each
		// run finishes, so a slow probe pass delays the next pass instead of overlapping it.
		heartbeatFuture = scheduler.scheduleWithFixedDelay(task, beatPeriod,
				beatPeriod, TimeUnit.MILLISECONDS);
        offlineHeartbeatFuture = scheduler.scheduleWithFixedDelay(offlineTask, beatPeriod,
                beatPeriod, TimeUnit.MILLISECONDS);	
		
	}
	
	public void destroy(){
		try {
 	       // cancel(true) interrupts a probe that is in progress. The futures and the scheduler
 	       // are set only by start, so start must run before destroy.
 	       if (!heartbeatFuture.isCancelled()) {
 	           heartbeatFuture.cancel(true);
 	       }
           if (!offlineHeartbeatFuture.isCancelled()) {
               offlineHeartbeatFuture.cancel(true);
           }
           // start每次新建调度器，销毁时关闭本次的线程
           scheduler.shutdown();
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn("\u9500\u6bc1\u5fc3\u8df3\u68c0\u6d4b\u4efb\u52a1\u5931\u8d25\uff1a", t);
			}
		}
	}
	
	/**
	 * 可用服务心跳检测
	 */
	public void beatServices(){
		// Entries are expected in the form protocol:host:port. For example, "proto:hostA:8080"
		// splits into protocol "proto", host "hostA" and port 8080.
		List enableUrls = CacheManager.get(Constants.ENABLE_INVOKER_KEY, List.class);
		if(enableUrls!=null){
		    List<URL> enableUrlList = new ArrayList<URL>();
			for (int i=0;i<enableUrls.size();i++) {
				 Object entry = enableUrls.get(i);
				 String[] parts = entry.toString().split(":");
				 URL url = new URL(parts[0],parts[1],Integer.valueOf(parts[2]));
				 enableUrlList.add(url);
			}
			// A new cached pool is created on each pass, and its threads carry out the retries
			// started in that pass.
			ExecutorService executor = Executors.newCachedThreadPool();
			for (URL url : enableUrlList) {
				//URL形式服务通道的心跳检测
				final URL offlineUrl = heartbeater.beatStatusChangedForURL(url, true);
				if(offlineUrl!=null){
					StringBuilder channelBuilder = new StringBuilder();
					final String channel = channelBuilder.append(offlineUrl.getProtocol()).append(":")
							        		   .append(offlineUrl.getHost()).append(":")
		        							   .append(offlineUrl.getPort()).toString();
					// retryList allows at most one retry in flight per channel, so a channel still
					// being retried from an earlier pass is not retried again.
					if(retryList.contains(channel)){//已经在重试，就不处理了
						continue;
					}
					retryList.addIfAbsent(channel);
					Runnable retryTask = new Runnable() {
						public void run() {
							try {
								// The retry probes up to twice more, so a channel is moved offline
								// only after three failed probes in total.
								URL offlines = heartbeater.retryBeatStatusChangedForURL(offlineUrl);
								if(offlines != null){
									updateEnableUrl(offlines);
									if(logger.isInfoEnabled()){
										logger.info(new StringBuilder("\u53d8\u4e3a\u79bb\u7ebf\u901a\u9053\uff1a").append(offlines.getHost()).append(":").append(offlines.getPort()).toString());
									}
								}
							} catch (Throwable t) {
								if (logger.isErrorEnabled()) {
									logger.error("\u6267\u884c\u79bb\u7ebf\u670d\u52a1\u5fc3\u8df3\u68c0\u6d4b\u5931\u8d25: ", t);
								}
							} finally {
								// 重试结束（离线、恢复或异常）都移出重试列表，下次失败时重新重试
								retryList.remove(channel);
							}
						}
					};
					// Retries run on a separate pool so that the one-second pause does not hold up
					// probing of the remaining channels.
					executor.execute(retryTask);
					
				}
			}
		}
	}

	/*
	 * 更新服务下缓存的可用服务列表，服务对应的服务通道列表，可用通道列表，不可用通道列表
	 * 与updateUnenableUrl同步执行，缓存列表的读改写不会互相覆盖
	 */
	private synchronized void updateEnableUrl(URL offlineUrl) {
		// Builds the host:port form used in per-service lists and the protocol:host:port form used
		// in the global lists.
		StringBuilder serviceUrlBuilder = new StringBuilder();
		String serviceUrl = serviceUrlBuilder.append(offlineUrl.getHost()).append(":")
		        		 .append(offlineUrl.getPort()).toString();
		StringBuilder channelBuilder = new StringBuilder();
		String channel = channelBuilder.append(offlineUrl.getProtocol()).append(":")
									  .append(serviceUrl).toString();
        List enableUrls = CacheManager.get(Constants.ENABLE_INVOKER_KEY, List.class);
        if(enableUrls == null){
        	 enableUrls = new ArrayList();
        }
        enableUrls.remove(channel);
        // Each changed list is written back with CacheManager.set so the cache holds the new
        // contents.
        CacheManager.set(Constants.ENABLE_INVOKER_KEY, enableUrls);
        List unenableUrls = CacheManager.get(Constants.UNENABLE_INVOKER_KEY, List.class);
        if(unenableUrls == null){
        	 unenableUrls = new ArrayList();
        }
        unenableUrls.add(channel);
        CacheManager.set(Constants.UNENABLE_INVOKER_KEY, unenableUrls);
        List serviceKeyList = CacheManager.get(Constants.ALL_SERVICE_KEY, List.class);
        if(serviceKeyList!=null){
			for (int i=0;i<serviceKeyList.size();i++) {
				String serviceKey = (String) serviceKeyList.get(i);
				// Keys ending in "_unable" name companion lists rather than services, so they are
				// skipped.
				if(serviceKey.endsWith("_unable")){
					continue;
				}
				List serviceUrlList = CacheManager.get(serviceKey, List.class);
				if(serviceUrlList!=null&&serviceUrlList.contains(serviceUrl)){
					serviceUrlList.remove(serviceUrl);
					CacheManager.set(serviceKey,serviceUrlList);
					List serviceUnableUrlList = CacheManager.get(serviceKey+"_unable", List.class);
					if(serviceUnableUrlList==null){
						serviceUnableUrlList = new ArrayList();
			        }
					// The contains check keeps duplicates out of the unavailable list when the
					// same host:port is reached through another protocol.
					if(!serviceUnableUrlList.contains(serviceUrl)){
						serviceUnableUrlList.add(serviceUrl);
					}
					CacheManager.set(serviceKey+"_unable",serviceUnableUrlList);
				}
			}
		}
	}
	
	
 
	/**
	 * 不可用服务心跳检测
	 */
	private synchronized void updateUnenableUrl() {
		// The cached entries are parsed into a separate list first, so the loop below can remove
		// entries from unenableUrls without disturbing its own iteration.
		List<URL> unenableUrlList = new ArrayList<URL>();
		List unenableUrls = CacheManager.get(Constants.UNENABLE_INVOKER_KEY, List.class);
		if(unenableUrls!=null){
			for (int i=0;i<unenableUrls.size();i++) {
				Object entry = unenableUrls.get(i);
				String[] parts = entry.toString().split(":");
				URL url = new URL(parts[0],parts[1],Integer.valueOf(parts[2]));
				unenableUrlList.add(url);
			}
			for (URL url : unenableUrlList) {
				// With isEnable false, a non-null result means the channel answered and is
				// available again. The lock is held across every probe, so updateEnableUrl waits
				// until the whole pass ends.
				URL unenableUrl = heartbeater.beatStatusChangedForURL(url, false);
				if(unenableUrl!=null){
					StringBuilder serviceUrlBuilder = new StringBuilder();
					String serviceUrl = serviceUrlBuilder.append(unenableUrl.getHost()).append(":")
					        		.append(unenableUrl.getPort()).toString();
					if(logger.isInfoEnabled()){
						logger.info(new StringBuilder("\u53d8\u4e3a\u53ef\u7528\u901a\u9053\uff1a").append(serviceUrl).toString());
					}
					StringBuilder channelBuilder = new StringBuilder();
					String channel = channelBuilder.append(unenableUrl.getProtocol()).append(":")
												  .append(serviceUrl).toString();	
			        List enableUrls = CacheManager.get(Constants.ENABLE_INVOKER_KEY, List.class);
			        if(enableUrls==null){
			        	enableUrls = new ArrayList();
			        }
			        enableUrls.add(channel);
			        CacheManager.set(Constants.ENABLE_INVOKER_KEY, enableUrls);
			        // unenableUrls is the list read at the start of this pass. Each recovered
			        // channel is removed from it, and the shrinking list is stored after every
			        // recovery.
			        unenableUrls.remove(channel);
			        CacheManager.set(Constants.UNENABLE_INVOKER_KEY, unenableUrls);
			        List serviceKeyList = CacheManager.get(Constants.ALL_SERVICE_KEY, List.class);
			        if(serviceKeyList!=null){
						for (int i=0;i<serviceKeyList.size();i++) {
							String serviceKey = (String) serviceKeyList.get(i);
							// Each service's companion list is searched for the host:port. Where
							// it is found, the entry moves back to the service's own list without
							// being duplicated there.
							List serviceUrlList = CacheManager.get(serviceKey + "_unable", List.class);
							if(serviceUrlList!=null&&serviceUrlList.contains(serviceUrl)){
								serviceUrlList.remove(serviceUrl);
								CacheManager.set(serviceKey+"_unable",serviceUrlList);
								List serviceAbleUrlList = CacheManager.get(serviceKey, List.class);
								if(serviceAbleUrlList==null){
									serviceAbleUrlList = new ArrayList();
						        }
								if(!serviceAbleUrlList.contains(serviceUrl)){
									serviceAbleUrlList.add(serviceUrl);
								}
								CacheManager.set(serviceKey,serviceAbleUrlList);
							}
						}
					}
			        
				}
			}
		}
	}
	
}
