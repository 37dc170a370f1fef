/*
 * Holds one medical case as plain mutable fields: hospital, disease, department, onset time, a
 * help-wanted text, and four sections (disease description, check, me and re). Each section has
 * the same shape: a description string, a voice URL, a voice length kept as text, a local voice
 * file path, a list of image URLs and a list of image directories. Getters and setters only read
 * and write fields with no validation, so any field may be null until set. The check flag and
 * onset time are string codes meant to match the constants below.
 */
package com.dorderio.xbb.model;

import java.io.Serializable;
import java.util.List;

/**
 * 病例实体
 */
public class Case implements Serializable {

	/**
	 * Changing this value makes previously serialized Case instances fail to deserialize.
	 */
	private static final long serialVersionUID = 8780292038800934054L;
	private String caseId; // 病例id
	private String hos; // 医院
	private String disease; // 疾病
	private String depart; // 科别
	private String disDes; // 疾病描述
	private String disDesVoiceUrl; // 疾病描述语音的url
	private String disDesVoiceLength; // 疾病语音时长
	private String disDesVoiceFile; // 疾病描述语音的路径
	private List<String> bqImgUrls; // 病情图片的url列表
	/**
	 * Image directories for the disease description, kept beside bqImgUrls; nothing here keeps the
	 * two lists the same length.
	 */
	private List<String> bqImageDirs;
	/**
	 * The setter accepts any string, including null, so a value outside HAS_CHECK and NO_CHECK is
	 * not rejected.
	 */
	private String check; // 检查 （1有， 2没有）
	private String checkDes; // 检查描述
	/**
	 * Description text for the me section; its voice and image fields are declared further down
	 * with the other me fields.
	 */
	private String meDes;
	/**
	 * Description text for the re section, grouped the same way as meDes with its voice and image
	 * fields below.
	 */
	private String reDes;
	
	
	private String checkVoiceUrl; // 检查描述语音的url
	/**
	 * Kept as a string, so any numeric use of the length needs parsing by the caller.
	 */
	private String checkVoiceLength; // 检查语音时长
	private String checkVoiceFile; // 检查语音的路径
	private List<String> checkImgUrls; // 检查图片的url列表
	private List<String> checkImageDirs;
	
	private String meVoiceUrl;
	private String meVoiceLength;
	private String meVoiceFile;
	private List<String> meImgUrls;
	private List<String> meImageDirs;
	
	
	private String reVoiceUrl;
	private String reVoiceLength;
	private String reVoiceFile;
	private List<String> reImgUrls;
	private List<String> reImageDirs;
	
	
	/**
	 * Free-text field with no constant set; null until setWantHelp is called.
	 */
	private String wantHelp;
	
	
	
	
	/**
	 * Meant to hold one of the codes ONE_WEEK through GREATER_HALF_YEAR, but any string is stored
	 * as given.
	 */
	private String time; // 发病时间

	// 是否有检查
	public static final String HAS_CHECK = "1"; // 将就有检查信息
	public static final String NO_CHECK = "2"; // 将就没有检查信息

	// 发病时间
	public static final String ONE_WEEK = "1"; // 发病时间为一周以内
	public static final String ONE_MONTH = "2"; // 发病时间为一月以内
	public static final String HALF_YEAR = "3"; // 发病时间为半年以内
	public static final String GREATER_HALF_YEAR = "4"; // 发病时间大于半年
	

	public String getWantHelp() {
		return wantHelp;
	}

	public void setWantHelp(String wantHelp) {
		this.wantHelp = wantHelp;
	}

