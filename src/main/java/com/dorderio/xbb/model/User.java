/*
 * Holds the signed-in user's account and profile, all as strings. StoreUtils writes each of the
 * ten fields to preferences as JSON and reads each one back.
 */
package com.dorderio.xbb.model;

/**
 * 用户
 */
public class User {
	/**
	 * Every field starts as null, and StoreUtils.storeUser leaves null fields out of the saved
	 * JSON.
	 */
	private String userId;
	private String mobile;
	private String userName;
	// 登录返回的 session_id
	private String cookie;
	private String myInviteCode;
	// "1" 男 "2" 女
	private String sex;
	// yyyy-M-d
	private String birth;
	// cm，纯数字
	private String height;
	// kg，纯数字
	private String weight;
	// "1" 已婚 "2" 未婚
	private String marry;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Whatever is set here is saved to preferences in plain text by StoreUtils.storeUser.
	 */
	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getMyInviteCode() {
		return myInviteCode;
	}

	public void setMyInviteCode(String myInviteCode) {
		this.myInviteCode = myInviteCode;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	/**
	 * Parse with the pattern yyyy-M-d. SimpleDateFormat ignores the count of pattern letters for
	 * numbers when parsing, so both one-digit and zero-padded months and days are read.
	 */
	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	/**
	 * A null marry or sex matches neither code, so compare with "1".equals(...).
	 */
	public String getMarry() {
		return marry;
	}

	public void setMarry(String marry) {
		this.marry = marry;
	}
}
