/*
 * Draggable floating view showing a battery percentage, a progress bar and a charging label. The
 * constructor inflates the layout and records its declared size in static fields. The owner must
 * pass the window LayoutParams to setParams before the first drag, because every move writes new x
 * and y into them and hands them back to WindowManager. updatePercentValue redraws the contents
 * from a numeric string and a charging code.
 */
package com.zennolor.robot.floatingview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.robot.R;

/**
 * 悬浮窗的控件
 */
public class FloatWindowSmallView extends RelativeLayout {
	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int viewWidth;
	/**
	 * 记录小悬浮窗的高度
	 */
	public static int viewHeight;
	/**
	 * 用于更新小悬浮窗的位置
	 */
	private WindowManager windowManager;
	/**
	 * 小悬浮窗的参数
	 */
	private WindowManager.LayoutParams mParams;
	/**
	 * 记录当前手指位置在屏幕上的横坐标值
	 */
	private float mRawX;
	/**
	 * 记录当前手指位置在屏幕上的纵坐标值
	 */
	private float mRawY;
	/**
	 * 记录手指按下时在小悬浮窗的X坐标值
	 */
	private float mStartX;
	/**
	 * 记录手指按下时在小悬浮窗的Y坐标值
	 */
	private float mStartY;
	/**
	 * 小悬浮窗的进度条
	 */
	private ProgressBar progress;
	/**
	 * 小悬浮窗的显示控件
	 */
	private TextView percentView;
	/**
	 * 小悬浮窗的充电提示
	 */
	private TextView power_charging;

	/**
	 * 用于控制拖动悬浮窗
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw coordinates are relative to the screen and are taken on every event, so ACTION_MOVE
		// and ACTION_UP can place the window.
		mRawX = event.getRawX();
		mRawY = event.getRawY();
		switch (event.getAction()) {
		// On down, getX and getY give the finger's offset inside the view; keeping it stops the
		// window from jumping to put its corner under the finger.
		case MotionEvent.ACTION_DOWN:
			// 手指按下时记录必要数据
			mStartX = event.getX();
			mStartY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			updateViewPosition();
			break;
		case MotionEvent.ACTION_UP:
			updateViewPosition();
			// 将手指抬起时的坐标重置
			mStartX = 0;
			mStartY = 0;
			break;
		default:
			break;
		}
		// Always consumes the event, so touches are never passed on and no click handling runs.
		return true;
	}
	public FloatWindowSmallView(Context context) {
		super(context);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	    LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
		View view = findViewById(R.id.small_window_layout);
		power_charging = (TextView)view.findViewById(R.id.power_charging);
		percentView = (TextView) view.findViewById(R.id.percent);
		progress = (ProgressBar)view.findViewById(R.id.progress);
		// These are the sizes declared on the layout root, not measured ones. Being static, they
		// are set by the most recently constructed view.
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
	}
	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}
	public void updatePercentValue(String percentVal,String charging) {
		// Integer.valueOf throws NumberFormatException for text that is not a whole number, such
		// as "" or "85%".
		int percent = Integer.valueOf(percentVal);
		percentView.setText(percent + "%");
		// The low-power drawable is used only at 10% or less while not charging: "8" with "02"
		// gives the low bar, while "8" with "01" gives the normal one.
		if(percent <= 10 && !"01".equals(charging)){
			Drawable drawable= getResources().getDrawable(R.drawable.power_less_progress_bar);
		    progress.setProgressDrawable(drawable);
		}else{
			Drawable drawable= getResources().getDrawable(R.drawable.power_progress_bar);
		    progress.setProgressDrawable(drawable);
		}
		// While charging, the percentage is hidden and the bar keeps its previous progress, since
		// setProgress runs only in the other branch.
		if("01".equals(charging)){
			power_charging.setVisibility(View.VISIBLE);
			percentView.setVisibility(View.GONE);
		}else{
			power_charging.setVisibility(View.GONE);
			percentView.setVisibility(View.VISIBLE);
			progress.setProgress(percent);
		}
	}
	/**
	 * 更新小悬浮窗在屏幕中的位置
	 */
	private void updateViewPosition() {
		// Top-left is the screen point minus the grip offset: raw 300,500 with an offset of 20,10
		// puts the window at 280,490. mParams must already be set through setParams.
		mParams.x = (int) (mRawX - mStartX);
		mParams.y = (int) (mRawY - mStartY);
		windowManager.updateViewLayout(this, mParams);
	}

}
