// Stand-in for xUtils' com.lidroid.xutils.http.ResponseInfo: the outcome of a finished request.
package com.lidroid.xutils.http;

/**
 * Holds the HTTP status and the result of a request (for a download, the written File).
 */
public class ResponseInfo<T> {

	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
