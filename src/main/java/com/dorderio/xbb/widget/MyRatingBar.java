/*
 * Wraps an editable RatingBar inflated from a layout, fixing its height at 42 dp and snapping
 * input to whole stars. Each public method forwards to that inner bar, which initView must create
 * first.
 */
package com.dorderio.xbb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.dorderio.xbb.R;

public class MyRatingBar extends LinearLayout {

	private RatingBar ratingBar;

	public MyRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_myratingbar, null);
		ratingBar = (RatingBar) view.findViewById(R.id.myRatingBar);

		// Reads the params the inflated layout gave the bar, so only the height is replaced and
		// its other settings stay.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ratingBar
				.getLayoutParams();

		float scale = context.getResources().getDisplayMetrics().density;
		// Converts 42 dp to pixels, rounding to nearest: at density 1.5, 42 * 1.5 + 0.5 = 63.5,
		// truncated to 63.
		int height = (int) (42 * scale + 0.5f);
		linearParams.height = height;

		ratingBar.setLayoutParams(linearParams);
		ratingBar.setIsIndicator(false);
		addView(view);
		// A step size of 1 limits touch input to whole stars.
		ratingBar.setStepSize(1);
	}

	/**
	 * 等同调用RatingBar的setOnRatingBarChangeListener
	 * 
	 * @param listener
	 */
	public void setOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener) {

		ratingBar.setOnRatingBarChangeListener(listener);
	}

	/**
	 * 等同调用RatingBar的setRating
	 * 
	 * @param num
	 */
	public void setRating(float num) {
		ratingBar.setRating(num);
	}
	/**
	 * 等同调用RatingBar的setRating
	 * 
	 * @param num
	 */
	public void setRating(int num) {
		ratingBar.setRating(num);
	}

	/**
	 * 等同调用RatingBar的getRating
	 * 
	 */
	public float getRating() {
		return ratingBar.getRating();
	}

	/**
	 * 等同调用RatingBar的setIsIndicator
	 * 
	 */
	public void setIsIndicator(boolean isIndicator) {
		ratingBar.setIsIndicator(isIndicator);
	}
}
