// Stand-in for xUtils' com.lidroid.xutils.HttpUtils: file download, done by loopj android-async-http 1.4.6.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * Downloads a URL into a file. The callback must be created on a thread with a Looper (the main
 * thread); its methods then run on that thread.
 */
public class HttpUtils {

	private final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * GETs url into the file target, written from the start and kept under that name (the one
	 * caller passes autoResume false and reads the target path afterwards, so neither flag changes
	 * what is done here).
	 */
	public void download(String url, String target, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) {
		File targetFile = new File(target);
		File dir = targetFile.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		client.get(url, new FileAsyncHttpResponseHandler(targetFile, false) {
			@Override
			public void onStart() {
				callBack.onStart();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				callBack.onLoading(totalSize, bytesWritten, false);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				callBack.onSuccess(new ResponseInfo<File>(statusCode, file));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				String msg = throwable != null && throwable.getMessage() != null
						? throwable.getMessage() : "HTTP " + statusCode;
				callBack.onFailure(new HttpException(statusCode, msg, throwable), msg);
			}
		});
	}
}
