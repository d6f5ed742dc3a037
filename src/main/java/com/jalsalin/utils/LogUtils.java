/*
 * Wraps android.util.Log so that it writes only when Constants.DEBUG_MODE is true; String.valueOf
 * logs a null message as the text "null".
 */
package com.jalsalin.utils;

import android.util.Log;

import com.jalsalin.module.Constants;

/**
 * 日志工具，仅在调试模式下输出
 */
public class LogUtils {

	private static final String TAG = "jalsalin";

	public static void i(String tag, String msg) {
		if (Constants.DEBUG_MODE) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void e(String msg) {
		if (Constants.DEBUG_MODE) {
			Log.e(TAG, String.valueOf(msg));
		}
	}
}
