package com.dorderio.xbb.model;

/**
 * 接口返回的状态
 */
public class DataStatus {
	// "true" / "false"
	private String successTab;
	private String errorCode;
	private String message;

	public String getSuccessTab() {
		return successTab;
	}

	public void setSuccessTab(String successTab) {
		this.successTab = successTab;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
