package com.dorderio.xbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.R;

import java.util.List;

/**
 * Read-only picture grid of a case (CaseDetailActivity): one cell per image URL, loaded through
 * Volley. Unlike AddImageGridAdapter there is no "add" cell.
 */
public class ImageGridAdapter extends BaseAdapter {

	private List<String> list;
	private Context context;
	protected RequestQueue mQueue;
	private ImageLoader mImageLoader;

	public ImageGridAdapter(List<String> list, Context context,
			RequestQueue mQueue, ImageLoader mImageLoader) {
		this.list = list;
		this.context = context;
		this.mQueue = mQueue;
		this.mImageLoader = mImageLoader;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return (position >= 0 && position < getCount()) ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// The same cell as the editable grid.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.add_image_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String url = list.get(position);
		if (url == null || url.equals("") || mImageLoader == null) {
			holder.imageView.setImageResource(R.drawable.hos_image);
		} else {
			// The same placeholder is used while loading and on failure. Decoded to fit 450 by
			// 800, like the editable grid.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					holder.imageView, R.drawable.hos_image, R.drawable.hos_image);
			mImageLoader.get(url, listener, 450, 800);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
	}
}
