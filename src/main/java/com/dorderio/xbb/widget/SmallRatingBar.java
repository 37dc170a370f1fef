/*
 * Wraps a RatingBar inflated from its own layout as a read-only display 21 dp tall. Each public
 * method forwards to the inner bar, and setIsIndicator(false) lets it take touches again.
 */
package com.dorderio.xbb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.dorderio.xbb.R;

public class SmallRatingBar extends LinearLayout {

	private RatingBar ratingBar;

	public SmallRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Inflated with no parent and attached by addView below; it looks up the same id that
		// MyRatingBar uses.
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_smallratingbar, null);
		ratingBar = (RatingBar) view.findViewById(R.id.myRatingBar);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ratingBar
				.getLayoutParams();

		float scale = context.getResources().getDisplayMetrics().density;
		// Converts 21 dp to pixels, rounding to nearest: at density 2, 21 * 2 + 0.5 = 42.5,
		// truncated to 42.
		int height = (int) (21 * scale + 0.5f);
		linearParams.height = height;

		ratingBar.setLayoutParams(linearParams);
		// Indicator mode shows the rating without letting the user change it; unlike MyRatingBar,
		// no step size is set here.
		ratingBar.setIsIndicator(true);
		addView(view);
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
