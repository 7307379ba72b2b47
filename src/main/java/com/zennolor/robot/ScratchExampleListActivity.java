/*
 * Shows a paged list of example items, three to a page, each with a picture, a name and a play
 * button. onCreate builds one inflated page view per group of three items into verticalViews,
 * hands that list to VerticalAdapter for the ViewPager, and draws a page indicator through
 * setupViews whenever the page changes. Every clickable view shares onClick, which tells the two
 * kinds of view apart by their tag. A name or picture opens WebViewControlActivity with a page
 * type and finishes this screen. A play button opens PlayVideoActivity with the item index and
 * keeps this screen open.
 */
package com.zennolor.robot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.robot.log.Logger;
import com.zennolor.robot.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class ScratchExampleListActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "zfzn";
	/**
	 * sumPage is set once in onCreate from the final item count, and pageIndex follows the
	 * ViewPager's selected page; setupViews reads both.
	 */
	private int sumPage = 0, pageIndex = 0;
	private List<View> verticalViews = new ArrayList<View>();
	/**
	 * Instance-initializer list of name string id and background drawable pairs; the list position
	 * of each item becomes its play button's tag.
	 */
	private List<ModelItem> modelArr = new ArrayList<ModelItem>() {
		{
			add(new ModelItem(R.string.example_app_apply, R.drawable.task0));
			add(new ModelItem(R.string.example_move_normal, R.drawable.task0));
			add(new ModelItem(R.string.example_move_turn, R.drawable.task0));
			add(new ModelItem(R.string.example_math_control, R.drawable.task0));
			add(new ModelItem(R.string.example_avod, R.drawable.task0));
			add(new ModelItem(R.string.example_hand, R.drawable.task0));
		}
	};
	private VerticalAdapter mAdapter;
	private ViewPager mViewPager;
	private LinearLayout mPaginationContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scratch_example_list);

		// For this channel the item at index 3 (math_control) goes first, shifting later items
		// down, so remove(4) then drops hand, leaving four items.
		if (((RobotApplication) getApplication()).getChannelNo().equals("90001")) {
			modelArr.remove(3);
			modelArr.remove(4);
		}

		// Ceiling division by three: six items give 2 pages, and four items give 1 + 1 = 2.
		sumPage = modelArr.size() / 3 + ((modelArr.size() % 3 == 0) ? 0 : 1);

		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RobotApplication) getApplication()).playAudio("click.mp3");
				finish();
			}
		});

		mPaginationContainer = (LinearLayout) findViewById(R.id.pageination_container);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		View convertView = null;
		ImageView exampleIv;
		ImageView playIv;
		TextView exampleNameTv;
		// Each page holds three examples; example views are tagged with the name
		// resource id, play buttons with the item index.
		for (int i = 0; i < modelArr.size(); i++) {
			// Slot 0 inflates a fresh page and slots 1 and 2 fill the same convertView, so a page
			// always starts at an index that is a multiple of three; unused slots on a last
			// partial page are never made visible here.
			switch (i % 3) {
			case 0:
				convertView = getLayoutInflater().inflate(R.layout.example_pager_item,
						null);
				exampleIv = (ImageView) convertView.findViewById(R.id.example0);
				exampleIv.setVisibility(View.VISIBLE);
				exampleIv.setTag(modelArr.get(i).getModelResName());
				exampleIv.setOnClickListener(this);
				exampleIv.setBackgroundResource(modelArr.get(i)
						.getModelResBackground());

				playIv = (ImageView) convertView
						.findViewById(R.id.play_video_one);
				playIv.setTag(i);
				playIv.setVisibility(View.VISIBLE);
				playIv.setOnClickListener(this);

				exampleNameTv = (TextView) convertView
						.findViewById(R.id.example_name0);
				exampleNameTv.setVisibility(View.VISIBLE);
				exampleNameTv.setText(modelArr.get(i).getModelResName());
				exampleNameTv.setTag(modelArr.get(i).getModelResName());
				exampleNameTv.setOnClickListener(this);
				break;
			case 1:
				exampleIv = (ImageView) convertView.findViewById(R.id.example1);
				exampleIv.setVisibility(View.VISIBLE);
				exampleIv.setTag(modelArr.get(i).getModelResName());
				exampleIv.setOnClickListener(this);
				exampleIv.setBackgroundResource(modelArr.get(i)
						.getModelResBackground());

				playIv = (ImageView) convertView
						.findViewById(R.id.play_video_two);
				playIv.setTag(i);
				playIv.setVisibility(View.VISIBLE);
				playIv.setOnClickListener(this);

				exampleNameTv = (TextView) convertView
						.findViewById(R.id.example_name1);
				exampleNameTv.setVisibility(View.VISIBLE);
				exampleNameTv.setText(modelArr.get(i).getModelResName());
				exampleNameTv.setTag(modelArr.get(i).getModelResName());
				exampleNameTv.setOnClickListener(this);
				break;
			case 2:
				exampleIv = (ImageView) convertView.findViewById(R.id.example2);
				exampleIv.setVisibility(View.VISIBLE);
				exampleIv.setTag(modelArr.get(i).getModelResName());
				exampleIv.setOnClickListener(this);
				exampleIv.setBackgroundResource(modelArr.get(i)
						.getModelResBackground());

				playIv = (ImageView) convertView
						.findViewById(R.id.play_video_three);
				playIv.setTag(i);
				playIv.setVisibility(View.VISIBLE);
				playIv.setOnClickListener(this);

				exampleNameTv = (TextView) convertView
						.findViewById(R.id.example_name2);
				exampleNameTv.setVisibility(View.VISIBLE);
				exampleNameTv.setText(modelArr.get(i).getModelResName());
				exampleNameTv.setTag(modelArr.get(i).getModelResName());
				exampleNameTv.setOnClickListener(this);
				break;
			default:
				break;
			}
			// The page is added when it is first inflated; later slots still change the same view
			// object, so the stored page ends up complete.
			if ((i % 3) == 0) {
				verticalViews.add(convertView);
			}
		}

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "onPageSelected position= " + position);
				pageIndex = position;
				setupViews();
			}
		});
		mAdapter = new VerticalAdapter(verticalViews);
		mViewPager.setAdapter(mAdapter);
		setupViews();
	}

	/**
	 * Holds a string resource id for the name and a drawable resource id for the background; the
	 * name id doubles as the click tag.
	 */
	class ModelItem {
		private int modelResName;
		private int modelResBackground;

		public ModelItem(int modelResName, int modelResBackground) {
			this.modelResName = modelResName;
			this.modelResBackground = modelResBackground;
		}

		public int getModelResName() {
			return modelResName;
		}

		public int getModelResBackground() {
			return modelResBackground;
		}
	}

	/**
	 * Rebuilds the indicator from scratch on each call, since removeAllViews clears the previous
	 * dots first.
	 */
	private void setupViews() {
		int activeColor = getResources().getColor(R.color.nav_regular);
		int normalColor = getResources().getColor(
				R.color.page_indicator_regular);
		mPaginationContainer.removeAllViews();
		// A negative index is reset to 1, not 0.
		if (pageIndex < 0) {
			pageIndex = 1;
		}
		if (sumPage < 0) {
			sumPage = 1;
		}
		Log.i(TAG, "DrawPageIndicator, pageIndex=" + pageIndex + ", sumPage="
				+ sumPage);
		// With a single page no indicator is drawn, so the container stays empty.
		if (sumPage > 1) {
			ImageUtil.DrawPageIndicator(mPaginationContainer, pageIndex,
					sumPage, activeColor, normalColor);
		}
	}

	/**
	 * Serves the prebuilt page views directly; nothing is recycled, so every page stays in memory
	 * for the life of the activity.
	 */
	class VerticalAdapter extends PagerAdapter {
		List<View> mListViews;

		public VerticalAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	@Override
	public void onClick(View v) {
		((RobotApplication) getApplication()).playAudio("click.mp3");
		// Tags are ints (resource ids or list indices), read back through their string form.
		int resIdItem =Integer.valueOf( v.getTag().toString());
		// App resource ids are large values, so small item indices never match a case and reach
		// default.
		switch (resIdItem) {
		case R.string.example_app_apply:
			openExampleWebView(6);
			break;
		case R.string.example_avod:
			openExampleWebView(3);
			break;
		case R.string.example_hand:
			openExampleWebView(4);
			break;
		case R.string.example_math_control:
			openExampleWebView(2);
			break;
		case R.string.example_move_normal:
			openExampleWebView(0);
			break;
		case R.string.example_move_turn:
			openExampleWebView(1);
			break;
		case R.string.example_touch:
			openExampleWebView(5);
			break;
		default:
			// Not a name resource id: the tag is the index of a play button
			startPlayVideo(resIdItem);
			break;
		}
	}

	/**
	 * The index is passed as the "type" extra, so it follows the current order of modelArr,
	 * including after the channel-based removals.
	 */
	private void startPlayVideo(int itemIndex) {
		Intent intent = new Intent(ScratchExampleListActivity.this,PlayVideoActivity.class);
		intent.putExtra("type", itemIndex);
		startActivity(intent);
	}

	/**
	 * Only logs teardown; the page views are released along with the activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestroy");
	}

	/**
	 * Finishing here means going back from the web view does not return to this list.
	 */
	private void openExampleWebView(int type) {
		Intent intent = new Intent(ScratchExampleListActivity.this, WebViewControlActivity.class);
		intent.putExtra("page_type", type);
		startActivity(intent);
		finish();
	}
}
