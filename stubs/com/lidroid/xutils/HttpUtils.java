// Stand-in for xUtils' com.lidroid.xutils.HttpUtils: file download, done by loopj android-async-http 1.4.6.
package com.lidroid.xutils;

import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;

import java.io.File;

/**
 * Downloads a URL into a file. The callback must be created on a thread with a Looper (the main
 * thread); its methods then run on that thread.
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	private final AsyncHttpClient client = new AsyncHttpClient();

	public HttpUtils() {
	}

	/**
	 * GETs url into the file target.
	 *
	 * @param autoResume true: an existing partial file is continued with a Range request;
	 *                   false: the file is written from the start
	 * @param autoRename true: when the reply names a file (Content-Disposition filename), the
	 *                   download is renamed to that name in the target's folder and onSuccess gets
	 *                   the renamed file
	 */
	public void download(String url, String target, boolean autoResume, final boolean autoRename,
			final RequestCallBack<File> callBack) {
		final File targetFile = new File(target);
		File dir = targetFile.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		if (autoResume) {
			RangeFileAsyncHttpResponseHandler handler = new RangeFileAsyncHttpResponseHandler(targetFile) {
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
					finishSuccess(statusCode, headers, file, autoRename, callBack);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					finishFailure(statusCode, throwable, callBack);
				}
			};
			// Lets the handler note how much is already on disk and build the Range header.
			HttpGet probe = new HttpGet(url);
			handler.updateRequestHeaders(probe);
			client.get(null, url, probe.getAllHeaders(), null, handler);
		} else {
			FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(targetFile, false) {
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
					finishSuccess(statusCode, headers, file, autoRename, callBack);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					finishFailure(statusCode, throwable, callBack);
				}
			};
			client.get(url, handler);
		}
	}

	private static void finishSuccess(int statusCode, Header[] headers, File file, boolean autoRename,
			RequestCallBack<File> callBack) {
		File result = file;
		if (autoRename) {
			String name = fileNameFrom(headers);
			if (name != null && !name.equals(file.getName())) {
				File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
				if (renamed.exists()) {
					renamed.delete();
				}
				if (file.renameTo(renamed)) {
					result = renamed;
				} else {
					Log.w(TAG, "could not rename " + file + " to " + renamed);
				}
			}
		}
		callBack.onSuccess(new ResponseInfo<File>(statusCode, result));
	}

	private static void finishFailure(int statusCode, Throwable throwable, RequestCallBack<File> callBack) {
		String msg = throwable != null && throwable.getMessage() != null
				? throwable.getMessage() : "HTTP " + statusCode;
		callBack.onFailure(new HttpException(statusCode, msg, throwable), msg);
	}

	/**
	 * The bare file name from a Content-Disposition header, or null.
	 */
	private static String fileNameFrom(Header[] headers) {
		if (headers == null) {
			return null;
		}
		for (Header header : headers) {
			if (!"Content-Disposition".equalsIgnoreCase(header.getName()) || header.getValue() == null) {
				continue;
			}
			String value = header.getValue();
			int at = value.toLowerCase(java.util.Locale.US).indexOf("filename=");
			if (at < 0) {
				continue;
			}
			String name = value.substring(at + "filename=".length()).trim();
			int semi = name.indexOf(';');
			if (semi >= 0) {
				name = name.substring(0, semi).trim();
			}
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			// Only the last path segment, so the name cannot leave the target folder.
			name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
			if (name.length() > 0 && !name.equals(".") && !name.equals("..")) {
				return name;
			}
		}
		return null;
	}
}
