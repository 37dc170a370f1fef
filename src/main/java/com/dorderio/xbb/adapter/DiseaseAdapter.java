package com.dorderio.xbb.adapter;

import android.content.Context;

import com.dorderio.xbb.model.Disease;

import java.util.List;

/**
 * Rows of the disease list in DiseaseActivity, with a letter title on the first row of each letter.
 */
public class DiseaseAdapter extends LetterAdapter<Disease> {

	public DiseaseAdapter(Context context, List<Disease> list) {
		super(context, list);
	}

	@Override
	protected String getName(Disease item) {
		return item.getName();
	}
}
