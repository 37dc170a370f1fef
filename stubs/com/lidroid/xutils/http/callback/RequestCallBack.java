// Stand-in for xUtils' com.lidroid.xutils.http.callback.RequestCallBack: callbacks of one request, run on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * onStart, then any number of onLoading, then exactly one of onSuccess or onFailure.
 */
public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	/**
	 * @param total   the full size in bytes, or -1 when the server gave no length
	 * @param current bytes transferred so far
	 * @param isUploading false for a download
	 */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
