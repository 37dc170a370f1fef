/*
 * Walks escort booking end to end in Robolectric. The escort tab's web page calls the ymbb bridge,
 * AccActivity fills in its city from a simulated network fix, the hospital and department wheels
 * hand back their choices, and the booked order then shows up in OrderActivity. Other tests cancel
 * and evaluate orders, page the list by pulling up, recover from a failed first load, and read the
 * reasons ReasonService stores in default shared preferences. Pickers are driven by launching the
 * intent the form started and passing their result back with receiveResult. List rows are
 * addressed as adapter row i at list position i + 1, because the pull-to-refresh list puts a
 * header first.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.amap.api.location.LocationManagerProxy;
import com.dorderio.xbb.activity.AccActivity;
import com.dorderio.xbb.activity.CancelActivity;
import com.dorderio.xbb.activity.DepartWheelActivity;
import com.dorderio.xbb.activity.FinishActivity;
import com.dorderio.xbb.activity.HosWheelActivity;
import com.dorderio.xbb.activity.LoginActivity;
import com.dorderio.xbb.activity.MainActivity;
import com.dorderio.xbb.activity.OrderActivity;
import com.dorderio.xbb.activity.StraWebPayActivity;
import com.dorderio.xbb.activity.WheelActivity;
import com.dorderio.xbb.model.Order;
import com.dorderio.xbb.model.Reason;
import com.dorderio.xbb.service.ReasonService;
import com.dorderio.xbb.util.StoreUtils;
import com.dorderio.xbb.widget.SmallRatingBar;
import com.example.refreashtabview.refreash.PullToRefreshListView;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

/** Escort booking and the order list: book, list, pay page, cancel, evaluate, and the stored reasons. */
public class OrderFlowTest extends AppTestBase {

	/**
	 * Mobile number used by the tests that need a logged-in user.
	 */
	private static final String MOBILE = "13800000000";

