package com.dorderio.xbb.adapter;

import android.content.Context;

import com.dorderio.xbb.model.Depart;

import java.util.List;

/**
 * Rows of the department list in DepartActivity, with a letter title on the first row of each letter.
 */
public class DepartAdapter extends LetterAdapter<Depart> {

	public DepartAdapter(Context context, List<Depart> list) {
		super(context, list);
	}

	@Override
	protected String getName(Depart item) {
		return item.getName();
	}
}
