/*
 * Shows a titled web page with a back button, adding device, version and session query parameters
 * to the URL before loading. Page scripts use the "ymbb" bridge to start the online accompany flow
 * or open the dialer. Both bridge calls are posted to the main thread through mHandler.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;

public class WebActivity extends BaseActivity {
	private String url;
	private WebView webView;
	private String title;
	private View back;
	private TextView tvMidTitle;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		// init must run first because loadUrl uses the webView it finds. Cookies are cleared
		// before the page loads.
		init();
		clearCookie();
		linkUrl();
		loadUrl();
	}

	/**
	 * 
	 * <br>
	 * <b>功能：</b>清除cookie<br>
	 * ;
	 */
	private void clearCookie() {
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();
	}

	/**
	 * 
	 * <br>
	 * <b>功能：</b>链接地址<br>
	 * ;
	 */
	private void linkUrl() {
		// For url "x" with a logged-in user this gives
		// "x?device_type=2&imei=...&client_version=...&sess_id=...". Without a user, sess_id is
		// left off.
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("?device_type=2");
		sb.append("&imei=" + CustomApplication.deviceId);
		sb.append("&client_version=" + CustomApplication.versionName);
		if (CustomApplication.user != null) {
			sb.append("&sess_id=" + CustomApplication.user.getCookie());
		}
		url = sb.toString();
	}

	@SuppressLint({ "SetJavaScriptEnabled" })
	private void loadUrl() {
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.addJavascriptInterface(new JavaScriptInterface(), "ymbb");
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		// No WebViewClient is set, so link clicks are handed to the system to pick a handler
		// instead of loading here.
		webView.loadUrl(url);
	}

	private void init() {
		webView = (WebView) findViewById(R.id.web_stra);
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		// A null title keeps whatever text the layout supplies.
		if (title != null) {
			tvMidTitle.setText(title);
		}
	}

	final class JavaScriptInterface {

		JavaScriptInterface() {

		}

		// js associate with android accompanyOnlne
		@JavascriptInterface
		public void accompanyOnlne() {
			mHandler.post(new Runnable() {
				public void run() {
					// A logged-in user goes to AccActivity, and anyone else goes to LoginActivity.
					// This screen stays open underneath.
					if (CustomApplication.user != null) {
						startActivity(new Intent(WebActivity.this, AccActivity.class));
					} else {
						startActivity(new Intent(WebActivity.this, LoginActivity.class));
					}

				}
			});
		}

		// js associate with android accompanyPhone
		@JavascriptInterface
		public void accompanyPhone(final String phone) {
			mHandler.post(new Runnable() {
				public void run() {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call. The phone string is inserted exactly as given.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
					startActivity(intent);
				}
			});

		}

	}

}
