// Stand-in for com.android.common.lib.http.JsonHttpResponseHandler: loopj 1.4.6's JsonHttpResponseHandler under this name.
package com.android.common.lib.http;

/**
 * JSON response handler: the body is decoded with the given charset and handed to
 * onSuccess(int, Header[], JSONObject/JSONArray) or onFailure(int, Header[], Throwable, JSONObject/JSONArray).
 * A network error arrives as onFailure with status 0. postRunnable (protected, inherited) runs the
 * Runnable on the looper of the thread that created the handler.
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

	public JsonHttpResponseHandler() {
		super();
	}

	public JsonHttpResponseHandler(String encoding) {
		super(encoding);
	}
}
