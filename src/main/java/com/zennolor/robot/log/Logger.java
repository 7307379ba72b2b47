package com.zennolor.robot.log;

import android.util.Log;

/**
 * The app's log calls, passed on to android.util.Log.
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
