/*
 * Runs the phone login screen: it clears any stored user, gets a server session and shows a
 * session-bound image, sends a one-time key to the entered phone number, and posts phone, key,
 * image text and an optional invite code to log in. The session id from getSession has to arrive
 * before setYan and login, because both send it; the field sessionId carries it between the
 * asynchronous callbacks. A 60-second countdown held in time, driven by handler and runnable,
 * works with the text watcher to decide when the key button can be pressed. Touch dispatch hides
 * the soft keyboard when a tap lands outside the focused EditText.
 */
package com.dorderio.xbb.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.AsyncHttpClient;
import com.android.common.lib.http.AsyncHttpResponseHandler;
import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.KeyGetHandler;
import com.dorderio.xbb.handler.LoginHandler;
import com.dorderio.xbb.handler.SessionHandler;
import com.dorderio.xbb.model.User;
import com.dorderio.xbb.util.StoreUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPhone;
	private EditText etYan;
	private EditText etKey;
	private EditText etInvite;
	private ImageView ivYan;
	private TextView tvLogin;
	private TextView tvChange;
	private ImageView backBtn;
	private TextView keyGet;
	/**
	 * Query value appended to the image URL. tv_change increments it, so each refresh asks for a
	 * different URL, for example "?index=2" after the first press.
	 */
	private int index = 1;
	/**
	 * Seconds left on the resend countdown. The value 60 means no countdown is running, and the
	 * text watcher checks for it before enabling the key button.
	 */
	private int time = 60;
	private String sessionId;
	private String imageUrl;
	private String phoneNumber;
	private String keyNumber;
	private String inviteContent;
	private TextView tvInviteTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化 Cookie 管理
		CookieSyncManager.createInstance(this.context);
		setContentView(R.layout.login);
		
		//清除数据，重新登录
		CustomApplication.user = null;
		StoreUtils.storeUser(prefs, null);
		
		init();
		getSession();
	}

	private void init() {
		tvInviteTitle = (TextView)findViewById(R.id.tv_invite_title);
		keyGet = (TextView) findViewById(R.id.key_get);
		tvLogin = (TextView) findViewById(R.id.tv_login);
		tvChange = (TextView) findViewById(R.id.tv_change);
		etPhone = (EditText) findViewById(R.id.et_phone);
		etYan = (EditText) findViewById(R.id.et_yanzheng);
		etKey = (EditText) findViewById(R.id.et_key);
		etInvite=(EditText)findViewById(R.id.et_invite);
		etInvite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					tvInviteTitle.setTextColor(Color.parseColor("#808080"));
				}
			}
		});
		backBtn = (ImageView) findViewById(R.id.login_left_btn);
		ivYan = (ImageView) findViewById(R.id.iv_yanzheng);
		etPhone.addTextChangedListener(watcher);
		keyGet.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so this call has to come after it. The login
		// button stays disabled until a key request returns through getKeyHandler.
		tvLogin.setClickable(false);
		backBtn.setOnClickListener(this);
		tvChange.setOnClickListener(this);
	}

	private void getSession() {
		RequestParams params = new RequestParams();
		client.getSession(params, getSessionHandler());
	}

	private SessionHandler getSessionHandler() {
		return new SessionHandler() {

			@Override
			public void onSuccess(String sessionId, String url) {
				// Kept for setYan's cookie header and for client.login, which both need the
				// session the server created here. Failures and network errors leave sessionId and
				// imageUrl unset and show nothing.
				LoginActivity.this.sessionId = sessionId;
				LoginActivity.this.imageUrl = url;
				setYan();
			}

			@Override
			public void onFailure(String error) {
			}

			@Override
			public void onNetError() {

			}
		};
	}

	private void setYan() {
		String url = this.imageUrl + "?index=" + index;
		AsyncHttpClient asyncClient = AsyncHttpClient.getInstance();
		// Sends the session as the PHPSESSID cookie, so the returned image belongs to the same
		// session that is later passed to client.login.
		asyncClient.addHeader("Cookie", "PHPSESSID=" + sessionId);
		asyncClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
					// Only a 200 body is decoded. Any other success status leaves the previous
					// image in place.
					if(statusCode==200){
						Bitmap bitmap=BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
						ivYan.setImageBitmap(bitmap);
					}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}

		});
	}

	/**
	 * Accepts exactly six digits 0 to 9. matches() tests the whole string, so "123456" passes
	 * while "12345", "1234567" and "12 456" fail.
	 */
	private static boolean isKeyNo(String key) {
		String keyStr = "[0-9]{6}";
		Pattern p = Pattern.compile(keyStr);
		Matcher m = p.matcher(key);
		return m.matches();
	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any non-empty text enables the key button, unless the resend countdown is running.
			// The number's format is not checked here.
			phoneNumber = etPhone.getText().toString();
			if (phoneNumber != null && phoneNumber.length() > 0 && time == 60) {
				keyGet.setBackgroundResource(R.color.color_blue_00b9ed);
				keyGet.setClickable(true);
			} else {
				keyGet.setBackgroundColor(Color.parseColor("#c9c9c9"));
				keyGet.setClickable(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.key_get:
			phoneNumber = etPhone.getText().toString();
			if(phoneNumber != null && !phoneNumber.equals("")){
                RequestParams params = new RequestParams();
                params.add("mobile", phoneNumber);
                // A zero delay starts the countdown at once, which disables the key button before
                // the request returns. The countdown runs whatever the request's outcome.
                handler.postDelayed(runnable,0);
                client.getKey(params, getKeyHandler());
            }else {
                Toast.makeText(LoginActivity.this, R.string.write_right_phone, Toast.LENGTH_SHORT).show();
            }
			break;
		case R.id.login_left_btn:
			finish();
			break;
		case R.id.tv_change:
			// Each press bumps index and reloads the image within the same session.
			index++;
			setYan();
			break;
		case R.id.tv_login:
			phoneNumber = etPhone.getText().toString();
            keyNumber = etKey.getText().toString();
            inviteContent=etInvite.getText().toString();
            String yan = etYan.getText().toString();
            // The checks run in order: empty phone, then a key that is not six digits, then empty
            // image text. Only the first one that fails is reported.
            if(phoneNumber==null||phoneNumber.equals("")){
                Toast.makeText(this, R.string.write_right_phone, Toast.LENGTH_SHORT).show();
            }else if(phoneNumber!=null&&!phoneNumber.equals("")&&!isKeyNo(keyNumber)){
                Toast.makeText(this, R.string.write_right_key, Toast.LENGTH_SHORT).show();
            }else if(yan==null||yan.equals("")){
                Toast.makeText(this, "请输入图片验证码", Toast.LENGTH_SHORT).show();
            }else {
                RequestParams rp = new RequestParams();
                rp.add("mobile", phoneNumber);
                rp.add("password", keyNumber);
                rp.add("verify", yan);
                // The invite code is optional and is left out of the request entirely when it is
                // blank.
                if (inviteContent!=null&&!inviteContent.equals("")) {
                    rp.add("invite_code", inviteContent);
                }
                client.login(rp, getLoginHandler(), sessionId);
            }
			break;
		}
	}

    private KeyGetHandler getKeyHandler() {
        return new KeyGetHandler() {
            @Override
            public void onStart() {
                LoginActivity.this.dialog.showProgressDialog();
            }

            @Override
            public void onSuccess() {
                Toast.makeText(LoginActivity.this, R.string.has_get_key,
                        Toast.LENGTH_SHORT).show();
                // The login button is enabled here and also in onFailure, so the user can still
                // submit after a server error. A network error leaves it as it was.
                tvLogin.setBackgroundResource(R.color.color_blue_00b9ed);
                tvLogin.setClickable(true);
            }

            @Override
            public void onFailure(String error) {
                // Only these three codes produce a message. Any other error code shows nothing,
                // but the login button is still enabled below.
                if (error.equals("1001")) {
                    Toast.makeText(LoginActivity.this,
                            R.string.write_right_phone, Toast.LENGTH_SHORT)
                            .show();
                }
                if (error.equals("1003")) {
                    Toast.makeText(LoginActivity.this, R.string.get_key_error,
                            Toast.LENGTH_SHORT).show();
                }
                if (error.equals("1004")) {
                    Toast.makeText(LoginActivity.this, R.string.get_key_much,
                            Toast.LENGTH_SHORT).show();
                }
                tvLogin.setBackgroundResource(R.color.color_blue_00b9ed);
                tvLogin.setClickable(true);
            }

            @Override
            public void onNetError() {
                Toast.makeText(LoginActivity.this, R.string.net_error,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                LoginActivity.this.dialog.dismissProgressDialog();
            }
        };
    }

    private LoginHandler getLoginHandler(){
        return new LoginHandler() {
            @Override
            public void onStart() {
                LoginActivity.this.dialog.showProgressDialog();
            }

            @Override
            public void onSuccess(User user) {
               Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                // The user is saved to preferences and to the application-wide field before the
                // screen closes, which reverses the clearing done in onCreate.
                StoreUtils.storeUser(prefs, user);
                CustomApplication.user = user;
                finish();
            }

            @Override
            public void onFailure(String error) {
                // Both codes show the same pass_error message. Any other code shows nothing.
                if (error.equals("101")) {
                    Toast.makeText(LoginActivity.this, R.string.pass_error,
                            Toast.LENGTH_SHORT).show();
                } else if (error.equals("109")) {
                    Toast.makeText(LoginActivity.this, R.string.pass_error,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNetError() {
                Toast.makeText(LoginActivity.this,
                        R.string.net_error, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onFinish() {
                LoginActivity.this.dialog.dismissProgressDialog();
            }
        };
    }

    private Handler handler = new Handler();
    private Runnable runnable = new Runnable(){
        @Override
        public void run() {
            // Each run shows the current value, decrements it and reschedules itself one second
            // later. Starting from 60 the label reads 60, 59 … 1, and the 61st run finds 0,
            // re-enables the button and resets time to 60 so the watcher can enable it again.
            if(time == 0){
                keyGet.setBackgroundColor(Color.parseColor("#00b9ed"));
                keyGet.setText("获取验证码");
                keyGet.setClickable(true);
                time=60;
            }else{
                keyGet.setBackgroundColor(Color.parseColor("#c9c9c9"));
                keyGet.setText(time+"秒后重发");
                keyGet.setClickable(false);
                time--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides the keyboard for any touch that reaches the activity itself, meaning one that no
        // view consumed.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (null != imm && null != focus) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.i("xbb_tag", "dispatchTouchEvent");
        // Only the first press of a gesture is checked. A tap outside the focused EditText hides
        // the keyboard, and the touch is then passed on as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        // Reached only by events that no view in the window consumed, which matches the order the
        // default dispatch uses.
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls strictly outside
     * its bounds. For example, with an EditText at left 40 and top 300, 600 wide and 100 high, a
     * touch at (50, 350) returns false and one at (50, 450) returns true. Touches exactly on an
     * edge count as outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = { 0, 0 };
            //获取控件在窗口中的位置
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            Log.i("xbb_tag", "left : " + left);
            Log.i("xbb_tag", "top : " + top);
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }
}
