/*
 * Carries the status part of an API reply: success as text, an error code and a message. message
 * can be set but has no getter here.
 */
package com.dorderio.xbb.model;

/**
 * 接口返回的状态
 */
public class DataStatus {
	// "true" / "false"
	private String success;
	private String errorCode;
	private String message;

	/**
	 * Compare with "true".equals(success), so a null success counts as failure.
	 */
	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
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
