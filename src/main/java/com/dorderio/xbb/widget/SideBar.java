package com.dorderio.xbb.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index at the right of the hospital, department and disease lists. It draws the
 * letters given to setLetters from top to bottom. Touching or sliding over it picks the letter under
 * the finger, tells the listener (once per change of letter) and shows the letter in the overlay
 * TextView; lifting the finger hides the overlay again.
 */
public class SideBar extends View {

	/**
	 * At most this many letter slots share the height. With fewer letters each keeps the same
	 * slot height and the column is centred, so a short index does not spread over the screen.
	 */
	private static final int MIN_SLOTS = 27;

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private String[] letters = new String[0];
	/**
	 * Index of the letter under the finger, -1 when not touched.
	 */
	private int choose = -1;
	private Paint paint = new Paint();
	private TextView mTextDialog;

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The letters to show, in order. null shows nothing.
	 */
	public void setLetters(String[] letters) {
		this.letters = (letters == null ? new String[0] : letters);
		choose = -1;
		invalidate();
	}

	/**
	 * The overlay that shows the touched letter. It is made visible while touching and invisible
	 * afterwards.
	 */
	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	private float getSlotHeight() {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		return height / (float) Math.max(letters.length, MIN_SLOTS);
	}

	private float getColumnTop() {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		return getPaddingTop() + (height - getSlotHeight() * letters.length) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.length == 0) {
			return;
		}
		float slot = getSlotHeight();
		float top = getColumnTop();
		float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				13, getResources().getDisplayMetrics());
		paint.setTextSize(Math.min(maxSize, slot * 0.8f));
		Paint.FontMetrics fm = paint.getFontMetrics();
		float x = getWidth() / 2f;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#00b9ed") : Color
					.parseColor("#808080"));
			// Baseline that centres the text in its slot.
			float y = top + slot * i + slot / 2 - (fm.ascent + fm.descent) / 2;
			canvas.drawText(letters[i], x, y, paint);
		}
	}

	/**
	 * The letter slot under y, clamped to the first or last letter above or below the column.
	 */
	private int indexAt(float y) {
		float slot = getSlotHeight();
		if (slot <= 0) {
			return 0;
		}
		int index = (int) Math.floor((y - getColumnTop()) / slot);
		if (index < 0) {
			index = 0;
		} else if (index >= letters.length) {
			index = letters.length - 1;
		}
		return index;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (letters.length == 0) {
			return super.dispatchTouchEvent(event);
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			// Down and move: a light shade behind the index while it is held.
			setBackgroundColor(Color.parseColor("#33000000"));
			int index = indexAt(event.getY());
			if (index != choose) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[index]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		return true;
	}

	/**
	 * 触摸字母变化的回调
	 */
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
