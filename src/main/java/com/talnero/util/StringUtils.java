/*
 * Uses a whole-string regex match, and null returns false.
 */
package com.talnero.util;

/**
 * 字符串校验工具
 */
public class StringUtils {
	/**
	 * 11位大陆手机号码: 1开头, 第二位3-9
	 */
	public static boolean isMobileNumber(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
