package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.xbb.activity.LoginActivity;
import com.dorderio.xbb.model.User;
import com.dorderio.xbb.util.StoreUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity against the server stand-in: captcha picture, SMS key, the checks, login and the stored user. */
public class LoginTest extends AppTestBase {
	static final String MOBILE = "13800138000";

	private LoginActivity login;

	/** Opens the login screen and waits until the captcha picture of its session is shown. */
	private ImageView openLogin() throws Exception {
		login = launch(LoginActivity.class, new Intent());
		final ImageView iv = (ImageView) login.findViewById(R.id.iv_yanzheng);
		waitFor(() -> iv.getDrawable() != null);
		return iv;
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private void click(int id) {
		login.findViewById(id).performClick();
	}

	/** Waits for that toast, then forgets the toasts shown so far. */
	private void waitToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Types the phone, taps the key button and returns the code the server "sent" by SMS. */
	private String requestKey(String mobile) throws Exception {
		type(R.id.et_phone, mobile);
		click(R.id.key_get);
		waitToast(str(R.string.has_get_key));
		return server.smsCode(mobile);
	}

	@Test
	public void logsInWithTheTextedKeyAndThePictureCaptcha() throws Exception {
		ImageView iv = openLogin();
		assertEquals(90, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth()); // the server's PNG
		Drawable first = iv.getDrawable();
		click(R.id.tv_change);
		waitFor(() -> iv.getDrawable() != first);

		String code = requestKey(MOBILE);
		TextView keyGet = (TextView) login.findViewById(R.id.key_get);
		assertEquals("60秒后重发", keyGet.getText().toString());
		idleFor(1000);
		assertEquals("59秒后重发", keyGet.getText().toString());
		type(R.id.et_phone, MOBILE); // editing the number keeps the key button off until the countdown ends
		assertFalse(keyGet.isClickable());

		type(R.id.et_key, code.charAt(0) == '0' ? "1" + code.substring(1) : "0" + code.substring(1));
		type(R.id.et_yanzheng, server.lastCaptcha());
		click(R.id.tv_login);
		waitToast(str(R.string.pass_error));
		assertNull(CustomApplication.user);
		assertTrue(!login.isFinishing());

		type(R.id.et_key, code);
		click(R.id.tv_login);
		waitToast(str(R.string.login_success));
		assertTrue(login.isFinishing());
		User user = CustomApplication.user;
		assertEquals(MOBILE, user.getMobile());
		assertEquals(server.user(MOBILE).getString("uid"), user.getUserId());
		User stored = StoreUtils.getUser(PreferenceManager.getDefaultSharedPreferences(login));
		assertEquals(user.getCookie(), stored.getCookie());
		// The session login gave is a logged-in one: feedback, which needs it, is accepted.
		assertEquals(true, post("feedback", "content=hi&sess_id=" + user.getCookie()).getBoolean("success"));
	}

	@Test
	public void checksBeforeSendingAndKeyRefusals() throws Exception {
		openLogin();
		type(R.id.et_phone, "123");
		click(R.id.key_get);
		waitToast(str(R.string.write_right_phone)); // 1001 from the server
		idleFor(61000);

		type(R.id.et_phone, "");
		click(R.id.tv_login);
		waitToast(str(R.string.write_right_phone));
		type(R.id.et_phone, MOBILE);
		type(R.id.et_key, "12345");
		click(R.id.tv_login);
		waitToast(str(R.string.write_right_key));
		type(R.id.et_key, "123456");
		click(R.id.tv_login);
		waitToast("请输入图片验证码");

		requestKey(MOBILE);
		idleFor(61000); // the countdown ends and the button is back, but the server's minute has not passed
		TextView keyGet = (TextView) login.findViewById(R.id.key_get);
		assertEquals("获取验证码", keyGet.getText().toString());
		assertTrue(keyGet.isClickable());
		click(R.id.key_get);
		waitToast(str(R.string.get_key_much));
	}

	@Test
	public void theLoggedInUserIsRememberedAfterARestart() throws Exception {
		openLogin();
		type(R.id.et_key, requestKey(MOBILE));
		type(R.id.et_yanzheng, server.lastCaptcha());
		click(R.id.tv_login);
		waitFor(() -> CustomApplication.user != null);
		String session = CustomApplication.user.getCookie();

		// A restart: the process (and its static user) is gone, the application is created again.
		CustomApplication.user = null;
		RuntimeEnvironment.getApplication().onCreate();
		assertNotNull(CustomApplication.user);
		assertEquals(MOBILE, CustomApplication.user.getMobile());
		assertEquals(session, CustomApplication.user.getCookie());
	}
}
