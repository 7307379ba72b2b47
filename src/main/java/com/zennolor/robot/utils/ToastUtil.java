/*
 * Shows a short centred toast using the app's own layout, and reads the screen width from the
 * current display metrics.
 */
package com.zennolor.robot.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.robot.R;

public class ToastUtil {

	/**
	 * Shows the words in the common_toast layout, centred on the screen.
	 */
	public static void showCustomToast(String words, Context context) {
		// With no parent, the root layout parameters of common_toast are not applied.
		View view = LayoutInflater.from(context).inflate(R.layout.common_toast, null);
		((TextView) view.findViewById(R.id.toast_text)).setText(words);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	/**
	 * Screen width in pixels.
	 */
	public static int screenWidth(Context context) {
		// The width follows the current orientation, so it changes after a rotation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
