package com.caldanor.hsf.service.registry;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;

import java.util.List;

/**
 * 注册中心代理，该代理对注册中心操作进行了封装，可以根据应用配置的注册中心列表，注册服务到不同的注册中心，以支持容灾部署能力。
 * <p>
 * 基本的接口列表：
 * <ul>
 * <li>{@link #register(URL)}
 * <li>{@link #unregister(URL)}
 * <li>{@link #subscribe(URL, NotificationListener)}
 * <li>{@link #unsubscribe(URL, NotificationListener)}
 * <li>{@link #lookup(URL)}
 * </ul>
 * </p>
 * 
 */
public interface RegistryAgent {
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
	 * 
	 * <br>
	 * <b>参数url格式为：</b> consumer://ip/interface?version=1.0&group=xx&isGeneric=true
	 * <br>
	 * groupId
	 * 和artifactName是选填项，但是group是保留字，group为组名，对应服务接口所在应用，需要查询该应用对应的groupId和artifactName。
	 * <br>
	 * interface为接口全路径名。 <br>
	 * <b>返回provider的url格式为：</b>hsf://ip:port/interface?version=1.0&xx=xx
	 * 
	 * @param url
	 * @return
	 */
	public List<URL> lookup(URL url);

	/**
	 * 获取当前代理对应的注册中心地址信息
	 * @return
	 */
	public URL getUrl();

	/**
	 * 当前服务是否可用，即服务是否正常
	 * @return
	 */
	public boolean isAvailable();

	/**
	 * 销毁注册中心代理，内部会清空所有已订阅的服务相关信息，将服务引用都取消掉
	 */
	public void destroy();
}
