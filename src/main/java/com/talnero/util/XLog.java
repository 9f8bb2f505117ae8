/*
 * Wraps android.util.Log: info and log use a fixed tag, while warn and error use the caller
 * class's simple name as the tag; a null msg prints as "null".
 */
package com.talnero.util;

import android.util.Log;

/**
 * 日志输出工具, 统一写到android.util.Log
 */
public class XLog {
	private static final String TAG = "talnero";

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void warn(String msg, Class<?> cls) {
		Log.w(cls.getSimpleName(), String.valueOf(msg));
	}

	public static void error(String msg, Class<?> cls) {
		Log.e(cls.getSimpleName(), String.valueOf(msg));
	}
}
