package com.dorderio.xbb.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dorderio.xbb.ApiClient;
import com.dorderio.xbb.dialog.MyProgressDialog;
import com.dorderio.xbb.util.ComTools;

/**
 * The tab fragments get the API client, progress dialog, preferences and image loader here, as
 * the activities do from BaseActivity. They are set in onCreate, so they exist from
 * onCreateView and onActivityCreated on. Subclasses that override onCreate must call super
 * first.
 */
public class BaseFragment extends Fragment {
	protected RequestQueue mQueue;
	protected ImageLoader mImageLoader;
	protected MyProgressDialog dialog;
	protected ApiClient client;
	protected SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context appContext = getActivity().getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		dialog = new MyProgressDialog(getActivity());
		client = ApiClient.getInstance();
		// Each fragment has its own Volley queue and image cache, like each activity; the queue
		// stops at onDestroy.
		mQueue = Volley.newRequestQueue(getActivity());
		// Without a sizeOf override, LruCache counts entries, so up to 100 bitmaps are kept in
		// memory.
		final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(100);
		mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mImageCache.put(url, bitmap);
				// Every fetched bitmap is also written to storage, as in BaseActivity. The
				// application context is used because the fragment may be detached by then.
				ComTools.saveBitmap2(bitmap, url, appContext);
			}

			@Override
			public Bitmap getBitmap(String url) {
				return mImageCache.get(url);
			}
		});
	}

	@Override
	public void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}
}
