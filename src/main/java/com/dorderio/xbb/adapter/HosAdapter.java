package com.dorderio.xbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.R;
import com.dorderio.xbb.model.Hospital;

import java.util.List;

/**
 * Rows of the hospital lists (HosActivity, HosFragment). The list comes sorted by sort letter;
 * the first row of each letter shows the letter as a group title above the hospital.
 */
public class HosAdapter extends LetterAdapter<Hospital> {

	private ImageLoader mImageLoader;

	public HosAdapter(Context context, List<Hospital> list, ImageLoader mImageLoader) {
		super(context, list);
		this.mImageLoader = mImageLoader;
	}

	@Override
	protected String getName(Hospital item) {
		return item.getName();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.hos_item, null);
			holder = new ViewHolder();
			holder.tvLetter = (TextView) convertView.findViewById(R.id.tv_catalog);
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_item_logo);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Hospital hos = list.get(position);
		showLetter(holder.tvLetter, position);
		holder.tvName.setText(hos.getName());
		setImage(holder.ivLogo, hos.getLogo(), R.drawable.hos_logo);
		return convertView;
	}

	private void setImage(ImageView image, String url, int defaultImg) {
		if (url == null || url.equals("") || mImageLoader == null) {
			// Also clears an image left on a recycled row.
			image.setImageResource(defaultImg);
			return;
		}
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(image,
				defaultImg, defaultImg);
		mImageLoader.get(url, listener);
	}

	class ViewHolder {
		TextView tvLetter;
		ImageView ivLogo;
		TextView tvName;
	}
}
