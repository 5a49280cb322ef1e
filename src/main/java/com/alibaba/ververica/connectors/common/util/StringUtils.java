package com.alibaba.ververica.connectors.common.util;

/**
 * String helpers of the connectors.
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
