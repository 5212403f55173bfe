/*
 * Wraps a registry backend, reached through four abstract do* methods, with local bookkeeping so
 * that failed calls are replayed later. The register, unregister, subscribe and unsubscribe
 * methods first record the URL's full string in the registered set or the subscribed map. They
 * then call the matching do* method when isAvailable() is true, or park the entry in one of four
 * failed collections. retry() replays those collections and drops each entry that succeeds.
 * recover() copies everything registered or subscribed into the failed collections so the next
 * retry re-sends it, and destroy() unregisters and unsubscribes all recorded entries.
 */
package com.caldanor.hsf.service.registry.impl;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ConcurrentHashSet;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All shared state lives in concurrent sets and maps, so the public methods, retry() and recover()
 * can run on different threads without external locking.
 */
public abstract class FailbackAgent implements RegistryAgent
{
	/**
	 * 日志
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	
	// 注册中心地址
	private URL registryUrl;
	
	// 已注册服务集合
	private final Set<String> registered = new ConcurrentHashSet<String>();
	
	// 已订阅服务的URL集合
	private final ConcurrentMap<String,NotificationListener> subscribed = new ConcurrentHashMap<String,NotificationListener>();
	
	// 注册失败的服务集合
	private final Set<String> failedRegistered = new ConcurrentHashSet<String>();
	
	// 取消注册失败的服务集合
	private final Set<String> failedUnregistered = new ConcurrentHashSet<String>();
	
	//订阅失败的服务集合
	private final ConcurrentMap<String,NotificationListener> failedSubscribed = new ConcurrentHashMap<String, NotificationListener>();
	
	//取消订阅失败的服务集合
	private final ConcurrentMap<String,NotificationListener> failedUnsubscribed = new ConcurrentHashMap<String,NotificationListener>();
	
	
	/**
	 * 构造函数
	 * @param url 注册中心地址
	 */
	public FailbackAgent(URL url)
	{
		if (url == null)
		{
			throw new IllegalArgumentException("registry url == null");
		}
		
		// 初始化地址信息
		this.setUrl(url);
	}
	
	/**
	 * 定时重试，把之前注册失败的再次去注册
	 * @throws Exception
	 */
	protected void retry()throws Exception
	{
		// 1、重试之前注册等失败的URL地址
		if(!failedRegistered.isEmpty())
		{
			// The loop works on a snapshot, so entries added by register() while it runs stay
			// queued for the next retry instead of breaking the iteration.
			Set<String> failed = new HashSet<String>(failedRegistered);
			if(failed.size()>0)
			{
				Set<String> toRemove = new HashSet<String>();
				for(String url : failed)
				{
					try
					{
						// A normal return from doRegister counts as success, and any Throwable,
						// including one from parsing the key back into a URL, keeps the entry
						// queued.
						doRegister(URL.valueOf(url));
						toRemove.add(url);
					}
					catch(Throwable t)
					{
						logger.warn("重试服务注册出错", t);
					}
				}
				
				// Successes are removed in one batch after the loop, so one failing URL does not
				// stop the others from being retried in this round.
				failedRegistered.removeAll(toRemove);
			}
		}
		
		// 2、重试之前取消失败的地址
		if(!failedUnregistered.isEmpty())
		{
			Set<String> failed = new HashSet<String>(failedUnregistered);
			if(failed.size() > 0)
			{
				Set<String> toRemove = new HashSet<String>();
				for(String url:failed)
				{
					try
					{
						// doUnregister is called directly rather than unregister, so the
						// registered set is not touched by a retry.
						doUnregister(URL.valueOf(url));
						toRemove.add(url);
					}
					catch(Throwable t)
					{
						logger.warn("重试服务取消出错", t);
					}
				}
				failedUnregistered.removeAll(toRemove);
			}
		}
		
		
		// 3、重试之前订阅失败的地址
		if(!failedSubscribed.isEmpty())
		{
			// Keys here are full URL strings, as in the registered sets.
			Map<String,NotificationListener> failed = new HashMap<String,NotificationListener>(failedSubscribed);
			if (failed.size() > 0)
			{
				for (Map.Entry<String,NotificationListener> entry : failed.entrySet())
				{
					String key = entry.getKey();
					URL url = URL.valueOf(key);
					NotificationListener listener = entry.getValue();
					if(listener == null)
					{
						failedSubscribed.remove(key);
						continue;
					}
					try
					{
						// 尝试订阅服务地址
						doSubscribe(url, listener);
						// A successful re-subscribe puts the entry back into subscribed, where
						// putIfAbsent keeps any listener already stored for the key, and then
						// removes it from the failed map key by key.
						subscribed.putIfAbsent(key, listener);
						failedSubscribed.remove(key);
					}
					catch(Throwable t)
					{
						logger.warn("重试服务订阅出错", t);
					}
				}
			}
		}
		
		// 4、重试之前取消订阅失败的地址
		if(!failedUnsubscribed.isEmpty())
		{
			Map<String,NotificationListener> failed = new HashMap<String, NotificationListener>(failedUnsubscribed);
			if(failed.size() > 0)
			{
				for(Map.Entry<String, NotificationListener> entry: failed.entrySet())
				{
					String key = entry.getKey();
					URL url = URL.valueOf(key);
					NotificationListener listener = entry.getValue();
					if(listener == null)
					{
						failedUnsubscribed.remove(key);
						continue;
					}
					try
					{
						// 尝试取消订阅
						this.doUnsubscribe(url, listener);
						failedUnsubscribed.remove(key);
					}
					catch(Throwable t)
					{
						logger.warn("重试取消订阅出错", t);
					}
				}
			}
		}
	}
	
	

