package com.dorderio.xbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.model.Disease;

import java.util.List;

/**
 * Rows of the disease list in DiseaseActivity. The list comes sorted by sort letter; the first row of
 * each letter shows the letter as a group title above the name.
 */
public class DiseaseAdapter extends BaseAdapter {

	private List<Disease> list;
	private Context context;

	public DiseaseAdapter(Context context, List<Disease> list) {
		this.context = context;
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.depart_item, null);
			holder = new ViewHolder();
			holder.tvLetter = (TextView) convertView.findViewById(R.id.tv_catalog);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Disease item = list.get(position);
		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		int section = getSectionForPosition(position);
		if (section != -1 && position == getPositionForSection(section)) {
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(item.getLetters());
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		holder.tvName.setText(item.getName());
		return convertView;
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
		TextView tvName;
	}
}
