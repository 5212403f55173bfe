/*
 * Static helpers that read and write per-call values in RpcContext's map. Plain strings sit under
 * their own keys, and permission entries sit inside a nested map stored under
 * Constants.PERMISSION_KEY. The getters return an empty string instead of null when a key or the
 * nested map is missing.
 */
package com.caldanor.hsf.service.rpc.bootstrap;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.rpc.RpcContext;

import java.util.HashMap;
import java.util.Map;

public class RequestHeader {
	/**
	 * 设置Str 信息
	 * @param key 保存的KEY
	 * @param value 值
	 */
	public static void putString(String key, String value) {
		RpcContext.getContext().getMap().put(key, value);
	}
	/**
	 * 获取String 信息
	 */
	public static String getString(String key) {
		Object data = RpcContext.getContext().getMap().get(key);
		if (data != null) {
			return data.toString();
		}else {
			return "";
		}
	}
	/**
	 * 清除String 信息
	 */
	public static void removeString(String key) {
		RpcContext.getContext().getMap().remove(key);
	}
	
	/**
	 * 在权限验证map 里设置权限数据
	 */
	public static void putPermission(String key,String value) {
		// The cast to Object selects the Object overload instead of calling this method again.
		putPermission(key, (Object) value);
	}
	/**
	 * 在权限验证map 里设置权限数据
	 */
	@SuppressWarnings("unchecked")
	public static void putPermission(String key,Object value) {
		// The nested map is created on first use and stored back each time; whatever sits under
		// PERMISSION_KEY is assumed to be a map, otherwise the cast throws ClassCastException.
		Map<String, Object> map = (Map<String, Object>) RpcContext.getContext().getMap().get(Constants.PERMISSION_KEY);
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(key, value);
		RpcContext.getContext().getMap().put(Constants.PERMISSION_KEY, map);
	}
	
	/**
	 * 获取权限
	 */
	public static String getPermission(String key) {
		Object data = getPermissionObject(key);
		if (data != null) {
			return data.toString();
		}else {
			return "";
		}
	}
	/**
	 * 获取权限
	 */
	@SuppressWarnings("unchecked")
	public static Object getPermissionObject(String key) {
		Map<String, Object> map = (Map<String, Object>) RpcContext.getContext().getMap().get(Constants.PERMISSION_KEY);
		if (map != null) {
			return map.get(key);
		}
		return null;
	}
	
	/**
	 * 清除权限数据
	 */
	@SuppressWarnings("unchecked")
	public static void removePermission(String key) {
		Map<String, Object> map = (Map<String, Object>) RpcContext.getContext().getMap().get(Constants.PERMISSION_KEY);
		// With no permission map yet, removal does nothing.
		if (map != null) {
			map.remove(key);
		}
	}
	
}
