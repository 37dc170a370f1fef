/*
 * Holds one hospital, stored as a row of ylxs_hospital through the ahibernate annotations and
 * Serializable for a Bundle or Intent. Each annotated field is stored in the column its @Column
 * names, and id is the table key. sortLetters has no annotation, so the mapping skips it, and
 * getLetters returns it.
 */
package com.dorderio.xbb.model;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;
import java.io.Serializable;

/**
 * 医院
 */
@Table(name = "ylxs_hospital")
public class Hospital extends BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A new Hospital has id 0. There is no accessor for it, so code outside this class cannot read
	 * or set it directly.
	 */
	@Id
	@Column(name = "id")
	private int id;
	/**
	 * hospitalId is a plain text column, separate from the int key id, so two rows can hold the
	 * same hospitalId.
	 */
	@Column(name = "hospitalId")
	private String hospitalId;
	@Column(name = "name")
	private String name;
	@Column(name = "photo")
	private String photo;
	@Column(name = "logo")
	private String logo;
	@Column(name = "enName")
	private String enName;
	@Column(name = "grade")
	private String grade;
	// 索引字母 "A".."Z" 或 "#"，不入库
	private String sortLetters;

	public String getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(String hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getEnName() {
		return enName;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	/**
	 * Same value as getSortLetters, so a Hospital whose sortLetters was never set gives null to
	 * code working through BaseModel.
	 */
	@Override
	public String getLetters() {
		return sortLetters;
	}
}
