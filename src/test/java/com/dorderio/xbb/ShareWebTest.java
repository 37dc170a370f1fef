/*
 * Tests web screens that load pages with device query parameters and a ymbb bridge, the pay chain
 * from a strategy page through PayWebActivity, the two-step experience share with text and voice,
 * and the invite screen. Expected URLs are rebuilt with query(), which appends device_type, imei
 * and client_version taken from CustomApplication; sess_id follows once a user is logged in.
 * Shares are checked through the chooser intent that wraps an ACTION_SEND. Screens that start one
 * another are chained by launching the started intent and passing results back with receiveResult.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.xbb.activity.InviteActivity;
import com.dorderio.xbb.activity.OrderActivity;
import com.dorderio.xbb.activity.PayWebActivity;
import com.dorderio.xbb.activity.ShareActivity;
import com.dorderio.xbb.activity.ShareSecondActivity;
import com.dorderio.xbb.activity.StraWebActivity;
import com.dorderio.xbb.activity.StraWebPayActivity;
import com.dorderio.xbb.activity.WebActivity;
import com.dorderio.xbb.model.Order;
import com.dorderio.xbb.model.User;
import com.dorderio.xbb.util.StoreUtils;
import com.example.refreashtabview.refreash.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

/** Web pages and their ymbb bridge, the pay pages, sharing an experience and inviting friends. */
public class ShareWebTest extends AppTestBase {

