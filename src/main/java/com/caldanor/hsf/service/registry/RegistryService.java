package com.caldanor.hsf.service.registry;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 注册中心服务，对注册数据的基本操作。
 * 
 */
public interface RegistryService extends Serializable {
	/**
	 * 注册 Provider 到注册中心
	 * 
	 * <code>
	 * registry.register(URL.valueOf("hsf://ip:1099/com.caldanor.hsf.service?interface=com.caldanor.hsf.service&version=1.0.0"));
	 * </code>
	 * 
	 * @param url
	 */
	public void register(URL url);

	/**
	 * 注册 Provider 到注册中心
	 * 
	 * <code>
	 * registry.register(URL.valueOf("hsf://ip:1099/com.caldanor.hsf.service?interface=com.caldanor.hsf.service&version=1.0.0"));
	 * </code>
	 * 
	 * @param urlStr
	 */
	public void register(String urlStr);

	/**
	 * 从注册中心取消注册 Provider
	 * 
	 * <code>
	 * registry.unregister(URL.valueOf("hsf://ip:1099/com.caldanor.hsf.service?interface=com.caldanor.hsf.service&version=1.0.0"));
	 * </code>
	 * 
	 * @param url
	 */
	public void unregister(URL url);

	/**
	 * 从注册中心取消注册 Provider
	 * 
	 * <code>
	 * registry.unregister(URL.valueOf("hsf://ip:1099/com.caldanor.hsf.service?interface=com.caldanor.hsf.service&version=1.0.0"));
	 * </code>
	 * 
	 * @param urlStr
	 */
	public void unregister(String urlStr);

	/**
	 * 向注册中心订阅 Consumer 所关注的信息 订阅后，即表示在注册中心中能成功索引到服务列表，并向指定的URL上发送通知
	 * <p>
	 * 为了能够与后台数据进行关联，该URL的属性，需要包含interface, version, group,
	 * 即服务名、服务版本号、分组，如:interface=[intf]&version=[version]&group=[group]&env=[env]
	 * <p>
	 * 调用后，通知器在处理URL信息后，会通过NotifyProvider发送Provider相关的信息。
	 * 
	 * <code>
	 * registry.subscribe(URL.valueOf("consumer://ip:1099/com.caldanor.hsf.service?interface=[intf]&version=[version]&group=[group]"), listener);
	 * </code>
	 * 
	 * @param url
	 * @param listener
	 */
	public void subscribe(URL url, NotificationListener listener);

	/**
	 * 向注册中心订阅 Consumer 所关注的信息 订阅后，即表示在注册中心中能成功索引到服务列表，并向指定的URL上发送通知
	 * <p>
	 * 为了能够与后台数据进行关联，该URL的属性，需要包含interface, version, group,
	 * 即服务名、服务版本号、分组，如:interface=[intf]&version=[version]&group=[group]&env=[env]
	 * <p>
	 * 调用后，通知器在处理URL信息后，会通过NotifyProvider发送Provider相关的信息。
	 * 
	 * <code>
	 * registry.subscribe(URL.valueOf("consumer://ip:1099/com.caldanor.hsf.service?interface=[intf]&version=[version]&group=[group]"), listener);
	 * </code>
	 * 
	 * @param url
	 * @param listener
	 */
	public void subscribe(URL url, String listener);
	
	/**
	 * 取消消息订阅
	 * <p>
	 * 调用后，该URL对应的服务将从静默目录中移除
	 * <p>
	 * 与订阅时，订阅服务对应生产者监听器相关联的服务节点，一同移除。
	 * 
	 * <code>
	 * registry.unsubscribe(URL.valueOf("consumer://ip:1099/com.caldanor.hsf.service?interface=[intf]&version=[version]&group=[group]"), listener);
	 * </code>
	 * 
	 * @param url
	 * @param listener
	 */
	public void unsubscribe(URL url, NotificationListener listener);

	/**
	 * 查询符合条件的已注册数据，与订阅的推模式相对应，这里为拉模式，只返回一次结果。
	 * <p>
	 * <b>参数url格式为：</b> consumer://ip/interface?version=1.0&group=xx&isGeneric=true
	 * <br>
	 * groupId
	 * 和artifactName是选填项，但是group是保留字，group为组名，对应服务接口所在应用，需要查询该应用对应的groupId和artifactName。
	 * <br>
	 * interface为接口全路径名。 <br>
	 * <b>返回provider的url格式为：</b>hsf://ip:port/interface?version=1.0&xx=xx
	 * @param url
	 * @return
	 */
	public List<URL> lookup(URL url);

	/**
	 * 查询符合条件的已注册数据，与订阅的推模式相对应，这里为拉模式，只返回一次结果。
	 * <p>
	 * <b>参数url格式为：</b>
	 * consumer://ip/interface?version=1.0&group=xx&isGeneric=true
	 * <br>
	 * groupId 和artifactName是选填项，但是group是保留字，group为组名，对应服务接口所在应用，需要查询该应用对应的groupId和artifactName。
	 * <br>
	 * interface为接口全路径名。<br>
	 * <b>返回provider的url格式为：</b>hsf://ip:port/interface?version=1.0&xx=xx
	 * 
	 * @param serviceName
	 * @return
	 */
	public List<URL> lookup(String serviceName);

	/**
	 * 查询符合条件的已注册数据，与订阅的推模式相对应，这里为拉模式，只返回一次结果。
	 * <p>
	 * <b>参数url格式为：</b>
	 * consumer://ip/interface?version=1.0&group=xx&isGeneric=true
	 * <br>
	 * groupId 和artifactName是选填项，但是group是保留字，group为组名，对应服务接口所在应用，需要查询该应用对应的groupId和artifactName。
	 * <br>
	 * interface为接口全路径名。
	 * <br>
	 * <b>返回provider的url格式为：</b>hsf://ip:port/interface?version=1.0&xx=xx
	 * 
	 * @param serviceName
	 * @param version
	 * @return
	 */
	public List<URL> lookup(String serviceName, String version);

	/**
	 * 查询符合条件的已注册数据，与订阅的推模式相对应，这里为拉模式，只返回一次结果。
	 * <p>
	 * <b>参数url格式为：</b>
	 * consumer://ip/interface?version=1.0&group=xx&isGeneric=true
	 * <br>
	 * groupId 和artifactName是选填项，但是group是保留字，group为组名，对应服务接口所在应用，需要查询该应用对应的groupId和artifactName。
	 * <br>
	 * interface为接口全路径名。
	 * <br>
	 * <b>返回provider的url格式为：</b>hsf://ip:port/interface?version=1.0&xx=xx
	 * 
	 * @param serviceName
	 * @param version
	 * @param parameters
	 * @return
	 */
	public List<URL> lookup(String serviceName, String version,
			Map<String, String> parameters);

	/**
	 * 返回服务的地址列表
	 * <p>
	 * <b>参数url格式为：</b>
	 * consumer://ip/interface?version=1.0&group=xx&isGeneric=true
	 * <br>
	 * groupId 和artifactName是选填项，但是group是保留字，group为组名，对应服务接口所在应用，需要查询该应用对应的groupId和artifactName。
	 * <br>
	 * interface为接口全路径名。
	 * <br>
	 * <b>返回provider的url格式为：</b>hsf://ip:port/interface?version=1.0&xx=xx
	 * 
	 * @param serviceName
	 * @param version
	 * @return
	 */
	public String lookupServiceUrls(String serviceName, String version);
}
