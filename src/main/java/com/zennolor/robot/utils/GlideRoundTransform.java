/*
 * A Glide transformation that centre-crops the image to the target size. It then draws the crop
 * through a bitmap shader as a rounded rectangle on a second bitmap. Intermediate bitmaps go back
 * to the pool, or are recycled when the pool refuses them.
 */
package com.zennolor.robot.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Glide transformation: centre-crops the image, then rounds its corners by the given dp.
 */
public class GlideRoundTransform extends BitmapTransformation {

	private float radius;

	public GlideRoundTransform(Context context, int dp) {
		super(context);
		// The radius uses the system display density, not the context's. For example, 4 dp at
		// density 3 gives 12 pixels.
		radius = Resources.getSystem().getDisplayMetrics().density * dp;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Bitmap recycled = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Bitmap cropped = TransformationUtils.centerCrop(recycled, toTransform, outWidth, outHeight);
		// centerCrop may draw into the pooled bitmap; when it does not, that bitmap is returned to
		// the pool here.
		if (recycled != null && recycled != cropped && !pool.put(recycled)) {
			recycled.recycle();
		}
		if (cropped == null) {
			return null;
		}

		Bitmap result = pool.get(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(cropped, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
		paint.setAntiAlias(true);
		RectF rectF = new RectF(0f, 0f, cropped.getWidth(), cropped.getHeight());
		canvas.drawRoundRect(rectF, radius, radius, paint);
		// The input belongs to Glide, so it is pooled only when the crop is a different bitmap.
		if (cropped != toTransform && !pool.put(cropped)) {
			cropped.recycle();
		}
		return result;
	}

	@Override
	public String getId() {
		// The rounded radius keeps different radii apart in Glide's cache, for example
		// ".GlideRoundTransform12" for 12 pixels.
		return getClass().getName() + Math.round(radius);
	}
}