	/**
	 * Unregistering runs before unsubscribing, and each runs over a copy because unregister and
	 * unsubscribe change the live collections while the loops run.
	 */
	public void destroy()
	{
		// 销毁注册中心上面的注册信息
		Set<String> detroyRegistered = new HashSet<String>(registered);
		
		for(String url : detroyRegistered)
		{
			try
			{
				// 取消注册相关地址
				unregister(URL.valueOf(url));
			}
			catch(Throwable t)
			{
				logger.warn(t.getMessage(), t);
			}
		}
		
		// 取消服务的订阅
		Map<String,NotificationListener> destroySubscribed = new HashMap<String,NotificationListener>(subscribed);
		if (!destroySubscribed.isEmpty())
		{
			for(Map.Entry<String,NotificationListener> entry : destroySubscribed.entrySet())
			{
				URL url = URL.valueOf(entry.getKey());
				NotificationListener listener = entry.getValue();
				try
				{
					this.unsubscribe(url, listener);
					if(logger.isInfoEnabled())
					{
						logger.info("取消服务订阅，url： "+url);
					}
				}
				catch(Throwable t)
				{
					logger.warn("取消服务订阅失败，url： " + url + "，注册中心：" + getUrl() + " ，失败原因: " + t.getMessage(), t);
				}
			}
		}
		
	}

	/**
	 * 服务注册
	 */
	public void register(URL url)
	{
		if(url == null)
		{
			throw new IllegalArgumentException("register url == null");
		}
		
		// 把注册的服务添加到客户端保存的已注册服务集合中
		registered.add(url.toFullString());
		
		// 1、如果与注册服务器通信不可用，把该服务加入到失败注册服务集合中
		if(!isAvailable())
		{
			// When the registry is unreachable, no backend call is tried and the URL simply waits
			// for retry().
			failedRegistered.add(url.toFullString());
			return;
		}
		
		try
		{
			// 2、执行注册
			doRegister(url);
			// 3、执行成功后，把失败移除
			removeFailedRegistered(url);
		}
		catch(Throwable t)
		{
			// 注册失败，则把该服务加到失败集合中
			failedRegistered.add(url.toFullString());
			
			logger.error("向注册中心注册服务出错 ,URL[" + url + "],等待重试", t);
		}
		

	}

	/**
	 * 取消注册
	 */
	public void unregister(URL url)
	{
		if(url == null)
		{
			throw new IllegalArgumentException("unregister url == null");
		}
		
		// The URL leaves the registered set first, so a later recover() will not register it
		// again.
		registered.remove(url.toFullString());
		// 1、如果连接不可用，取消注册失败的服务集合添加一个
		if(!isAvailable())
		{
			failedUnregistered.add(url.toFullString());
			return;
		}
		try
		{
			// 2、执行取消注册操作
			doUnregister(url);
			// 3、执行成功后，取消失败的该注册信息
			removeFailedRegistered(url);
		}
		catch(Throwable t)
		{
			// 取消注册失败，把该服务加到取消注册失败的服务集合中
			failedUnregistered.add(url.toFullString());
			
			logger.error("注册服务出错,(url:"+url+")", t);
		}

	}
	
	/**
	 * 注册或取消注册成功，则移除本地保存的失败信息
	 * @param url
	 */
	private void removeFailedRegistered(URL url)
	{
		// Register and unregister both clear both sets, so for one URL whichever call succeeds
		// last decides its state.
		String key = url.toFullString();
		failedRegistered.remove(key);
		failedUnregistered.remove(key);
	}
	
	/**
	 * 移除失败的被订阅服务集合
	 * @param url
	 * @param listener
	 */
	private void removeFailedSubscribed(URL url, NotificationListener listener)
	{
		// Removal uses only the URL's full string, and the listener argument takes no part in it.
		String key = url.toFullString();
		failedSubscribed.remove(key);
	}

