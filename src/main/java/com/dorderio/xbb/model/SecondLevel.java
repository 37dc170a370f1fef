/*
 * Holds one second-level disease category, the element type of FirstLevel's list, with an id and a
 * name set through setters.
 */
package com.dorderio.xbb.model;

/**
 * 二级病种分类
 */
public class SecondLevel {
	private String levelId;
	private String levelName;

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}
}
