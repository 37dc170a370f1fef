package com.dorderio.xbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
public class HosAdapter extends BaseAdapter {

	private List<Hospital> list;
	private Context context;
	private ImageLoader mImageLoader;

	public HosAdapter(Context context, List<Hospital> list, ImageLoader mImageLoader) {
		this.context = context;
		this.list = list;
		this.mImageLoader = mImageLoader;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers pass the row id, which is the position here. Out of range gives null.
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
		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		int section = getSectionForPosition(position);
		if (section != -1 && position == getPositionForSection(section)) {
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(hos.getLetters());
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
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

	/**
	 * The char of the sort letter at this position, -1 when the row has none.
	 */
	private int getSectionForPosition(int position) {
		String letters = list.get(position).getLetters();
		if (letters == null || letters.length() == 0) {
			return -1;
		}
		return letters.toUpperCase().charAt(0);
	}

	/**
	 * The first position whose sort letter starts with the char section, or -1 when no row does.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (getSectionForPosition(i) == section) {
				return i;
			}
		}
		return -1;
	}

	class ViewHolder {
		TextView tvLetter;
		ImageView ivLogo;
		TextView tvName;
	}
}
