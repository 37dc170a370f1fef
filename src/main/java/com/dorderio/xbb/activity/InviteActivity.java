/*
 * Shows the invite page in a web view and lets the user share an invite message. onCreate looks up
 * the views and shows the stored invite code. It then clears session cookies, builds the page
 * address from device and session details, loads it, and asks the server for the share content.
 * That answer fills baseShare and may replace and persist the invite code. The invite button opens
 * the ShareSDK share sheet only once baseShare is set, and both page loading and the request drive
 * the inherited progress dialog.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.InviteHandler;
import com.dorderio.xbb.model.Share;
import com.dorderio.xbb.util.StoreUtils;

/**
 * Holds the view references, the built page address and the last share content from the server;
 * baseShare stays null until a non-null answer arrives.
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener{
	
	private View back;
	private WebView webView;
	private TextView tvTitle;
	private TextView tvInviteCode;
	private TextView tvInvite;
	private String url;
	private Share baseShare;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);
		
		// init must run first, because initData and initListener use the views it looks up.
		init();
		initData();
		initListener();
		
		// Session cookies are dropped before the page loads. linkUrl must run before loadUrl,
		// because loadUrl reads the url field that linkUrl sets.
		clearCookie();
		linkUrl();
		loadUrl();
		// The share request runs asynchronously, so the invite button does nothing until its
		// answer has set baseShare.
		getShareContent();
	}
	
	private void clearCookie(){
		/**同步cookie并清除会话cookie*/
		CookieSyncManager.createInstance(InviteActivity.this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();
	}
	
	private void linkUrl(){
		// Starts from fixed query values and adds the device id and app version. The session id is
		// added only when a user is logged in, so a visit with no user sends no sess_id.
		StringBuilder sb = new StringBuilder();
		sb.append("http://www.service.example:62000/api/invite/lists");
		sb.append("?device_type=2");
		sb.append("&imei="+CustomApplication.deviceId);
		sb.append("&client_version="+CustomApplication.versionName);
		if(CustomApplication.user != null){
			sb.append("&sess_id="+CustomApplication.user.getCookie());
		}
		url = sb.toString();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl(){
		// 只记录不带参数的地址，避免会话id写入日志
		Log.i("xbb_tag", "url : " + url.substring(0, url.indexOf('?')));
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// The custom client keeps link navigation inside this WebView and ties the progress dialog
		// to page loading.
		webView.setWebViewClient(new MyViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
	
	private void init(){
		back = findViewById(R.id.feedback_left_btn);
		webView = (WebView)findViewById(R.id.web_stra);
		tvTitle = (TextView)findViewById(R.id.tv_middle);
		tvInviteCode = (TextView)findViewById(R.id.tv_invite_code);
		tvInvite = (TextView)findViewById(R.id.tv_invite);
	}
	
	private void initData(){
		tvTitle.setText("邀请有礼");
		tvInviteCode.setText(CustomApplication.user.getMyInviteCode());
	}
	
	private void initListener(){
		back.setOnClickListener(this);
		tvInvite.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_left_btn:
			finish();
			break;
		case R.id.tv_invite:
			showShare();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 获取分享内容
	 */
	private void getShareContent(){
		RequestParams params = new RequestParams();
		client.getInviteContent(params, getInviteHandler());
	}
	
	/**
	 * 获取分享内容回调
	 * @return
	 */
	private InviteHandler getInviteHandler(){
		// The callbacks serve the single getInviteContent request; onStart and onFinish bracket it
		// with the inherited progress dialog.
		return new InviteHandler() {

			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}

			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}

			@Override
			public void onSuccess(Share share) {
				// A null answer is reported like a failure and leaves baseShare unchanged, so
				// sharing stays off if it was never set.
				if(share == null){
					Toast.makeText(InviteActivity.this, "获取相关内容失败,请稍后再试", Toast.LENGTH_SHORT).show();
				}else{
					baseShare = share;
					// A code from the server replaces the shown one, is written into the current
					// user and saved through StoreUtils with the inherited prefs.
					if(baseShare.getInviteCode() != null){
						tvInviteCode.setText(baseShare.getInviteCode());
						CustomApplication.user.setMyInviteCode(baseShare.getInviteCode());
						StoreUtils.storeUser(prefs, CustomApplication.user);
					}
				}
			}

			@Override
			public void onNetError() {
				Toast.makeText(InviteActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				// Code "401" shows the login timeout message, opens LoginActivity and closes this
				// screen; any other code only shows a toast.
				if(code.equals("401")){
					Toast.makeText(InviteActivity.this, R.string.login_out_time,Toast.LENGTH_SHORT).show();
					startActivity(new Intent(InviteActivity.this, LoginActivity.class));
					finish();
				}else{
					Toast.makeText(InviteActivity.this, "获取相关内容失败,请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * 显示分享
	 */
	private void showShare() {
		// Without share content from the server, tapping the invite button has no effect.
		if(baseShare != null){
			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();
		    //关闭sso授权
		    oks.disableSSOWhenAuthorize(); 
		    
		    //分享标题
		    String content = baseShare.getContent();
		    // The same content string serves as both the share title and the body text.
		    oks.setTitle(content);
		    Log.i("xbb_tag", "content : " + baseShare.getContent());
		    //text是分享文本
		    oks.setText(content);
		    // Image and link are set only when the server sent a non-empty value; otherwise the
		    // share carries text alone.
		    if(baseShare.getImage() != null && !baseShare.getImage().equals("")){
		    	//imageUrl是图片的网络路径
		    	oks.setImageUrl(baseShare.getImage());
		    }
		    if(baseShare.getUrl() != null && !baseShare.getUrl().equals("")){
			    oks.setUrl(baseShare.getUrl());
		    }
		    //site是分享此内容的网站名称
		    oks.setSite(getString(R.string.app_name));
		   //启动分享GUI
		    oks.show(this);	
		}
	}
	
	/**
	 * Every link is loaded in the same WebView, and returning true stops the system from handing
	 * it elsewhere; page start and finish show and dismiss the progress dialog.
	 */
	class MyViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("xbb_tag", "shouldOverrideUrlLoading : " + url);
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            dialog.showProgressDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dialog.dismissProgressDialog();
        }
        public void onReachedMaxAppCacheSize(long spaceNeeded,
        		long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }
       
    }
}
