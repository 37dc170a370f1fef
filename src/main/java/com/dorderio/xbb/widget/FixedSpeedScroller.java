package com.dorderio.xbb.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the same time. HomeFragment puts one into ViewPager's private
 * mScroller field by reflection, so every page change of the banner takes mDuration ms, whatever
 * duration ViewPager asks for.
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * Starts at Scroller's own default of 250 ms until setmDuration is called.
	 */
	private int mDuration = 250;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration ViewPager computed is replaced by the fixed one.
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	public void setmDuration(int time) {
		mDuration = time;
	}

	public int getmDuration() {
		return mDuration;
	}
}
