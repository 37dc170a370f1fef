/*
 * Orders models by their letters string: equal strings tie, "@" sorts before every other value and
 * "#" after, and the rest follow String.compareTo.
 */
package com.dorderio.xbb.widget;

import com.dorderio.xbb.model.BaseModel;

import java.util.Comparator;

public class PinyinComparator implements Comparator<BaseModel> {

	@Override
	public int compare(BaseModel o1, BaseModel o2) {
		if (o1.getLetters().equals(o2.getLetters())) {
			return 0;
		} else if (o1.getLetters().equals("@") || o2.getLetters().equals("#")) {
			return -1;
		} else if (o1.getLetters().equals("#") || o2.getLetters().equals("@")) {
			return 1;
		} else {
			return o1.getLetters().compareTo(o2.getLetters());
		}
	}

}
