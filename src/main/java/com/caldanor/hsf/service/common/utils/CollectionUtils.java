/*
 * Compares class arrays element by element, treating null like an empty array.
 */
package com.caldanor.hsf.service.common.utils;

/**
 * 集合、数组工具
 */
public class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * 两个类型数组是否逐个相同（null 与空数组视为相同）
	 */
	public static boolean isSameClassArray(Class<?>[] a, Class<?>[] b) {
		int lenA = a == null ? 0 : a.length;
		int lenB = b == null ? 0 : b.length;
		if (lenA != lenB) {
			return false;
		}
		for (int i = 0; i < lenA; i++) {
			// != compares Class identity, so two classes with the same name from different class
			// loaders count as different.
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}
}
