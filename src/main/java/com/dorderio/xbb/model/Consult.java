/*
 * Holds one consultation with its linked Case. It is Serializable, so the whole object, Case
 * included, can be written into a Bundle or Intent extra.
 */
package com.dorderio.xbb.model;

import java.io.Serializable;

/**
 * 咨询
 */
public class Consult implements Serializable {
	/**
	 * A fixed serialVersionUID stops deserialization from failing after a recompile that leaves
	 * the fields unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String consultId;
	private String title;
	// "1".."4"
	private String status;
	// yyyy-MM-dd HH:mm:ss
	private String time;
	// 求助类型 "1".."3"
	private String help;
	/**
	 * The Case is serialized along with the consult, so a non-null mCase whose class is not
	 * Serializable makes writing this object throw NotSerializableException.
	 */
	private Case mCase;

	public String getConsultId() {
		return consultId;
	}

	public void setConsultId(String consultId) {
		this.consultId = consultId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public Case getmCase() {
		return mCase;
	}

	public void setmCase(Case mCase) {
		this.mCase = mCase;
	}
}
