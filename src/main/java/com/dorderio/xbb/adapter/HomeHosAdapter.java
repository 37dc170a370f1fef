/*
 * Shows hospitals as rows with a cover photo, a logo and a name, loading both images through the
 * shared Volley ImageLoader. getView recycles rows through ViewHolder and calls setImage for each
 * image, passing a different placeholder for the photo and for the logo.
 */
package com.dorderio.xbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.R;
import com.dorderio.xbb.model.Hospital;

import java.util.List;

public class HomeHosAdapter extends BaseAdapter {

	private List<Hospital> list;
	private Context context;
	protected RequestQueue mQueue;
	private ImageLoader mImageLoader;

	public HomeHosAdapter(List<Hospital> list, Context context,
			RequestQueue mQueue, ImageLoader mImageLoader) {
		this.list = list;
		this.context = context;
		this.mQueue = mQueue;
		this.mImageLoader = mImageLoader;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		return (position < list.size() ? list.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.hos_head_view, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.iv_hos);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tv_de_name);
			holder.logo = (ImageView) convertView.findViewById(R.id.iv_hos_logo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// list.get is used directly here, so unlike getItem it throws for a position past the end.
		Hospital hos = list.get(position);
		setImage(holder.imageView,hos.getPhoto(),R.drawable.hos_image );
		setImage(holder.logo,hos.getLogo(),R.drawable.hos_logo);
		holder.textView.setText(hos.getName());
		return convertView;
	}
	
	/**
	 * The listener shows defaultImg before the response arrives and on error, then the bitmap on
	 * success; with no size arguments, Volley decodes the image at full size.
	 */
	private void setImage(ImageView image, String url,int defaultImg){
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(
				image, defaultImg,defaultImg);
		mImageLoader.get(url, listener);
	}

	class ViewHolder {
		ImageView imageView;
		ImageView logo;
		TextView textView;
	}

}
