/*
 * Shows a remote page in a WebView that can call back into the app through a JavaScript bridge
 * named "ymbb". onCreate reads a URL from the intent, drops session cookies, appends device,
 * version and session query parameters, then sets up caching and loads the page. Page scripts can
 * store a logged-in user, close the screen, jump to orders or open the share sheet, and each of
 * these calls is posted to the main thread. MyViewClient keeps same-host links in the WebView,
 * sends payment links to PayWebActivity and opens other links in an outside app.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;
import com.dorderio.xbb.model.User;
import com.dorderio.xbb.parser.UserParser;
import com.dorderio.xbb.util.StoreUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StraWebActivity extends BaseActivity implements View.OnClickListener {
	private String url;
	private WebView webView;
	/**
	 * Created with the activity on the main thread. WebView calls bridge methods on its own
	 * background thread, so their runnables are posted here to touch views and start activities
	 * safely.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stra_web);
		url = getIntent().getStringExtra("url");
		// Order matters: cookies are cleared and url is extended before init, which loads whatever
		// url holds at that point.
		clearCookie();
		linkUrl();
		init();
	}

	/**
	 * 
	 * <br>
	 * <b>功能：</b>清除cookie<br>
	 * ;
	 */
	private void clearCookie() {
		// getInstance throws unless createInstance has already run, so these calls must stay in
		// this order. Only session cookies are removed; persistent cookies remain.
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
		// Parameters are joined as plain text. For url "x" and a logged-in user the result is
		// "x?device_type=2&imei=...&client_version=...&sess_id=...", where sess_id is the user's
		// cookie. With no user, the sess_id part is left off.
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

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		webView = (WebView) findViewById(R.id.web_stra);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Set before loadUrl so that onPageStarted and onPageFinished also fire for the first
		// page.
		webView.setWebViewClient(new MyViewClient());
		webView.addJavascriptInterface(new JavaScriptInterface(), "ymbb");
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);

		//设置缓存模式  
		setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// 设置 Application Caches 的最大缓存值 
		setting.setAppCacheMaxSize(8 * 1024 * 1024);

		// getDir creates the private "webcache" directory if needed, and the same path serves both
		// the database store and the application cache.
		String dir = this.getApplicationContext().getDir("webcache", Context.MODE_PRIVATE).getPath();
		// 开启 Database storage API 功能
		setting.setDatabaseEnabled(true);
		// 设置数据库缓存路径
		setting.setDatabasePath(dir);

		// 设置  Application Caches 缓存目录
		setting.setAppCachePath(dir);
		// 开启 Application Caches 功能
		setting.setAppCacheEnabled(true);
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first. Only when there is no earlier page does
		// default handling run and leave the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private boolean goPay;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 101 is handled: the "url" extra of the returned intent is loaded here.
		// Any other code leaves the page as it was.
		switch (resultCode) {
		case 101:
			String reUrl = data.getStringExtra("url");
			webView.loadUrl(reUrl);
			break;
		}
	}

	final class JavaScriptInterface {

		JavaScriptInterface() {

		}

		// js associate with android login
		@JavascriptInterface
		public void login(final String json) {
			// The user is cleared in memory and in prefs before parsing. If the JSON is malformed,
			// the exception is only printed and the app is left with no user.
			mHandler.post(new Runnable() {
				public void run() {
					try {
						CustomApplication.user = null;
						StoreUtils.storeUser(prefs, null);
						JSONObject jsonRoot = new JSONObject(json);
						final User user = UserParser.parse(jsonRoot);
						CustomApplication.user = user;
						StoreUtils.storeUser(prefs, user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		// js associate with android backHome
		@JavascriptInterface
		public void backHome() {
			mHandler.post(new Runnable() {
				public void run() {
					finish();
				}
			});
		}

		// js associate with android gotoOrders
		@JavascriptInterface
		public void gotoOrders() {
			mHandler.post(new Runnable() {
				public void run() {
					startActivity(new Intent(StraWebActivity.this, OrderActivity.class));
					finish();
				}
			});

		}

		// js associate with android share
		@JavascriptInterface
		public void share(final String content, final String url, final String image) {
			// Title and text both take content. The image and link are set only when non-null and
			// non-empty.
			mHandler.post(new Runnable() {
				public void run() {
					ShareSDK.initSDK(StraWebActivity.this);
					OnekeyShare oks = new OnekeyShare();
					//关闭sso授权
					oks.disableSSOWhenAuthorize();

					Log.i("xbb_tag", "content :" + content);
					// title标题，微信、QQ和QQ空间等平台使用
					oks.setTitle(content);
					// text是分享文本，所有平台都需要这个字段
					oks.setText(content);
					// url在微信、微博，Facebook等平台中使用
					if (image != null && !image.equals("")) {
						oks.setImageUrl(image);
					}
					if (url != null && !url.equals("")) {
						oks.setUrl(url);
					}

					// site是分享此内容的网站名称，仅在QQ空间使用
					oks.setSite(getString(R.string.app_name));
					// 启动分享GUI
					oks.show(StraWebActivity.this);
				}
			});

		}
	}

	class MyViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("xbb_tag", "shouldOverrideUrlLoading : " + url);
			// Payment pages open in PayWebActivity with request code 1, and its result arrives in
			// onActivityResult.
			if (url.contains("mclient.alipay.com")) {
				if(!goPay){
					goPay = true;
					Intent intent = new Intent(StraWebActivity.this, PayWebActivity.class);
					intent.putExtra("url", url);
					startActivityForResult(intent, 1);
				}
				goPay = false;
			} else if (Uri.parse(StraWebActivity.this.url).getHost().equals(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				// 其他网站的链接在浏览器中打开，不带 ymbb 接口
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// dialog comes from BaseActivity. It is shown at each page start and dismissed in
			// onPageFinished.
			dialog.showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dialog.dismissProgressDialog();
		}

		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}

	}

}
