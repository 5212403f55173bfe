package com.caldanor.hsf.service.registry;

import java.util.Map;

/**
 * Registers and removes applications described by string key/value maps.
 */
public interface IRegistryServer {

	/**
	 * 注册应用
	 * @param application
	 */
	public void registerComponent(Map<String, String> application);

	/**
	 * 删除应用
	 * @param application
	 */
	public void unRegisterComponent(Map<String, String> application);
}
