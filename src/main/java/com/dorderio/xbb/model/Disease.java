/*
 * Holds one disease with its index letter. It is Serializable for use in a Bundle or Intent, and
 * it carries no table annotations.
 */
package com.dorderio.xbb.model;

import java.io.Serializable;

/**
 * 病种
 */
public class Disease extends BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String diseaseId;
	private String name;
	// 索引字母 "A".."Z" 或 "#"，不入库
	private String sortLetters;

	public String getDiseaseId() {
		return diseaseId;
	}

	public void setDiseaseId(String diseaseId) {
		this.diseaseId = diseaseId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	/**
	 * Gives the same value as getSortLetters, so code that takes a BaseModel reads the index
	 * letter through it.
	 */
	@Override
	public String getLetters() {
		return sortLetters;
	}
}
