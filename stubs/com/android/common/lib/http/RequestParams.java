// Stand-in for com.android.common.lib.http.RequestParams: loopj android-async-http 1.4.6's RequestParams under this name.
package com.android.common.lib.http;

/**
 * Request parameters (form fields, or multipart when a File is put). Everything is inherited from
 * loopj; put(String, File) and put(String, File, String) throw FileNotFoundException when the file
 * is missing.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

	private static final long serialVersionUID = 1L;

	public RequestParams() {
		super();
	}
}
