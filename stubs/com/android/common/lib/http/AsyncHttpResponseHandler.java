// Stand-in for com.android.common.lib.http.AsyncHttpResponseHandler: loopj 1.4.6's AsyncHttpResponseHandler under this name.
package com.android.common.lib.http;

/**
 * Raw-bytes response handler. Subclasses implement onSuccess(int, Header[], byte[]) and
 * onFailure(int, Header[], byte[], Throwable); callbacks run on the looper of the creating thread.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

	public AsyncHttpResponseHandler() {
		super();
	}
}
