/*
 * Forwards a tagged debug message to Util.Log unchanged.
 */
package com.caldevik.common.page;

public class LogUtils {

	public static void LOGD(String tag, String message) {
		Util.Log(tag, message);
	}
}
