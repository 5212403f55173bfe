/*
 * Checks and parses numeric strings and renders stack traces as text. isInteger pairs a digit
 * regex with Integer.parseInt so values outside int range are rejected, while isNum only matches a
 * decimal pattern without parsing.
 */
package com.caldanor.hsf.service.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

	private static final Pattern INT_PATTERN = Pattern.compile("^[-+]?\\d+$");

	/**
	 * Digits are required on at least one side of the point: 5. and .5 match, while . and 1e3 do
	 * not.
	 */
	private static final Pattern NUM_PATTERN = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)$");

	private StringUtils() {
	}

	/**
	 * 是否为 int 范围内的整数（null 和空串返回 false）
	 */
	public static boolean isInteger(String str) {
		if (str == null || !INT_PATTERN.matcher(str).matches()) {
			return false;
		}
		try {
			// The regex alone accepts 2147483648; parseInt rejects it, so the method returns
			// false.
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 转为整数，非整数抛出 NumberFormatException
	 */
	public static int parseInteger(String str) {
		return Integer.parseInt(str);
	}

	/**
	 * 是否为十进制数字，如 12、-3.5、.5（null 和空串返回 false）
	 */
	public static boolean isNum(String str) {
		return str != null && NUM_PATTERN.matcher(str).matches();
	}

	/**
	 * 转为 double，非数字抛出 NumberFormatException
	 */
	public static double parseNum(String str) {
		if (str == null) {
			throw new NumberFormatException("null");
		}
		// Double.parseDouble accepts forms that isNum rejects, such as 1e3 or NaN.
		return Double.parseDouble(str);
	}

	/**
	 * 异常的堆栈文本
	 */
	public static String toString(Throwable e) {
		StringWriter w = new StringWriter();
		PrintWriter p = new PrintWriter(w);
		// printStackTrace also writes the chained causes, so the text includes each cause's trace.
		e.printStackTrace(p);
		p.flush();
		return w.toString();
	}
}