	@Test
	public void bookingCreatesAnOrderThatTheListShows() throws Exception {
		login(MOBILE);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// The network provider is enabled so the simulated fix below reaches AccActivity; the test
		// that skips this step expects the toast asking for the city instead.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		// The escort tab's page calls ymbb.accompanyOnlne().
		MainActivity main = launch(MainActivity.class, new Intent());
		WebView web = (WebView) main.findViewById(R.id.web_stra);
		// The page URL carries the logged-in user's cookie as sess_id.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("&sess_id=" + CustomApplication.user.getCookie()));
		// Logged in, this bridge call starts AccActivity; the next test shows that logged out it
		// starts LoginActivity.
		js(web, "accompanyOnlne");
		final AccActivity acc = launch(AccActivity.class, waitStarted(AccActivity.class));

		// One network fix names the city; the form drops its last character.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.27);
		fix.setLongitude(120.15);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		// The city comes from the extras under the location library's EXTRA_CITY key, not from the
		// coordinates, and the form drops the last character, so a three-character name shows as
		// two characters.
		extras.putString(LocationManagerProxy.EXTRA_CITY, "杭州市");
		fix.setExtras(extras);
		shadowOf(lm).simulateLocation(fix);
		waitFor(textIs(acc, R.id.et_at_city, "杭州"));

		DatePickerDialog date = pickDate(acc);
		// DatePickerDialog months are zero-based, so month 2 shows as 3 in the form's unpadded
		// year-month-day text.
		date.updateDate(2025, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals("2025-3-5", text(acc, R.id.tv_date));

		acc.findViewById(R.id.rl_depart).performClick();
		// Choosing a department before any hospital is refused with a toast.
		assertEquals("请先选择就诊医院", ShadowToast.getTextOfLatestToast());

		acc.findViewById(R.id.rl_hos).performClick();
		// The started intent is kept, because handBack has to pass that same request intent to
		// receiveResult.
		Intent pick = waitStarted(HosWheelActivity.class);
		HosWheelActivity hosWheel = launch(HosWheelActivity.class, pick);
		// Confirming without turning the wheel returns its current item, the first hospital.
		hosWheel.findViewById(R.id.commit_view).performClick();
		handBack(acc, pick, hosWheel);
		assertEquals("北京协和医院", text(acc, R.id.tv_hos));

		acc.findViewById(R.id.rl_depart).performClick();
		pick = waitStarted(DepartWheelActivity.class);
		DepartWheelActivity departWheel = launch(DepartWheelActivity.class, pick);
		departWheel.findViewById(R.id.commit_view).performClick();
		handBack(acc, pick, departWheel);
		assertEquals("心内科", text(acc, R.id.tv_depart));

		// Booking without a contact is refused and the form stays open.
		acc.findViewById(R.id.tv_acc).performClick();
		assertEquals("请填写联系人", ShadowToast.getTextOfLatestToast());
		assertFalse(acc.isFinishing());

		((EditText) acc.findViewById(R.id.et_contact)).setText("张三");
		acc.findViewById(R.id.tv_acc).performClick();
		// A successful booking finishes AccActivity, and the success toast is checked only after
		// that.
		waitFor(() -> acc.isFinishing());
		assertEquals("预约成功，客服人员会尽快联系您", ShadowToast.getTextOfLatestToast());

		// My orders (mine tab): the new order is unpaid, pay opens its payment page, cancel is offered.
		main.findViewById(R.id.ll_my_order).performClick();
		OrderActivity orders = launch(OrderActivity.class, waitStarted(OrderActivity.class));
		// Row 0 is list child 1, the first order under the header.
		View row = waitRow(orders, 0);
		String shown = texts(row);
		assertTrue(shown, shown.contains("订单编号:  1001"));
		// The row lists the booked fields one per line, and the city already has its last
		// character cut off.
		assertTrue(shown, shown.contains("联系人：张三\n出发城市：杭州\n陪诊日期：2025-3-5\n医院：北京协和医院\n科室：心内科"));
		assertTrue(shown, shown.contains("取消订单"));
		// On an unpaid order, tv_has_back is the pay action; the URL it passes sits on the server
		// base's pay path, not its API path.
		row.findViewById(R.id.tv_has_back).performClick();
		Intent pay = waitStarted(StraWebPayActivity.class);
		assertEquals(server.base().replace("/api/", "/pay/1001"), pay.getStringExtra("url"));
	}

	@Test
	public void escortPageLoggedOutOpensLoginAndDialsThePhone() throws Exception {
		MainActivity main = launch(MainActivity.class, new Intent());
		WebView web = (WebView) main.findViewById(R.id.web_stra);
		js(web, "accompanyOnlne");
		waitStarted(LoginActivity.class);
		// The phone bridge is called after LoginActivity was started, so it works without a login.
		js(web, "accompanyPhone", "4008001234");
		Intent[] dial = new Intent[1];
		// Started intents are drained one at a time and only an ACTION_DIAL one is kept, since
		// other starts, such as the login screen, can be queued before it.
		waitFor(() -> {
			for (Intent i; (i = nextStarted()) != null;) {
				dial[0] = Intent.ACTION_DIAL.equals(i.getAction()) ? i : dial[0];
			}
			return dial[0] != null;
		});
		// The number goes to the dialer as a tel: URI; nothing places the call.
		assertEquals("tel:4008001234", dial[0].getDataString());
	}

	@Test
	public void withoutALocationFixTheCityIsAskedFor() throws Exception {
		login(MOBILE);
		launch(AccActivity.class, new Intent());
		// With the network provider left off no fix arrives, and the form asks the user to type
		// the city.
		waitFor(toastIs("获取位置信息失败,请手动填写所在城市"));
	}

	@Test
	public void aFixWithoutACityNameOrAnotherHospitalLeavesNoStaleField() throws Exception {
		String sess = login(MOBILE).getCookie();
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		AccActivity acc = launch(AccActivity.class, new Intent());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setExtras(new Bundle());
		// A fix whose city extra is empty counts as a failure and gives the same toast.
		fix.getExtras().putString(LocationManagerProxy.EXTRA_CITY, "");
		shadowOf(lm).simulateLocation(fix);
		waitFor(toastIs("获取位置信息失败,请手动填写所在城市"));

		// Hospital 0, then its department, then hospital 1: choosing another hospital clears the
		// department already picked.
		pick(acc, R.id.rl_hos, HosWheelActivity.class, 0);
		pick(acc, R.id.rl_depart, DepartWheelActivity.class, 0);
		pick(acc, R.id.rl_hos, HosWheelActivity.class, 1);
		assertEquals("", text(acc, R.id.tv_depart));
		((EditText) acc.findViewById(R.id.et_contact)).setText("张三");
		acc.findViewById(R.id.tv_acc).performClick();
		waitFor(() -> acc.isFinishing());
		// getOrders is posted directly with the session to see what the server stored, without
		// going through the list screen.
		String content = post("getOrders", "sess_id=" + sess).getJSONArray("data").getJSONObject(0).getString("content");
		// The stored content has the second hospital and no department line, so the cleared field
		// was not sent.
		assertTrue(content, content.contains(text(acc, R.id.tv_hos)) && !content.contains("科室"));

		// A touch no view takes, with nothing focused, is let through.
		acc.getWindow().getDecorView().clearFocus();
		// The event has down and event time 0, point (1, 1) and meta state 0; dispatching it must
		// simply not throw.
		acc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
	}

	@Test
	public void anExpiredLoginOpensLoginWhenBooking() throws Exception {
		login(MOBILE);
		// With the session expired, booking opens LoginActivity and leaves the form open instead
		// of finishing it.
		server.expireLogins();
		AccActivity acc = launch(AccActivity.class, new Intent());
		((EditText) acc.findViewById(R.id.et_contact)).setText("张三");
		acc.findViewById(R.id.tv_acc).performClick();
		waitStarted(LoginActivity.class);
		assertFalse(acc.isFinishing());
	}

	@Test
	public void cancelWithATypedReasonMovesTheOrderToCancelled() throws Exception {
		String sess = login(MOBILE).getCookie();
		// Creates an order through the API with only a contact name, so the list has one order
		// without going through AccActivity.
		post("setAcc", "accompany_uname=" + enc("张三") + "&sess_id=" + sess);

		ActivityController<OrderActivity> list = Robolectric.buildActivity(OrderActivity.class).setup();
		OrderActivity orders = list.get();
		// On an unpaid order, tv_do starts CancelActivity.
		waitRow(orders, 0).findViewById(R.id.tv_do).performClick();
		final CancelActivity cancel = launch(CancelActivity.class, waitStarted(CancelActivity.class));
		View commit = cancel.findViewById(R.id.tv_cancel_commit);
		// Commit stays unclickable until a reason is typed, and the ll_tv_rb block is hidden on
		// this screen.
		assertFalse(commit.isClickable());
		assertEquals(View.GONE, cancel.findViewById(R.id.ll_tv_rb).getVisibility());
		((EditText) cancel.findViewById(R.id.et_cancel)).setText("临时有事");
		assertTrue(commit.isClickable());
		commit.performClick();
		waitFor(toastIs("取消订单成功"));
		assertEquals(View.VISIBLE, cancel.findViewById(R.id.ll_cancel_after).getVisibility());
		assertEquals("临时有事", text(cancel, R.id.user_cancel_tv));

		JSONObject order = post("getOrders", "sess_id=" + sess).getJSONArray("data").getJSONObject(0);
		// After the cancel the server stores status 3 for the order.
		assertEquals("3", order.getString("status"));

		// Back on the list (reloaded on resume) the row is cancelled and opens the cancelled view.
		list.pause().resume();
		waitFor(rowShows(orders, 0, "已取消"));
		tapRow(orders, 0);
		Intent view = waitStarted(CancelActivity.class);
		// The list opens the cancelled view with orderStatus 2, a different number from the
		// server's 3.
		assertEquals(2, view.getIntExtra("orderStatus", 0));
		CancelActivity after = launch(CancelActivity.class, view);
		assertEquals(View.VISIBLE, after.findViewById(R.id.ll_cancel_after).getVisibility());
		assertEquals("临时有事", text(after, R.id.user_cancel_tv));
		assertEquals(View.GONE, after.findViewById(R.id.ll_cancel_before).getVisibility());
	}

	@Test
	public void reasonServiceStoresTheServersReasons() throws Exception {
		// The helper returns once a Reason can be read back from default shared preferences.
		startReasonService();
		Reason r = reason();
		assertEquals("行程有变，暂时不去医院", r.getCancelReason1());
		assertEquals("已找到其他陪诊人员", r.getCancelReason3());
		assertEquals("服务态度不好", r.getFinishReason1());
		assertEquals("对医院流程不熟悉", r.getFinishReason3());
	}

	@Test
	public void evaluatingWithFewerThanFiveStarsNeedsAReasonThenShowsRated() throws Exception {
		String sess = login(MOBILE).getCookie();
		post("setAcc", "accompany_uname=" + enc("张三") + "&sess_id=" + sess);
		// Server status 2 makes the row offer evaluation.
		server.setOrderStatus("1001", "2");
		// Reasons are stored before FinishActivity opens, so it has its low-star choices to show.
		startReasonService();

		ActivityController<OrderActivity> list = Robolectric.buildActivity(OrderActivity.class).setup();
		OrderActivity orders = list.get();
		View row = waitRow(orders, 0);
		assertTrue(texts(row).contains("待评价"));
		tapRow(orders, 0);
		// A row whose order has not been evaluated opens nothing when tapped; only tv_do starts
		// the evaluation.
		assertNull(nextStarted()); // not yet evaluated: the row itself opens nothing
		row.findViewById(R.id.tv_do).performClick();
		final FinishActivity finish = launch(FinishActivity.class, waitStarted(FinishActivity.class));
		View commit = finish.findViewById(R.id.tv_finish_commit);
		RatingBar stars = (RatingBar) finish.findViewById(R.id.myRatingBar);
		// At five stars commit is clickable with or without a comment, and the low-star block
		// stays hidden.
		stars.setRating(5);
		assertTrue(commit.isClickable());
		EditText comment = (EditText) finish.findViewById(R.id.et_finish);
		comment.setText("很好");
		comment.setText(""); // 5 stars need no comment
		assertTrue(commit.isClickable());
		assertEquals(View.GONE, finish.findViewById(R.id.ll_no_star).getVisibility());

		// Below five stars the reason block appears and commit is disabled until a reason button
		// is chosen; finish_rb2 sends the text of tv_finish2 as the comment.
		stars.setRating(3);
		assertEquals(View.VISIBLE, finish.findViewById(R.id.ll_no_star).getVisibility());
		assertEquals("陪诊人员迟到", text(finish, R.id.tv_finish2));
		assertFalse(commit.isClickable());
		finish.findViewById(R.id.finish_rb2).performClick();
		assertTrue(commit.isClickable());
		commit.performClick();
		waitFor(toastIs("评价完成"));
		assertEquals(View.VISIBLE, finish.findViewById(R.id.ll_finish_after).getVisibility());
		// The rated view shows exactly 3, compared with zero tolerance.
		assertEquals(3f, ((SmallRatingBar) finish.findViewById(R.id.smallRatingBar)).getRating(), 0f);

		JSONObject order = post("getOrders", "sess_id=" + sess).getJSONArray("data").getJSONObject(0);
		// The server keeps is_review 1 together with the grade and the chosen reason as the
		// comment.
		assertEquals("1", order.getString("is_review"));
		assertEquals("3", order.getJSONObject("review").getString("grade"));
		assertEquals("陪诊人员迟到", order.getJSONObject("review").getString("comment"));

		// Back on the list the row is done and opens the rated view with its grade.
		list.pause().resume();
		waitFor(rowShows(orders, 0, "已完成"));
		tapRow(orders, 0);
		Intent view = waitStarted(FinishActivity.class);
		// The rated view is opened with orderStatus 2 and the grade as an int extra.
		assertEquals(2, view.getIntExtra("orderStatus", 0));
		assertEquals(3, view.getIntExtra("grade", 0));
	}

	@Test
	public void pullingUpLoadsTheNextPageOfOrders() throws Exception {
		String sess = login(MOBILE).getCookie();
		// The loop is inclusive, so it creates PAGE + 1 orders, one more than a page, and a second
		// page exists.
		for (int i = 0; i <= ApiServer.PAGE; i++) {
			post("setAcc", "accompany_uname=" + enc("张三" + i) + "&sess_id=" + sess);
		}
		OrderActivity orders = launch(OrderActivity.class, new Intent());
		final ListView lv = list(orders);
		// The first page is PAGE orders plus a header and a footer, so the adapter holds PAGE + 2
		// items.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == ApiServer.PAGE + 2);
		// Selecting near the end puts the list at its bottom, so the drag below counts as a
		// pull-up.
		lv.setSelection(lv.getCount() - 2);
		idleFor(100);
		View pull = orders.findViewById(R.id.page_tab_listview);
		// Down at y 300, move to 200, up at 100, all at x 100: a 200-pixel upward drag that asks
		// for the next page.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 100 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		// The second page adds one order, giving PAGE + 3 items.
		waitFor(() -> lv.getAdapter().getCount() == ApiServer.PAGE + 3);
		// Newest first: the second page holds the first order.
		assertEquals("1001", ((Order) lv.getAdapter().getItem(ApiServer.PAGE + 1)).getOrderId());
	}

	@Test
	public void anEmptyListOpensAnEmptyWheelWhoseConfirmPicksNothing() {
		for (Class<? extends Activity> type : Arrays.asList(HosWheelActivity.class, DepartWheelActivity.class, WheelActivity.class)) {
			// Each wheel gets an empty oneLevels list, and confirming returns RESULT_CANCELED
			// instead of an item.
			Activity wheel = launch(type, new Intent().putExtra("oneLevels", new ArrayList<Object>()));
			wheel.findViewById(R.id.commit_view).performClick();
			assertEquals(Activity.RESULT_CANCELED, shadowOf(wheel).getResultCode());
		}
	}

	@Test
	public void afterAFailedFirstLoadPullingUpShowsTheFirstOrders() throws Exception {
		post("setAcc", "accompany_uname=" + enc("张三") + "&sess_id=" + login(MOBILE).getCookie());
		// Port 1 on the loopback address refuses the connection, so the first load ends with the
		// net_error toast.
		System.setProperty("xbb.api", "http://127.0.0.1:1/api/"); // nothing listens there
		OrderActivity orders = launch(OrderActivity.class, new Intent());
		waitFor(toastIs(orders.getString(R.string.net_error)));
		// The base is restored before the drag, so the retry reaches the server.
		System.setProperty("xbb.api", server.base());
		// A drag on the list after the failure loads the first page, which the failed load never
		// showed.
		drag(orders.findViewById(R.id.page_tab_listview), 300, 10);
		assertTrue(texts(waitRow(orders, 0)).contains("订单编号:  1001"));
	}

	// ------------------------------------------------ helpers

	private static String enc(String s) throws Exception {
		// Contact names travel in a query-style body, so non-ASCII text is percent-encoded as
		// UTF-8.
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	/** LaucherActivity starts it; it fetches the reasons once and stores them. */
	private void startReasonService() throws Exception {
		// Only onCreate is driven; a stored Reason showing up is the sign that the fetch finished.
		Robolectric.buildService(ReasonService.class).create();
		waitFor(() -> reason() != null);
	}

	private static Reason reason() {
		// Returns null until ReasonService has stored its reasons, which startReasonService waits
		// on.
		return StoreUtils.getReason(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
	}


	private static Callable<Boolean> textIs(final Activity a, final int id, final String value) {
		return () -> value.equals(text(a, id));
	}

	private static Callable<Boolean> toastIs(final String value) {
		return () -> value.equals(ShadowToast.getTextOfLatestToast());
	}

	private static DatePickerDialog pickDate(Activity acc) {
		acc.findViewById(R.id.rl_date).performClick();
		// The click on rl_date shows a DatePickerDialog, taken here as the latest dialog
		// Robolectric recorded.
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens the picker of that row, turns its wheel to item i and hands the choice back. */
	private void pick(Activity form, int row, Class<? extends Activity> type, int i) throws Exception {
		form.findViewById(row).performClick();
		Intent request = waitStarted(type);
		Activity wheel = launch(type, request);
		((WheelView) wheel.findViewById(R.id.id_province)).setCurrentItem(i);
		// Confirming returns the item the wheel is on as the picker's result.
		wheel.findViewById(R.id.commit_view).performClick();
		handBack(form, request, wheel);
	}

	/** Hands the picker's result to the form, as the system does when the picker finishes. */
	private static void handBack(Activity form, Intent request, Activity picker) {
		// The picker must already be finishing, proving that commit closed it, before its result
		// is passed on.
		assertTrue(picker.isFinishing());
		// Robolectric does not carry a finished activity's result back to its caller on its own,
		// so receiveResult is called with the original request intent to run the form's
		// onActivityResult.
		shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static ListView list(Activity orders) {
		// The pull-to-refresh wrapper holds the real ListView, whose position 0 is the header.
		return ((PullToRefreshListView) orders.findViewById(R.id.page_tab_listview)).getRefreshableView();
	}

	/** Waits for the list to show adapter row i (list position i + 1, after the header). */
	private View waitRow(Activity orders, final int i) throws Exception {
		final ListView lv = list(orders);
		// For row 0 this needs more than 1 child and more than 2 adapter items (header and footer
		// included), so the row is both laid out and backed by data.
		waitFor(() -> lv.getChildCount() > i + 1 && lv.getAdapter() != null && lv.getAdapter().getCount() > i + 2);
		return lv.getChildAt(i + 1);
	}

	private static Callable<Boolean> rowShows(Activity orders, int i, String value) {
		// The list is read again on each call, because rows are rebound after the list reloads on
		// resume.
		return () -> list(orders).getChildCount() > i + 1 && texts(list(orders).getChildAt(i + 1)).contains(value);
	}

	private static void tapRow(Activity orders, int i) {
		ListView lv = list(orders);
		// Clicks list position i + 1 with that position's item id, as a tap on the row would.
		lv.performItemClick(lv.getChildAt(i + 1), i + 1, lv.getItemIdAtPosition(i + 1));
	}
}
