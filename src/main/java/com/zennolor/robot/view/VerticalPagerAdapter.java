package com.zennolor.robot.view;

import android.support.v4.view.PagerAdapter;

/**
 * Adapter for VerticalViewPager; the pages are supplied as for any PagerAdapter.
 */
public abstract class VerticalPagerAdapter extends PagerAdapter {
}