	public void subscribe(URL url, NotificationListener listener)
	{
		
		if (url == null)
		{
			throw new IllegalArgumentException("subscribe url == null");
		}
		if(listener == null)
		{
			throw new IllegalArgumentException("subscribe listener == null");
		}
		
		// 1、把待订阅的服务地址加到客户端本地保存的已订阅集合中
		String key = url.toFullString();
		// The first listener stored for a URL wins; later listeners for the same URL are not
		// stored.
		subscribed.putIfAbsent(key, listener);

		
		// 2、如果注册服务器通信不可用，则记录本地失败加入订阅的集合中，等待定时器重试
		if(!isAvailable())
		{
			// While the registry is unreachable, the subscription is queued and doQueryFromDB,
			// which does nothing unless a subclass overrides it, gets a chance to supply
			// addresses.
			failedSubscribed.putIfAbsent(key, listener);
			// 尝试从数据库查询服务
			doQueryFromDB(url, listener);
			return;
		}
		
		try
		{
			// 3、执行订阅操作
			doSubscribe(url, listener);
			//4、订阅成功，则从订阅失败列表里面移除该服务地址
			removeFailedSubscribed(url, listener);
		}
		catch(Throwable t)
		{
			// 订阅失败，添加到订阅失败的集合
			failedSubscribed.putIfAbsent(key, listener);
			logger.error("订阅服务地址出错： " + url + ", 等待重试.", t);
		}

	}

	public void unsubscribe(URL url, NotificationListener listener)
	{
		if (url == null)
		{
			throw new IllegalArgumentException("unsubscribe url == null");
		}
		if(listener == null)
		{
			throw new IllegalArgumentException("unsubscribe listener == null");
		}
		
		// 1、将待取消订阅的服务地址从客户端本地保存的已订阅集合及待重试的订阅失败集合中移除
		String key = url.toFullString();
		// Dropping the key from subscribed and failedSubscribed first stops a pending subscribe
		// retry from subscribing again the URL being removed.
		subscribed.remove(key);
		failedSubscribed.remove(key);
		
		// 2、如果注册服务通信不可用，则本地保存取消订阅失败的列表
		if(!isAvailable())
		{
			// The listener is kept with the key because doUnsubscribe needs it when retry()
			// replays the call.
			failedUnsubscribed.putIfAbsent(key, listener);
			return;
		}
		
		try
		{
			// 3、执行服务取消订阅操作
			doUnsubscribe(url, listener);
			// 4、取消订阅成功，则从订阅失败列表里面移除
			removeFailedSubscribed(url, listener);
		}
		catch(Throwable t)
		{
			failedUnsubscribed.putIfAbsent(key, listener);
			logger.error("取消服务订阅出错： "+url+", 等待重试. ", t);
		}

	}
	
	/**
	 * recover() calls no backend method itself; it only queues every known registration and
	 * subscription so the next retry() re-sends them all, for example after the registry
	 * connection is rebuilt.
	 */
	protected void recover() throws Exception
	{
		// register
		Set<String> recoverRegistered = new HashSet<String>(registered);
		if(!recoverRegistered.isEmpty())
		{
			for(String url:recoverRegistered)
			{
				failedRegistered.add(url);
			}
		}
		Map<String,NotificationListener> recoverSubscribed = new HashMap<String, NotificationListener>(subscribed);
		if(recoverSubscribed.size()>0)
		{
			for(Map.Entry<String, NotificationListener> entry : recoverSubscribed.entrySet())
			{
				if(entry.getValue() == null)
				{
					continue;
				}
				
				String url = entry.getKey();
				failedSubscribed.putIfAbsent(url, entry.getValue());
			}
		}
		
	}

	/**
	 * Callers treat a normal return from any do* method as success and any Throwable as a failure
	 * to queue, so implementations must throw on failure.
	 */
	protected abstract void doRegister(URL url);
	protected abstract void doUnregister(URL url);
	protected abstract void doSubscribe(URL url, NotificationListener listener);
	protected abstract void doUnsubscribe(URL url, NotificationListener listener);
	/**
	 * The default does nothing, so without an override an unreachable registry yields no addresses
	 * until a retry succeeds.
	 */
	protected void doQueryFromDB(URL url, NotificationListener listener){}
	
	/**
	 * 初始化注册中心地址
	 * @param url
	 */
	public void setUrl(URL url)
	{
		this.registryUrl = url;
	}
	
	/**
	 * 返回客户端保存的注册中心地址
	 * @return
	 */
	public URL getUrl()
	{
		return this.registryUrl;
	}
	
	/**
	 * 返回注册中心地址字符串
	 */
	@Override
	public String toString()
	{
		return getUrl().toString();
	}
	
	/**
	 * Returns the live map itself, which ClientSubscriber iterates directly; changes made through
	 * it also affect retry() and destroy().
	 */
	public ConcurrentMap<String, NotificationListener> getSubscribed()
	{
	    return subscribed;
	}

}
