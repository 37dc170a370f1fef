/*
 * Holds one first-level disease category and the SecondLevel categories under it. The list
 * reference is stored as given, so later changes to that list show here.
 */
package com.dorderio.xbb.model;

import java.util.List;

/**
 * 一级病种分类
 */
public class FirstLevel {
	private String levelId;
	private String levelName;
	private List<SecondLevel> secondLevels;

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public void setSecondLevels(List<SecondLevel> secondLevels) {
		this.secondLevels = secondLevels;
	}
}
