/*
 * Holds the reply to a version check: whether the update is optional or forced, the download
 * address, the new features, and the latest and least version strings.
 */
package com.dorderio.xbb.model;

/**
 * 版本信息
 */
public class Version {
	// 1 可选更新, 2 强制更新
	private int status;
	private String downloadUrl;
	private String newFeatures;
	private String lastVersion;
	private String leastVersion;

	/**
	 * A new Version has status 0, which is neither code, so tests against 1 and 2 both fail until
	 * it is set.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getNewFeatures() {
		return newFeatures;
	}

	public void setNewFeatures(String newFeatures) {
		this.newFeatures = newFeatures;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public void setLeastVersion(String leastVersion) {
		this.leastVersion = leastVersion;
	}
}
