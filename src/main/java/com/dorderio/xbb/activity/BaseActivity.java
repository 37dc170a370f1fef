/*
 * Base for the app's screens. onCreate sets up the state that subclasses share: default
 * preferences, a progress dialog, the ApiClient singleton, a Volley request queue with an image
 * loader, and a DBManager. Subclasses must call super.onCreate before using these fields, because
 * they stay null until then.
 */
package com.dorderio.xbb.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dorderio.xbb.ApiClient;
import com.dorderio.xbb.db.DBManager;
import com.dorderio.xbb.dialog.MyProgressDialog;
import com.dorderio.xbb.util.ComTools;

public class BaseActivity extends FragmentActivity {
	public static final String RECORD_CACHE_DIR = "records";
	protected RequestQueue mQueue;
	protected ImageLoader mImageLoader;
	protected MyProgressDialog dialog;
	protected Context context;
	protected ApiClient client;
	protected SharedPreferences prefs;
	protected DBManager dbManager;
	protected String registrationId;
	protected final String LOG_TAG = "xbb_tag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		dialog = new MyProgressDialog(this);
		client = ApiClient.getInstance();
		// Each activity creates its own Volley queue and image cache; the queue stops at onDestroy.
		mQueue = Volley.newRequestQueue(this);
		// An LruCache with the default size counts entries, so up to 100 bitmaps stay in memory,
		// keyed by URL.
		final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(100);
		// ImageLoader作为图片加载器
		mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
			// 自定义图片缓存类
			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mImageCache.put(url, bitmap);
				// Every bitmap the loader caches is also passed, with its URL, to
				// ComTools.saveBitmap2.
				ComTools.saveBitmap2(bitmap, url, getApplicationContext());
			}
			@Override
			public Bitmap getBitmap(String url) {
				return mImageCache.get(url);
			}
		});
		dbManager = new DBManager(this);
	}

	@Override
	protected void onDestroy() {
		// Stops this activity's own queue before the rest of teardown.
		mQueue.stop();
		super.onDestroy();
	}

	// 显示进度Dialog
	protected void showProgressDialog() {
		dialog.showProgressDialog();
	}

	// 关闭Dialog
	protected void dismissProgressDialog() {
		dialog.dismissProgressDialog();
	}
}
