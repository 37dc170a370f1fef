// Stand-in for AMap's AMapLocException (com.amap.api.location.core): the outcome code of a location request.
package com.amap.api.location.core;

/**
 * Error code 0 means the location is valid; any other code means it is not (see
 * LocationManagerProxy for the codes it uses).
 */
public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public AMapLocException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
