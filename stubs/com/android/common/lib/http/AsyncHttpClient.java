// Stand-in for com.android.common.lib.http.AsyncHttpClient: loopj 1.4.6's AsyncHttpClient plus one shared instance.
package com.android.common.lib.http;

/**
 * The loopj client with a process-wide shared instance. Headers added with addHeader stay on the
 * shared client for every later request, as on any loopj client.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	private static AsyncHttpClient instance;

	public AsyncHttpClient() {
		super();
	}

	/**
	 * Returns the one shared client, created on the first call.
	 */
	public static synchronized AsyncHttpClient getInstance() {
		if (instance == null) {
			instance = new AsyncHttpClient();
		}
		return instance;
	}
}
