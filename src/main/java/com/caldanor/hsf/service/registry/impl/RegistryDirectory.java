/*
 * Keeps, for one consumed service, the set of invokers built from addresses that a registry
 * pushes. handleNotification filters the incoming URLs, adds the consumer URL's parameters to each
 * one, and passes them to toInvokers. toInvokers builds or reuses one Invoker per distinct full
 * URL string, swaps in new maps and destroys invokers that are no longer listed. doList answers
 * calls from methodInvokerMap, where all invokers sit under the key "*". When no invoker could be
 * built, the URL list is cached, and doList and isAvailable try to build again from it.
 */
package com.caldanor.hsf.service.registry.impl;

import com.caldanor.hsf.service.cluster.directory.AbstractDirectory;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.notify.Notification;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;
import com.caldanor.hsf.service.rpc.notify.SimpleNotification;
import com.caldanor.hsf.service.rpc.protocol.AbstractProtocol;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务列表目录，封装了本地服务器连接的list集合
 */
public class RegistryDirectory extends AbstractDirectory implements NotificationListener {
	private static final Log logger = LogFactory.getLog(RegistryDirectory.class) ;
	
	//当前操作的Registry
	private volatile URL registryUrl;
	
	//保存URL服务字符串及对应的服务调用实例
	private Map <String, Invoker> urlInvokerMap = new ConcurrentHashMap<String, Invoker> ();
	
	// 保存<方法名,调用服务列表>的映射
	private volatile Map<String, List<Invoker>> methodInvokerMap ;
		
	// 本地服务池里面是否含有可用服务
	private transient volatile boolean hasAvailableInvoker = false ;
	
	// 缓存的暂无可用Invoker的服务地址列表
	private transient List<URL> urls = null ;
	
	public RegistryDirectory(URL url,URL registryUrl) {
		super(url);
		// A consumer URL without a service key is rejected, since the directory is tied to one
		// service.
		if(url.getServiceKey() == null || url.getServiceKey().length() == 0)
			throw new IllegalArgumentException("registry serviceKey is null.") ;
		
		//初始化当前操作的Registry
		this.registryUrl = registryUrl ;
	}

	public URL getRegistryUrl()
	{
	    return registryUrl;
	}

	/**
	 * 销毁
	 */
	@Override
	public void destroy()
	{
		// The early return lets destroy run more than once without repeating the teardown.
		if(destroyed)
			return ;
		
		super.destroy() ;
		
		try {
			destroyAllInvokers() ;
		}catch (Throwable t) {
			logger.warn("销毁RegistryDirectory对象出错,url："+getUrl(),t) ;
		}
		
	}
	
