package com.dorderio.xbb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The ScrollView of the case editors. While flag is 1 (the record button is held) it neither
 * intercepts nor handles touches. The press on the record button is then not turned into a
 * scroll, and because nothing in the window consumes it, the move and release reach the
 * activity's onTouchEvent, which ends or cancels the recording. At 0 it scrolls as usual.
 */
public class MyScrollView extends ScrollView {

	private int flag = 0;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 1 while recording, 0 when recording ends or is cancelled.
	 */
	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (flag == 1) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (flag == 1) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
