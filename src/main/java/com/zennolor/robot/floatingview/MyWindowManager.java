/*
 * Holds at most one overlay power view in static fields. createSmallWindow adds it only when none
 * is showing, and removeSmallWindow takes it off and clears the field so the next create builds a
 * fresh view. The layout params are built once and then handed to every new view, so any values
 * kept in them carry over from one showing to the next. Calls that reach a missing window do
 * nothing.
 */
package com.zennolor.robot.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Adds and removes the one small power window (FloatWindowSmallView) as an overlay.
 */
public class MyWindowManager {

	private static FloatWindowSmallView smallWindow;

	private static WindowManager.LayoutParams smallWindowParams;

	public static void createSmallWindow(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		if (smallWindow == null) {
			smallWindow = new FloatWindowSmallView(context);
			// Built only on the first create; later creates reuse the same object and its x and y.
			if (smallWindowParams == null) {
				smallWindowParams = new WindowManager.LayoutParams();
				// From API 26, app overlays need TYPE_APPLICATION_OVERLAY; older versions use
				// TYPE_PHONE.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					smallWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else {
					smallWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				}
				smallWindowParams.format = PixelFormat.RGBA_8888;
				// Touches outside the view pass to the windows behind it, and the view never takes
				// key focus.
				smallWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
				smallWindowParams.width = FloatWindowSmallView.viewWidth;
				smallWindowParams.height = FloatWindowSmallView.viewHeight;
				// Starts at the right edge, half way down.
				smallWindowParams.x = screenWidth - FloatWindowSmallView.viewWidth;
				smallWindowParams.y = screenHeight / 2;
			}
			smallWindow.setParams(smallWindowParams);
			windowManager.addView(smallWindow, smallWindowParams);
		}
	}

	public static void removeSmallWindow(Context context) {
		if (smallWindow != null) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(smallWindow);
			smallWindow = null;
		}
	}

	public static boolean isWindowShowing() {
		return smallWindow != null;
	}

	/**
	 * Shows the percent (and the charging flag, "01" when charging) in the small window.
	 */
	public static void updateUsedPercent(String percent, String charging) {
		if (smallWindow != null) {
			smallWindow.updatePercentValue(percent, charging);
		}
	}
}