	/**
	 * 服务列表集合转换为服务调用Invoker实例集合，同一时刻只有一个线程转换
	 * 
	 * @param urls 服务地址列表
	 */
	public synchronized void toInvokers(List<URL> urls)
	{
		// 如果传入服务列表为null，则什么也不做
		if(urls == null || urls.size() == 0){
			return ;
		}
		
		Map<String, Invoker> newUrlInvokerMap = new ConcurrentHashMap<String, Invoker>();
		// 创建注册列表的invoker映射
		Set<String> keys = new HashSet<String>() ;
		for(URL url : urls)
		{
			// 获取到发布服务的注册字符串
			String key = url.toFullString();
			
			// Duplicates are judged by full string, so two URLs with identical full strings get
			// one invoker.
			if(keys.contains(key))
			{
				continue;
			}
			
			keys.add(key) ;
			
			// An invoker already held for the key is reused, so only new addresses go through
			// protocol.refer; a URL whose refer call fails is logged and left out.
			Invoker invoker = this.urlInvokerMap.get(key);
			if(invoker == null)
			{
				try
				{
					Protocol protocol = ProtocolFactory.getProtocol(url.getProtocol());
					invoker = protocol.refer(url) ;
				}
				catch(Throwable t)
				{
					// 服务列表获取失败
					logger.error("创建Invoker对象出错,url:("+url+")", t);
				}
				
				if(invoker != null)
					newUrlInvokerMap.put(key, invoker);
			}
			else
			{
				newUrlInvokerMap.put(key, invoker);
			}
		}
		keys.clear() ;
		
		// 传入列表存在对应的本地invoker不为空
		if(newUrlInvokerMap != null && newUrlInvokerMap.size() > 0)
		{
			// 存在可用invoker，清空缓存的服务地址列表
			hasAvailableInvoker = true ;
			this.urls = null ;
			
			// The new method map is built before either field is assigned, and old invokers are
			// destroyed only after both swaps, so readers see a complete new set first.
			Map<String, List<Invoker>> newMethodInvokerMap = toMethodInvokers(newUrlInvokerMap) ;
			// 因为要更新方法列表，所以把原来的invoker先保存起来，用于销毁之用
			Map<String, Invoker> oldUrlInvokerMap = urlInvokerMap ;
			methodInvokerMap = newMethodInvokerMap ;
			urlInvokerMap = newUrlInvokerMap ;
			
			// 销毁没用的URL
			try{
			   destroyUnusedInvokers(oldUrlInvokerMap,newUrlInvokerMap) ;
			}catch (Exception e) {
				logger.warn("destroyUnusedInvokers error. ", e);
			}
			
		}else{
			// 不存在可用invoker，则缓存服务地址列表，等待下次重新创建
			hasAvailableInvoker = false ;
			// When no invoker can be built, the current maps stay as they are and a copy of the
			// list is cached; because hasAvailableInvoker is false, every doList and isAvailable
			// call tries to build from it again.
			this.urls = new ArrayList<URL>(urls);
			logger.error(getUrl().getServiceName()+" 没有可用的服务地址。 ") ;
		}
	}
	
	/**
	 * 把Invoker对象转换为方法名与服务的映射
	 * 
	 * @param invokersMap
	 * @return
	 */
	private Map<String, List<Invoker>> toMethodInvokers(Map<String, Invoker> invokersMap)
	{
		// 创建Map
		Map<String, List<Invoker>> methodInvokerMap = new HashMap<String,List<Invoker>>();
		
		// 如果传入服务列表，不为空
		if(invokersMap != null && invokersMap.size() > 0){
			// 创建Invoker列表
			List<Invoker> invokersList = new ArrayList<Invoker>() ;
			for(Invoker invoker : invokersMap.values())
			{
				invokersList.add(invoker) ;
			}
			
			methodInvokerMap.put("*", invokersList) ;
		}
		return Collections.unmodifiableMap(methodInvokerMap) ;
	}
	
	/**
	 *	销毁所有的Invoker对象
	 */
	private synchronized void destroyAllInvokers()
	{
		if(urlInvokerMap != null){
			// The loop runs over a copy because the map is cleared afterwards; once
			// methodInvokerMap is null, doList returns an empty list.
			for(Invoker invoker : new ArrayList<Invoker>(urlInvokerMap.values()))
			{
				try{
					// ServiceMgr destroys and removes the invoker kept under this key, the one
					// protocol.refer returned, so it is not destroyed here again.
					String serviceKey = AbstractProtocol.serviceKey(invoker.getUrl());
					ServiceMgr.removeRefService(serviceKey);
					ServiceMgr.removeRefRegService(serviceKey);
					
				}catch (Throwable t) {
					logger.warn("销毁Invoker出错,url:"+invoker.getUrl(), t);
				}
			}
			
			urlInvokerMap.clear();
		}
		
		methodInvokerMap = null ;
		
	}
	
