// Stand-in for xUtils' com.lidroid.xutils.exception.HttpException: the error handed to RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

/**
 * A failed HTTP transfer. The code is the HTTP status, or 0 when no response came (network error).
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public HttpException(int exceptionCode, String message, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
