/*
 * Shows a preload page in a JavaScript-enabled web view and closes itself five seconds after
 * creation; LaucherActivity opens it over the launch screen while the version check runs.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.dorderio.xbb.R;

public class LoadActivity extends BaseActivity {
	private WebView webView;
	private static final String url = "http://www.service.example:62000/Api/Public/preload";
	private Handler handler = new Handler();
	
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_web);
		init();
		// The timer starts in onCreate, so the activity finishes after five seconds whether or not
		// the page has finished loading.
		handler.postDelayed(runnable, 5000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init(){
		webView = (WebView)findViewById(R.id.web_load);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

}
