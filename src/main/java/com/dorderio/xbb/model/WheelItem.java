/*
 * Each entry exposes a display name and an identifier, both strings.
 */
package com.dorderio.xbb.model;

/**
 * 选择类型 滚轮的model
 * 
 */
public interface WheelItem {

	public String getItemName();

	public String getItemId();

}
