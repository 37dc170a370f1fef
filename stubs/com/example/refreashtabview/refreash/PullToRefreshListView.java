// Stand-in for the pull-to-refresh library's PullToRefreshListView (com.example.refreashtabview.refreash): a ListView with pull-down refresh and pull-up load-more.
package com.example.refreashtabview.refreash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The inner ListView gets the XML attributes of this view (divider, selector, ...) and always has
 * one header row (the refresh indicator) and one footer row (the load-more indicator); neither is
 * selectable and both take no room while idle. Item clicks go to the ListView's own listener, so
 * a position counts that header row (adapter item = position - 1) and the id is the adapter's id
 * for the row (-1 for header and footer rows).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private final TextView headerLabel;
	private final TextView footerLabel;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ListView listView = getRefreshableView();
		headerLabel = newLabel(context, "正在刷新...");
		footerLabel = newLabel(context, "正在加载...");
		listView.addHeaderView(wrap(context, headerLabel), null, false);
		listView.addFooterView(wrap(context, footerLabel), null, false);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// The attributes are this view's: the list must not share its id or hide with it.
		listView.setId(android.R.id.list);
		listView.setVisibility(View.VISIBLE);
		return listView;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getListPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		int childCount = listView.getChildCount();
		if (childCount == 0) {
			return true;
		}
		// The last data row (count - 2) or the footer (count - 1) is laid out and ends inside the list.
		if (listView.getLastVisiblePosition() < listView.getCount() - 2) {
			return false;
		}
		View last = listView.getChildAt(childCount - 1);
		return last.getBottom() <= listView.getHeight() - listView.getListPaddingBottom();
	}

	@Override
	protected void showRefreshing(Boolean pullDown) {
		headerLabel.setVisibility(Boolean.TRUE.equals(pullDown) ? View.VISIBLE : View.GONE);
		footerLabel.setVisibility(Boolean.FALSE.equals(pullDown) ? View.VISIBLE : View.GONE);
	}

	private static TextView newLabel(Context context, String text) {
		TextView label = new TextView(context);
		label.setText(text);
		label.setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
		label.setPadding(pad, pad, pad, pad);
		label.setVisibility(View.GONE);
		return label;
	}

	/** A row that is 0 high while the label inside is GONE. */
	private static View wrap(Context context, TextView label) {
		FrameLayout row = new FrameLayout(context);
		row.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