	public String getCaseId() {
		return caseId;
	}

	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}

	public String getMeDes() {
		return meDes;
	}

	public void setMeDes(String meDes) {
		this.meDes = meDes;
	}

	public String getReDes() {
		return reDes;
	}

	public void setReDes(String reDes) {
		this.reDes = reDes;
	}

	public String getMeVoiceUrl() {
		return meVoiceUrl;
	}

	public void setMeVoiceUrl(String meVoiceUrl) {
		this.meVoiceUrl = meVoiceUrl;
	}

	public String getMeVoiceFile() {
		return meVoiceFile;
	}

	public void setMeVoiceFile(String meVoiceFile) {
		this.meVoiceFile = meVoiceFile;
	}

	public String getMeVoiceLength() {
		return meVoiceLength;
	}

	public void setMeVoiceLength(String meVoiceLength) {
		this.meVoiceLength = meVoiceLength;
	}

	public String getReVoiceUrl() {
		return reVoiceUrl;
	}

	public void setReVoiceUrl(String reVoiceUrl) {
		this.reVoiceUrl = reVoiceUrl;
	}

	public String getReVoiceFile() {
		return reVoiceFile;
	}

	public void setReVoiceFile(String reVoiceFile) {
		this.reVoiceFile = reVoiceFile;
	}

	public String getReVoiceLength() {
		return reVoiceLength;
	}

	public void setReVoiceLength(String reVoiceLength) {
		this.reVoiceLength = reVoiceLength;
	}

	public List<String> getMeImgUrls() {
		return meImgUrls;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to that list show up in this
	 * case.
	 */
	public void setMeImgUrls(List<String> meImgUrls) {
		this.meImgUrls = meImgUrls;
	}

	public List<String> getMeImageDirs() {
		return meImageDirs;
	}

	public void setMeImageDirs(List<String> meImageDirs) {
		this.meImageDirs = meImageDirs;
	}

	public List<String> getReImgUrls() {
		return reImgUrls;
	}

	public void setReImgUrls(List<String> reImgUrls) {
		this.reImgUrls = reImgUrls;
	}

	public List<String> getReImageDirs() {
		return reImageDirs;
	}

	public void setReImageDirs(List<String> reImageDirs) {
		this.reImageDirs = reImageDirs;
	}

	
	public String getCheckVoiceLength() {
		return checkVoiceLength;
	}

	public void setCheckVoiceLength(String checkVoiceLength) {
		this.checkVoiceLength = checkVoiceLength;
	}

	public String getCheckDes() {
		return checkDes;
	}

	public void setCheckDes(String checkDes) {
		this.checkDes = checkDes;
	}

	public String getCheckVoiceUrl() {
		return checkVoiceUrl;
	}

	public void setCheckVoiceUrl(String checkVoiceUrl) {
		this.checkVoiceUrl = checkVoiceUrl;
	}

	public String getCheckVoiceFile() {
		return checkVoiceFile;
	}

	public void setCheckVoiceFile(String checkVoiceFile) {
		this.checkVoiceFile = checkVoiceFile;
	}

	public List<String> getCheckImageDirs() {
		return checkImageDirs;
	}

	public void setCheckImageDirs(List<String> checkImageDirs) {
		this.checkImageDirs = checkImageDirs;
	}

	public List<String> getBqImageDirs() {
		return bqImageDirs;
	}

	public void setBqImageDirs(List<String> bqImageDirs) {
		this.bqImageDirs = bqImageDirs;
	}

	
	public String getDisDesVoiceLength() {
		return disDesVoiceLength;
	}

	public void setDisDesVoiceLength(String disDesVoiceLength) {
		this.disDesVoiceLength = disDesVoiceLength;
	}

	public String getDisease() {
		return disease;
	}

	public void setDisease(String disease) {
		this.disease = disease;
	}

	public String getHos() {
		return hos;
	}

	public void setHos(String hos) {
		this.hos = hos;
	}

	public String getDepart() {
		return depart;
	}

	public void setDepart(String depart) {
		this.depart = depart;
	}

	public String getDisDes() {
		return disDes;
	}

	public void setDisDes(String disDes) {
		this.disDes = disDes;
	}

	public String getDisDesVoiceUrl() {
		return disDesVoiceUrl;
	}

	public void setDisDesVoiceUrl(String disDesVoiceUrl) {
		this.disDesVoiceUrl = disDesVoiceUrl;
	}

	public String getDisDesVoiceFile() {
		return disDesVoiceFile;
	}

	public void setDisDesVoiceFile(String disDesVoiceFile) {
		this.disDesVoiceFile = disDesVoiceFile;
	}

	/**
	 * Returns the stored list, or null if never set, so callers must check before iterating.
	 */
	public List<String> getBqImgUrls() {
		return bqImgUrls;
	}

	public void setBqImgUrls(List<String> bqImgUrls) {
		this.bqImgUrls = bqImgUrls;
	}

	public List<String> getCheckImgUrls() {
		return checkImgUrls;
	}

	public void setCheckImgUrls(List<String> checkImgUrls) {
		this.checkImgUrls = checkImgUrls;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCheck() {
		return check;
	}

	public void setCheck(String check) {
		this.check = check;
	}

}
