package com.dorderio.xbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.model.BaseModel;

import java.util.List;

/**
 * Rows of a list that comes sorted by sort letter; the first row of each letter shows the letter
 * as a group title above the name. Subclasses give the name of a row.
 */
public abstract class LetterAdapter<T extends BaseModel> extends BaseAdapter {

	protected List<T> list;
	protected Context context;

	public LetterAdapter(Context context, List<T> list) {
		this.context = context;
		this.list = list;
	}

	protected abstract String getName(T item);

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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.depart_item, null);
		}
		showLetter((TextView) convertView.findViewById(R.id.tv_catalog), position);
		((TextView) convertView.findViewById(R.id.tv_item_name)).setText(getName(list.get(position)));
		return convertView;
	}

	/**
	 * Shows the row's letter when the row is the first of its letter, else hides it.
	 */
	protected void showLetter(TextView tvLetter, int position) {
		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		int section = getSectionForPosition(position);
		if (section != -1 && position == getPositionForSection(section)) {
			tvLetter.setVisibility(View.VISIBLE);
			tvLetter.setText(list.get(position).getLetters());
		} else {
			tvLetter.setVisibility(View.GONE);
		}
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
}
