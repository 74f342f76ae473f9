/*
 * Treats a null string and the empty string alike as empty.
 */
package com.yl.ylapp;

public class StringUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.equals("");
	}
}
