/*
 * Holds one department, stored as a row of ylxs_depart through the ahibernate annotations and
 * Serializable so it can go into a Bundle or Intent. Each annotated field maps to the column its
 * @Column names, and id is the table key.
 */
package com.dorderio.xbb.model;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;
import java.io.Serializable;

/**
 * 科室
 */
@Table(name = "ylxs_depart")
public class Depart extends BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id has no getter or setter, so code outside this class cannot read or set it directly.
	 */
	@Id
	@Column(name = "id")
	private int id;
	// 科室(或标签病种)的id
	@Column(name = "diseaseId")
	private String diseaseId;
	@Column(name = "name")
	private String name;
	@Column(name = "logo")
	private String logo;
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

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	/**
	 * Returns the same value as getSortLetters, so code holding a BaseModel reads the index
	 * letter, and a Depart whose sortLetters was never set gives null.
	 */
	@Override
	public String getLetters() {
		return sortLetters;
	}
}
