// Stand-in for com.android.common.lib.http.AsyncHttpClient: loopj 1.4.6's AsyncHttpClient plus one shared instance.
package com.android.common.lib.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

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

	/**
	 * Each request runs in its own context over the shared one: the httpclient on the class path
	 * keeps a request's connection in its context, so two requests at once must not share it.
	 */
	@Override
	protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
			HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
		return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
				responseHandler, context);
	}
}
