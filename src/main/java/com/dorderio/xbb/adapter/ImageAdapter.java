package com.dorderio.xbb.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Banner pages of the home screen. HomeFragment moves the pager on with currentItem++ and never
 * wraps it, so with more than one banner the adapter reports a practically endless count and page
 * n shows view n % size (the dots use position % count the same way). The same view serves every
 * page that maps to it; it is moved to the newest of them. HomeFragment doubles a list of two
 * banners to four views, so the three pages a ViewPager keeps alive never share a view then. A
 * single banner is one page that does not scroll.
 */
public class ImageAdapter extends PagerAdapter {

	private ArrayList<ImageView> views;

	public ImageAdapter(ArrayList<ImageView> views) {
		this.views = (views == null ? new ArrayList<ImageView>() : views);
	}

	@Override
	public int getCount() {
		if (views.size() <= 1) {
			return views.size();
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = views.get(position % views.size());
		// The view may still be attached for a page that is about to be destroyed.
		ViewParent vp = view.getParent();
		if (vp != null) {
			((ViewGroup) vp).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Nothing is removed here: the view may already serve another page (see instantiateItem),
		// and the views are kept for reuse anyway.
	}
}
