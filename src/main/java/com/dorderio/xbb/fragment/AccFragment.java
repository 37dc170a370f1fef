/*
 * Loads a remote profile page in a WebView and lets the page's script open native screens. On
 * activity creation the WebView is found, session cookies are dropped, the address is built from
 * device and session values in CustomApplication, and the page loads with JavaScript on. Script
 * calls arrive on the WebView's bridge thread, so each is posted to a Handler that runs it on the
 * main thread.
 */
package com.dorderio.xbb.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;
import com.dorderio.xbb.activity.AccActivity;
import com.dorderio.xbb.activity.LoginActivity;

public class AccFragment extends Fragment {
	private WebView webView;
	private View baseView;
	private String url;
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.acc, container, false);
		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: init must bind webView and linkUrl must fill url before loadUrl uses
		// both.
		init();
		clearCookie();
		linkUrl();
		loadUrl();
	}

	/**
	 * createInstance must precede getInstance, which throws if no instance exists; the session now
	 * travels in the query string instead of a cookie.
	 */
	private void clearCookie() {
		CookieSyncManager.createInstance(getActivity());

		CookieSyncManager.getInstance().startSync();

		CookieManager.getInstance().removeSessionCookie();
	}

	private void linkUrl() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("http://www.clinic-app.example:62000/api/profile/peizhen");
		stringBuilder.append("?device_type=2");
		stringBuilder.append("&imei=" + CustomApplication.deviceId);
		stringBuilder.append("&client_version="
				+ CustomApplication.versionName);
		// With no user the sess_id parameter is left out, giving e.g.
		// ...?device_type=2&imei=X&client_version=Y.
		if (CustomApplication.user != null) {
			stringBuilder.append("&sess_id="
					+ CustomApplication.user.getCookie());
		}
		url = stringBuilder.toString();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl() {
		// 加载JS
		 webView.setHorizontalScrollBarEnabled(false);// 水平不显示
		 webView.setVerticalScrollBarEnabled(false); // 垂直不显示
		 // Page script reaches the bridge as ymbb; only methods marked @JavascriptInterface are
		 // callable from it.
		 webView.addJavascriptInterface(new JavaScriptInterface(), "ymbb");
		 webView.getSettings().setJavaScriptEnabled(true);// 加载JS
		 webView.loadUrl(url);
	}

	private void init() {
		webView = (WebView) baseView.findViewById(R.id.web_stra);
	}
	final class JavaScriptInterface {

		@JavascriptInterface
		public void accompanyOnlne() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Logged-in users go straight to AccActivity, others to LoginActivity.
					if (CustomApplication.user != null) {
						startActivity(new Intent(getActivity(), AccActivity.class));
					} else {
						startActivity(new Intent(getActivity(), LoginActivity.class));
					}
				}
			});
		}
		@JavascriptInterface
		public void accompanyPhone(final String phone) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// ACTION_DIAL only fills in the dialer; the user must still place the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
					startActivity(intent);
				}
			});
		}
	}
	
}