	/**
	 * 销毁不用的服务调用
	 */
	private void destroyUnusedInvokers(Map<String, Invoker> oldUrlInvokerMap,Map<String, Invoker> newUrlInvokerMap)
	{
		// With nothing in the new map, the whole old set is torn down instead.
		if(newUrlInvokerMap == null || newUrlInvokerMap.size() == 0)
		{
			destroyAllInvokers() ;
			return ;
		}
		
		List<String> deleted = null ;
		if(oldUrlInvokerMap != null){
			//获取新的注册列表
			Collection<Invoker> newInvokers = newUrlInvokerMap.values() ;
			
			//遍历原来的列表，把新列表中没有的urlInvoker加入到deleted集合中
			for(Map.Entry<String, Invoker> entry:oldUrlInvokerMap.entrySet())
			{
				//如果新注册列表中不含有原来的urlInvoker
				if(!newInvokers.contains(entry.getValue())){
					if(deleted == null){
						deleted = new ArrayList<String>() ;
					}
					
					deleted.add(entry.getKey()) ;
				}
			}
		}
		
		if(deleted != null){
			for(String url: deleted)
			{
				if(url != null)
				{
					// Each stale entry is taken off ServiceMgr by its protocol service key and
					// removed from the old map, and the invoker is then destroyed here directly.
					String serviceKey = AbstractProtocol.serviceKey(URL.valueOf(url)) ;
					ServiceMgr.removeRefService(serviceKey);
					ServiceMgr.removeRefRegService(serviceKey);
					
					// 获取到对应url的Invoker的对象
					Invoker invoker = oldUrlInvokerMap.remove(url) ;
					
					// 消亡该对象
					if(invoker != null)
					{
						try{
							invoker.destroy() ;
							if(logger.isDebugEnabled())
							{
								logger.debug("销毁Invoker对象["+invoker.getUrl()+"] 成功. ");
							}
						}catch (Exception e) {
							logger.warn("销毁Invoker对象出错["+invoker.getUrl()+"]. ", e);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * 获取注册上来可用的调用服务集合。
	 */
	@Override
	public List<Invoker> doList(Invocation invocation)
	{
		// Lookup tries the exact method name, then "*", then the first list in the map;
		// toMethodInvokers only writes "*", so every method gets the full list.
		List<Invoker> invokers = null;
		
		// 如果没有可用服务，则从缓冲中调用服务列表创建
		if(!hasAvailableInvoker){
			// Retries building from the cached URLs left by an earlier attempt that produced no
			// invoker; the list is read under the lock, so a list already replaced is not built again.
			synchronized (this) {
				this.toInvokers(urls) ;
			}
		}
		
		if(methodInvokerMap != null && methodInvokerMap.size() > 0)
		{
			String methodName = invocation.getMethodName() ;
			// 匹配服务调用
			if(invokers == null)
			{
				invokers = methodInvokerMap.get(methodName) ;
			}
			
			// 匹配所有方法
			if(invokers == null)
			{
				invokers = methodInvokerMap.get("*");
			}
			
			
			// 匹配任一服务调用
			if(invokers == null)
			{
				Iterator<List<Invoker>> iterator = methodInvokerMap.values().iterator() ;
				if(iterator.hasNext())
				{
					invokers = iterator.next() ;
				}
			}
		
		}
		
		
		// Callers get the directory's own list rather than a copy, or a new empty list when
		// nothing matched.
		return invokers == null ? new ArrayList<Invoker>(0) : invokers ;
	}
	
	/**
	 * 判断服务调用列表中是否有可用的Invoker。
	 */
	public boolean isAvailable()
	{
		// 如果已经销毁
		if(destroyed)
			return false ;
		
		// 如果没有可用服务,缓冲服务则生成服务调用对象
		if(!hasAvailableInvoker)
			synchronized (this) {
				this.toInvokers(urls);
			}
		
		// The field is read once into a local so a concurrent swap by toInvokers cannot change the
		// map during the check, and one available invoker is enough for true.
		Map<String, Invoker> map = urlInvokerMap ;
		if(map != null && map.size() > 0)
		{
			for(Invoker invoker : new ArrayList<Invoker>(map.values()))
			{
				if(invoker.isAvailable())
				{
					return true ;
				}
			}
		}
		
		return false ;
	}

	/**
	 * 过滤invoker
	 * 
	 * @param urls 
	 * @return
	 */
	private List<URL> filter(List<URL> urls){
		List<URL> invokerUrls = new ArrayList<URL>();
		
		// When the PRODUCT_MODEL setting is "false" in any case, only the first URL whose IP
		// equals the local host is returned; with no such URL, the general filter below applies.
		String productModel = ServiceConfigUtils.getString(ServiceConfigUtils.PRODUCT_MODEL);
		
		// 非成品模式下，优先只使用本机的一个服务地址
		if (productModel != null && "false".equalsIgnoreCase(productModel))
		{
			String localHost = NetUtils.getLocalHost() ;
			for(URL url : urls)
			{
				String urlIp = url.getIp() ;
				if(localHost.equals(urlIp) && !invokerUrls.contains(url))
				{
					invokerUrls.add(url) ;
					return invokerUrls ;
				}
			}
		}
		
		
		// URLs with stable exactly "false" are dropped, along with duplicates by equals; for
		// example, three URLs with one marked stable=false leave two.
		for(URL url:urls){
			// 过滤stable为false的服务地址
			String stable = url.getParameter("stable");
			if(stable != null)
			{
				// 如果验证不过
				if("false".equals(stable))
					continue ;
			}
			
			if(!invokerUrls.contains(url))
			{
				invokerUrls.add(url) ;
			}
		}
		
		return invokerUrls ;
	}
	
	public void handleNotification(Notification notification)
	{
		// Only SimpleNotification carrying a URL list is handled, and any other notification type
		// makes the cast throw ClassCastException.
		SimpleNotification sn = (SimpleNotification) notification ;
		List<URL> urls = (List<URL>) sn.getData() ;
		if(logger.isInfoEnabled())
		{
			logger.info("从注册中心("+registryUrl.getIp()+")收到服务地址，服务："+getUrl().getServiceName()+",urls："+urls);
		}
		
		// 收到地址为空，则销毁Invoker列表
		if(urls == null || urls.size() == 0)
		{
			methodInvokerMap = null ;
			destroyAllInvokers() ;
			return ;
		}
		
		// 过滤无效地址
		List<URL> invokerUrls = filter(urls) ;
		if(invokerUrls != null && invokerUrls.size() > 0){
			// 根据订阅方参数扩展Url参数
			List<URL> tempUrls = addRefParams(invokerUrls) ;
			if(logger.isDebugEnabled()){
				logger.debug("添加服务调用参数后的服务地址："+getUrl().getServiceName()+",urls："+tempUrls);
			}
			
			this.toInvokers(tempUrls);
		}
	}
	
	/**
	 * 用订阅服务的参数扩展服务地址参数
	 * 
	 *@param urls
	 */
	private List<URL> addRefParams(List<URL> urls)
	{
		URL refUrl = getUrl() ;
		List<URL> tempUrls = new ArrayList<URL>();
		for(int i=0;i<urls.size();i++){
			URL tempUrl = urls.get(i).addParameters(refUrl.getParameters());
			tempUrls.add(tempUrl);
		}
		return tempUrls;
	}
	
	/**
	 * Two directories of the same class are equal when their registry URLs and consumer URLs are
	 * equal; otherwise the result falls back to super.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		if(obj instanceof RegistryDirectory){
			RegistryDirectory other = (RegistryDirectory) obj;
			if(this.registryUrl.equals(other.registryUrl)
					&& this.getUrl().equals(other.getUrl()))
				return true ;
		}
		
		return super.equals(obj);
	}

	/**
	 * Built from the same two URLs that equals compares, so equal directories get equal hash
	 * codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getUrl() == null) ? 0 : getUrl().hashCode());
		result = prime * result + ((getRegistryUrl() == null) ? 0 : getRegistryUrl().hashCode());
		return result;
	}
	
	/**
	 * Returns the live invoker map, which toInvokers may replace at any time.
	 */
	public Map<String, Invoker> getUrlInvokerMap()
    {
        return urlInvokerMap;
    }

	
    public Map<String, List<Invoker>> getMethodInvokerMap()
    {
        return methodInvokerMap;
    }
	
}