	@Test
	public void experienceIsSentAfterEachFieldIsCheckedInOrderAndTakesAText() throws Exception {
		login("13900000001");
		ShareActivity share = launch(ShareActivity.class, new Intent());
		share.getWindow().getDecorView().clearFocus(); // a touch no view takes, with nothing focused
		share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
		// One refusal per field, in the order the form checks them: each round commits, expects
		// the next refusal and then fills only that field, so a different check order fails here.
		String[] refusals = { "请输入出生日期", "请选择患者性别", "请输入疾病名称", "请输入就诊医院", "请选择就诊时间", "请输入治疗效果" };
		for (int field = 0; field < refusals.length; field++) {
			share.findViewById(R.id.tv_commit).performClick();
			assertEquals(refusals[field], ShadowToast.getTextOfLatestToast());
			fill(share, field);
		}
		share.findViewById(R.id.tv_commit).performClick();
		// With all six fields filled, the commit stores the share and starts ShareSecondActivity
		// with the new share id.
		Intent next = waitStarted(ShareSecondActivity.class);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
		String id = next.getStringExtra("id");
		JSONObject stored = server.share(id);
		// Birthday month 4 is stored as 5 because DatePickerDialog months are zero-based, and the
		// woman button stores sex 2.
		assertEquals("1980-5-6|2|糖尿病|协和医院|2024-3-9|血糖平稳", stored.getString("birthday") + "|" + stored.getString("sex") + "|"
				+ stored.getString("disease_name") + "|" + stored.getString("hospital_name") + "|"
				+ stored.getString("start_time") + "|" + stored.getString("effect"));

		final ShareSecondActivity second = launch(ShareSecondActivity.class, next);
		second.findViewById(R.id.btn_text_send).performClick();
		// Sending an empty message is refused.
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) second.findViewById(R.id.edit_message)).setText("三个月后复查正常");
		second.findViewById(R.id.btn_text_send).performClick();
		final ListView list = (ListView) second.findViewById(R.id.lv_complain);
		// The sent text becomes the only row of lv_complain once the server has it.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, server.shareContentCount(id));
		View row = list.getAdapter().getView(0, null, list);
		// The row carries the text as the hint of tv_complain_content, not as its text.
		assertEquals("三个月后复查正常", ((TextView) row.findViewById(R.id.tv_complain_content)).getHint().toString());
	}

	@Test
	@Config(shadows = SilentRecorder.class)
	public void experienceVoiceSurvivesATapAndLetsMicAndPlaybackGoWhenLeft() throws Exception {
		User user = login("13900000001");
		String id = post("share", "sess_id=" + user.getCookie()
				+ "&birthday=1980-5-6&sex=2&disease_name=a&hospital_name=b&start_time=2024-3-9&effect=c").getString("id");
		ActivityController<ShareSecondActivity> c = Robolectric.buildActivity(ShareSecondActivity.class,
				new Intent().putExtra("id", id)).setup();
		ShareSecondActivity second = c.get();
		// The message field is focused first, so switching to voice starts from a focused text
		// field.
		shadowOf(second).setCurrentFocus(second.findViewById(R.id.edit_message));
		second.findViewById(R.id.chatting_voice_btn).performClick();
		idleFor(100);
		// A 100 press is too short: the notice shows voice_is_short and no clip file is left.
		File clip = record(second, R.id.btn_yuyin, 100); // nothing recorded yet, so stop() throws
		assertEquals(second.getString(R.string.voice_is_short), text(second, R.id.notice));
		assertFalse(clip.exists());
		touch(second, R.id.btn_yuyin, MotionEvent.ACTION_DOWN); // still held when the screen pauses
		// While the button is still pressed, SilentRecorder.held reads 1.
		assertEquals(1, SilentRecorder.held);
		c.pause().resume();
		// Pausing the screen must let the recorder go, so held drops to 0 even though the button
		// was never lifted.
		assertEquals(0, SilentRecorder.held);
		// A 1100 press records a clip that appears as a voice row.
		record(second, R.id.btn_yuyin, 1100); // a new press records anew
		ListView list = (ListView) second.findViewById(R.id.lv_complain);
		waitFor(() -> list.getAdapter().getCount() == 1);
		ImageView voice = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.view_voice);
		voice.performClick();
		// Tapping the voice row starts playback, and stopping the screen must end it.
		c.pause().stop(); // the playing icon stops with the playback
		assertStill("", voice);
	}

	/** Fills the share form's field number n as the user would. */
	private static void fill(ShareActivity share, int n) {
		// Field numbers follow the order of the refusals, and the month arguments are zero-based.
		switch (n) {
		case 0:
			pickDate(share, R.id.tv_age, 1980, 4, 6);
			break;
		case 1:
			share.findViewById(R.id.rb_woman).performClick();
			break;
		case 2:
			((EditText) share.findViewById(R.id.et_disease_name)).setText("糖尿病");
			break;
		case 3:
			((EditText) share.findViewById(R.id.et_see_doctor_hos)).setText("协和医院");
			break;
		case 4:
			pickDate(share, R.id.tv_see_doctor_time, 2024, 2, 9);
			break;
		default:
			((EditText) share.findViewById(R.id.et_result)).setText("血糖平稳");
		}
	}

	private static void pickDate(ShareActivity share, int view, int year, int month, int day) {
		share.findViewById(view).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the date listener has written the text before the next commit.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inviteContentIsShownKeptOnTheUserAndSharedThroughTheShareSheet() throws Exception {
		final User user = login("13900000002");
		final String code = user.getMyInviteCode();
		// The code is cleared on the in-memory user, so the screen must fetch it again; the
		// fetched code is then kept both on that user and on the stored copy.
		CustomApplication.user.setMyInviteCode(null);
		InviteActivity invite = launch(InviteActivity.class, new Intent());
		final TextView shown = (TextView) invite.findViewById(R.id.tv_invite_code);
		waitFor(() -> code.equals(shown.getText().toString()));
		assertEquals(code, CustomApplication.user.getMyInviteCode());
		assertEquals(code, StoreUtils.getUser(PreferenceManager.getDefaultSharedPreferences(invite)).getMyInviteCode());
		// The invite list page is loaded with the device query followed by the session.
		assertEquals("http://www.service.example:62000/api/invite/lists" + query() + "&sess_id=" + user.getCookie(),
				shadowOf((WebView) invite.findViewById(R.id.web_stra)).getLastLoadedUrl());

		invite.findViewById(R.id.tv_invite).performClick();
		String text = sharedText();
		// The shared text names the code and ends with the invite link built from it.
		assertTrue(text, text.contains("邀请码 " + code) && text.endsWith("/invite/" + code));
	}

	@Test
	public void webPageLoginStoresTheUserAndItsBridgeSharesAndOpensOrders() throws Exception {
		// Logs in through raw API calls: get a session, request the SMS code, then log in with
		// that code and the session's captcha; the reply is what the page later passes to the
		// bridge.
		JSONObject session = post("getSession", "");
		String sess = session.getString("sess_id");
		post("getKey", "mobile=13900000003");
		JSONObject reply = post("login", "mobile=13900000003&password=" + server.smsCode("13900000003") + "&verify="
				+ URLEncoder.encode(server.captcha(sess), "UTF-8") + "&sess_id=" + sess);
		String url = server.base().replace("/api/", "/stra/1");
		StraWebActivity page = launch(StraWebActivity.class, new Intent().putExtra("url", url));
		WebView web = (WebView) page.findViewById(R.id.web_stra);
		// Before any login, the page URL carries only the device query and no sess_id.
		assertEquals(url + query(), shadowOf(web).getLastLoadedUrl());

		// Passing the reply JSON to the bridge's login stores a user whose cookie is the reply's
		// session_id, both in memory and in shared preferences.
		js(web, "login", reply.toString());
		assertEquals(reply.getString("session_id"), CustomApplication.user.getCookie());
		User stored = StoreUtils.getUser(PreferenceManager.getDefaultSharedPreferences(page));
		assertEquals("13900000003|" + reply.getString("session_id"), stored.getMobile() + "|" + stored.getCookie());
		// With an empty third argument, the shared text is the title, a space and the URL.
		js(web, "share", "看病攻略", url, "");
		assertEquals("看病攻略 " + url, sharedText());
		// A cashier link is not loaded in the page; it opens PayWebActivity for a result.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mclient.alipay.com/cashier/pay?id=1");
		assertEquals(PayWebActivity.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertOpensOutside(web, url + query());
		// gotoOrders starts OrderActivity and closes this page.
		js(web, "gotoOrders");
		assertEquals(OrderActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(page.isFinishing());

		// Pages opened after the login carry its session.
		WebActivity titled = launch(WebActivity.class, new Intent().putExtra("url", url).putExtra("title", "预约陪诊"));
		WebView titledWeb = (WebView) titled.findViewById(R.id.web_stra);
		// Pages opened after the bridge login append sess_id for that session.
		assertEquals(url + query() + "&sess_id=" + reply.getString("session_id"), shadowOf(titledWeb).getLastLoadedUrl());
		js(titledWeb, "accompanyPhone", "4008001234"); // the page's call button opens the dialer, the user places the call
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL + " tel:4008001234", dial.getAction() + " " + dial.getDataString());
	}

	@Test
	public void payReturnLinkClosesBothPayScreensAndTheOrderListReloads() throws Exception {
		User user = login("13900000004");
		post("setAcc", "accompany_uname=" + URLEncoder.encode("张三", "UTF-8") + "&sess_id=" + user.getCookie());
		ActivityController<OrderActivity> orders = Robolectric.buildActivity(OrderActivity.class).setup();
		final ListView list = ((PullToRefreshListView) orders.get().findViewById(R.id.page_tab_listview)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3); // header, the order, footer
		// Adapter position 1 is the one order, and its pay button carries that Order as its tag.
		View payButton = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_has_back);
		Order order = (Order) payButton.getTag();
		payButton.performClick();
		ActivityController<StraWebPayActivity> payPage = Robolectric.buildActivity(StraWebPayActivity.class,
				waitStarted(StraWebPayActivity.class));
		// The list is paused and stopped as it would be behind the pay page, so restarting it
		// later shows whether it reloads.
		orders.pause().stop();
		StraWebPayActivity stra = payPage.setup().get();
		WebView straWeb = (WebView) stra.findViewById(R.id.web_stra);
		assertEquals(order.getUrl() + query() + "&sess_id=" + user.getCookie(), shadowOf(straWeb).getLastLoadedUrl());

		// Following the order's own URL with a query keeps the page, and the last loaded URL stays
		// that query URL.
		shadowOf(straWeb).getWebViewClient().shouldOverrideUrlLoading(straWeb, order.getUrl() + "?confirm=1");
		assertOpensOutside(straWeb, order.getUrl() + "?confirm=1"); // the page's own link stays in the page
		String alipay = "https://mclient.alipay.com/cashier/pay?order=" + order.getOrderId();
		shadowOf(straWeb).getWebViewClient().shouldOverrideUrlLoading(straWeb, alipay);
		ShadowActivity.IntentForResult forPay = shadowOf(stra).getNextStartedActivityForResult();
		assertEquals(PayWebActivity.class.getName(), forPay.intent.getComponent().getClassName());
		PayWebActivity pay = launch(PayWebActivity.class, forPay.intent);
		WebView payWeb = (WebView) pay.findViewById(R.id.web_stra);
		assertEquals(alipay, shadowOf(payWeb).getLastLoadedUrl());
		// Calling the pay page's login bridge with a new user name updates the stored user.
		js(payWeb, "login", "{\"uid\":\"" + user.getUserId() + "\",\"mobile\":\"13900000004\",\"username\":\"小张\","
				+ "\"session_id\":\"" + user.getCookie() + "\"}"); // its own bridge is on the page too
		assertEquals("小张", StoreUtils.getUser(PreferenceManager.getDefaultSharedPreferences(pay)).getUserName());

		// The order status is changed on the server before returning, so the reload below can show
		// the change.
		server.setOrderStatus(order.getOrderId(), "0"); // the pay service tells the server
		// The return link finishes PayWebActivity with result code 101.
		shadowOf(payWeb).getWebViewClient().shouldOverrideUrlLoading(payWeb, "http://www.pay-return.example/return?ok=1");
		assertTrue(pay.isFinishing());
		assertEquals(101, shadowOf(pay).getResultCode());
		// Passing that result to the strategy pay page makes it finish too, closing both pay
		// screens.
		shadowOf(stra).receiveResult(forPay.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertTrue(stra.isFinishing());

		// Bringing the list back through restart, start and resume reloads it from the server.
		orders.restart().start().resume();
		waitFor(() -> texts(list).contains("服务进行中"));
	}

	/** A link to another site goes to the browser and not into the page that holds the bridge. */
	private void assertOpensOutside(WebView web, String shown) {
		// A foreign link starts an intent whose data is that link, and the WebView keeps its last
		// loaded URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.other.example/a");
		assertEquals("http://www.other.example/a", nextStarted().getDataString());
		assertEquals(shown, shadowOf(web).getLastLoadedUrl());
	}

	private static String query() {
		// Device query that every page URL begins with; sess_id is appended after it when a user
		// is logged in.
		return "?device_type=2&imei=" + CustomApplication.deviceId + "&client_version=" + CustomApplication.versionName;
	}

	/** The text sent to Android's share sheet by the last share. */
	private String sharedText() {
		// The share arrives wrapped in a chooser, so the ACTION_SEND intent is read from its
		// EXTRA_INTENT.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}
