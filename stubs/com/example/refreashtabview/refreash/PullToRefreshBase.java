// Stand-in for the pull-to-refresh library's PullToRefreshBase (com.example.refreashtabview.refreash): a scrollable view that refreshes when pulled past its top and loads more when pulled past its end.
package com.example.refreashtabview.refreash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds the scrollable view T. A vertical drag that goes on for at least 40dp while T shows its
 * very top asks for onPullDownToRefresh; one upwards while T shows its very end asks for
 * onPullUpToRefresh. The request is made when the finger is lifted, at most once per drag.
 * onRefreshComplete() hides the refreshing indicator.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Drag progress seen by one receiver of the touch events (each has its own coordinates). */
	private static final class Drag {
		boolean active;
		float lastY;
		float down;
		float up;
	}

	private static final int PULL_DISTANCE_DP = 40;

	private final T refreshableView;
	private final int pullDistance;
	private final Drag outerDrag = new Drag();
	private final Drag innerDrag = new Drag();
	private boolean requestedThisDrag;
	private OnRefreshListener2<T> onRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Events dispatched straight to the inner view are seen here; those dispatched to this
		// container are seen in dispatchTouchEvent too, and the request is made only once.
		refreshableView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				track(innerDrag, event);
				return false;
			}
		});
	}

	/** Creates the inner view; called from the constructor, so it must not use subclass fields. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the inner view shows its very top, so a drag down is a pull. */
	protected abstract boolean isReadyForPullStart();

	/** True when the inner view shows its very end, so a drag up is a pull. */
	protected abstract boolean isReadyForPullEnd();

	/** Shows (pullDown true: at the top, false: at the end) or hides (null) the working indicator. */
	protected abstract void showRefreshing(Boolean pullDown);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener = listener;
	}

	/** The refresh or load asked for has finished: hides the indicator. */
	public void onRefreshComplete() {
		showRefreshing(null);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		track(outerDrag, event);
		return super.dispatchTouchEvent(event);
	}

	private void track(Drag drag, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			drag.active = true;
			drag.lastY = event.getY();
			drag.down = 0;
			drag.up = 0;
			requestedThisDrag = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (!drag.active) {
				break;
			}
			float y = event.getY();
			float dy = y - drag.lastY;
			drag.lastY = y;
			if (dy > 0) {
				drag.up = Math.max(0, drag.up - dy);
				if (isReadyForPullStart()) {
					drag.down += dy;
				}
			} else if (dy < 0) {
				drag.down = Math.max(0, drag.down + dy);
				if (isReadyForPullEnd()) {
					drag.up -= dy;
				}
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				drag.active = false;
				if (drag.down >= pullDistance && drag.down >= drag.up) {
					requestRefresh(true);
				} else if (drag.up >= pullDistance) {
					requestRefresh(false);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			drag.active = false;
			break;
		default:
			break;
		}
	}

	private void requestRefresh(boolean pullDown) {
		if (requestedThisDrag || onRefreshListener == null) {
			return;
		}
		requestedThisDrag = true;
		showRefreshing(pullDown);
		if (pullDown) {
			onRefreshListener.onPullDownToRefresh(this);
		} else {
			onRefreshListener.onPullUpToRefresh(this);
		}
	}
}
