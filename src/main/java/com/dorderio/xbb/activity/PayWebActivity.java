/*
 * Shows a payment page from the "url" extra in a WebView with JavaScript on and hands the result
 * back to the caller. Navigation stays inside the WebView until a URL containing the return host
 * appears, which ends the screen with result 101 and that URL. The page can also call the "ymbb"
 * bridge to store a logged-in user, go home or open the order list. Each bridge call is posted to
 * mHandler so that its work runs on the main thread.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;
import com.dorderio.xbb.model.User;
import com.dorderio.xbb.util.StoreUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayWebActivity extends BaseActivity implements View.OnClickListener {
	private String url;
	private WebView webView;
	/**
	 * Created with the activity on the main thread, so runnables posted from bridge methods, which
	 * WebView calls on a background thread, run there.
	 */
	private Handler mHandler = new Handler();
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_web);
		url = getIntent().getStringExtra("url");
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.web_stra);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new MyViewClient());
		// Exposes the @JavascriptInterface methods of JavaScriptInterface to page scripts as
		// window.ymbb.
		webView.addJavascriptInterface(new JavaScriptInterface(), "ymbb");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	// 内部类
	final class JavaScriptInterface {
		// 解析页面传回的用户JSON并保存登录信息
		@JavascriptInterface
		public void login(final String json) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						// The stored user is cleared before parsing, so a malformed JSON string
						// leaves the app logged out rather than keeping the old user.
						CustomApplication.user = null;
						StoreUtils.storeUser(prefs, null);
						JSONObject jsonRoot = new JSONObject(json);
						User user = new User();
						// Each key is optional; a missing key leaves that field of the new user
						// unset.
						if (jsonRoot.has("uid")) {
							user.setUserId(jsonRoot.getString("uid"));
						}
						if (jsonRoot.has("mobile")) {
							user.setMobile(jsonRoot.getString("mobile"));
						}
						if (jsonRoot.has("username")) {
							user.setUserName(jsonRoot.getString("username"));
						}
						if (jsonRoot.has("session_id")) {
							user.setCookie(jsonRoot.getString("session_id"));
						}
						CustomApplication.user = user;
						StoreUtils.storeUser(prefs, user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		}

		@JavascriptInterface
		public void backHome() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					startActivity(new Intent(PayWebActivity.this, MainActivity.class));
					finish();
				}
			});
		}

		@JavascriptInterface
		public void gotoOrders() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					startActivity(new Intent(PayWebActivity.this, OrderActivity.class));
					finish();
				}
			});
		}
	}

	class MyViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("xbb_tag", "shouldOverrideUrlLoading : " + url);
			// A plain substring test, so the host anywhere in the URL, query included, counts as
			// the return.
			if (url.contains("www.pay-return.example")) {
				Intent intent = new Intent();
				intent.putExtra("url", url);
				setResult(101, intent);
				finish();
			} else {
				view.loadUrl(url);
			}
			// True in both branches, so the WebView never loads a URL on its own; other URLs are
			// loaded explicitly with loadUrl.
			return true;
		}

	}
}
