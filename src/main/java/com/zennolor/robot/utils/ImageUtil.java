package com.zennolor.robot.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

public class ImageUtil {

	/**
	 * The folder of that name in the app's files dir, created when missing.
	 */
	public static String getFilePath(Context context, String name) {
		File dir = new File(context.getFilesDir(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Adds one round dot per page to the container; the dot of the current page (0-based) takes
	 * activeColor, the others normalColor. Both are colour values, not resource ids.
	 */
	public static void DrawPageIndicator(LinearLayout container, int page, int pages,
			int activeColor, int normalColor) {
		float density = container.getResources().getDisplayMetrics().density;
		int size = (int) (8 * density);
		int margin = (int) (4 * density);
		for (int i = 0; i < pages; i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == page ? activeColor : normalColor);
			View view = new View(container.getContext());
			view.setBackground(dot);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			container.addView(view, params);
		}
	}
}
