package com.zennolor.robot.debug;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Default uncaught-exception handler: writes the stack trace to files/crash/crash-&lt;time&gt;.log,
 * then hands the exception on to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler hand on to itself.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashLog(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashLog(Throwable ex) {
		PrintWriter pw = null;
		try {
			File dir = new File(mContext.getFilesDir(), "crash");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, "crash-" + System.currentTimeMillis() + ".log");
			pw = new PrintWriter(new FileWriter(file));
			ex.printStackTrace(pw);
		} catch (Exception e) {
			Log.e(TAG, "saving the crash log failed", e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
}
