/*
 * Drives the fourth tab of MainActivity, the feedback screen and the help screen through
 * Robolectric, checking what each one shows and which screen each tap starts. openMine builds and
 * sets up MainActivity, switches its TabHost to index 3 and stores the mine fragment's root view
 * in the mine field. phoneShown and opens read that field afterwards, so openMine must run before
 * either of them. The feedback tests build FeedbackActivity directly and never touch the field.
 * The last test counts live threads whose class is in the com.android.volley package, before and
 * after a full activity lifecycle.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorderio.xbb.activity.ConsActivity;
import com.dorderio.xbb.activity.FeedbackActivity;
import com.dorderio.xbb.activity.HelpActivity;
import com.dorderio.xbb.activity.InviteActivity;
import com.dorderio.xbb.activity.LoginActivity;
import com.dorderio.xbb.activity.MainActivity;
import com.dorderio.xbb.activity.MyCaseActivity;
import com.dorderio.xbb.activity.OrderActivity;
import com.dorderio.xbb.activity.ShareActivity;
import com.dorderio.xbb.util.StoreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The mine tab of MainActivity, FeedbackActivity and HelpActivity against the server stand-in. */
public class MineTest extends AppTestBase {
	/**
	 * Root view of the fragment in R.id.fm_mine; only openMine sets it, so it stays null in a test
	 * that never calls openMine.
	 */
	private View mine;

	/** Opens MainActivity on its 4th tab and returns the controller. */
	private ActivityController<MainActivity> openMine() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		((TabHost) c.get().findViewById(R.id.tabhost)).setCurrentTab(3);
		// The fragment is looked up by its container id in the support fragment manager after the
		// tab switch, and getView returns its inflated layout.
		mine = c.get().getSupportFragmentManager().findFragmentById(R.id.fm_mine).getView();
		return c;
	}

	private String phoneShown() {
		// Text of the phone label, which changes with login state: the logged-out text or a masked
		// number.
		return ((TextView) mine.findViewById(R.id.tv_person_phone)).getText().toString();
	}

	/** Taps the entry and returns the class name of the screen it started. */
	private String opens(int id) {
		mine.findViewById(id).performClick();
		// nextStarted is read right after the click, so the class returned is that of the intent
		// this tap started; if the tap starts nothing the chain fails on a null intent.
		return nextStarted().getComponent().getClassName();
	}

	@Test
	public void mineTabLoggedOutThenInThenLogout() throws Exception {
		ActivityController<MainActivity> c = openMine();
		// Before any login the label holds the logged-out text, the login link is visible and the
		// logout entry is gone.
		assertEquals("未登录", phoneShown());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_login).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.personal_logout).getVisibility());
		assertEquals(CustomApplication.versionName, ((TextView) mine.findViewById(R.id.tv_version)).getText().toString());
		// The version label must match CustomApplication.versionName, and that field is pinned to
		// 1.0 in this setup.
		assertEquals("1.0", CustomApplication.versionName);
		// While logged out, each of these seven entries, the head image included, leads to
		// LoginActivity and not to its own screen.
		for (int id : new int[] { R.id.tv_login, R.id.iv_person_head, R.id.ll_my_share, R.id.ll_ad_case, R.id.ll_my_cons,
				R.id.ll_my_order, R.id.ll_invite }) {
			assertEquals(LoginActivity.class.getName(), opens(id));
		}
		// Feedback is the one entry that opens its own screen without a login.
		assertEquals(FeedbackActivity.class.getName(), opens(R.id.ll_feedback));

		login("13912345678");
		// The label only changes after this resume, so skipping it would leave the logged-out text
		// in place.
		c.pause().resume(); // back from the login screen
		// The number is shown with its first three and last four digits kept and the middle four
		// replaced by asterisks.
		assertEquals("139****5678", phoneShown());
		assertEquals(View.GONE, mine.findViewById(R.id.tv_login).getVisibility());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.personal_logout).getVisibility());
		// Once logged in, each entry opens its own screen instead of LoginActivity.
		assertEquals(ShareActivity.class.getName(), opens(R.id.ll_my_share));
		assertEquals(MyCaseActivity.class.getName(), opens(R.id.ll_ad_case));
		assertEquals(ConsActivity.class.getName(), opens(R.id.ll_my_cons));
		assertEquals(OrderActivity.class.getName(), opens(R.id.ll_my_order));
		assertEquals(InviteActivity.class.getName(), opens(R.id.ll_invite));

		mine.findViewById(R.id.personal_logout).performClick();
		// Logout asks for confirmation in a dialog; its notice_commit button clears both the
		// in-memory user and the copy kept in default shared preferences, and the tab returns to
		// its logged-out look.
		ShadowDialog.getLatestDialog().findViewById(R.id.notice_commit).performClick();
		assertNull(CustomApplication.user);
		assertNull(StoreUtils.getUser(PreferenceManager.getDefaultSharedPreferences(c.get())));
		assertEquals("未登录", phoneShown());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_login).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.personal_logout).getVisibility());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		login("13912345678");
		FeedbackActivity a = launch(FeedbackActivity.class, new Intent());
		// A send with the field still empty is refused with the feedback_tail toast.
		a.findViewById(R.id.tv_feedback).performClick();
		assertEquals(a.getString(R.string.feedback_tail), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_feedback)).setText("预约很方便");
		a.findViewById(R.id.tv_feedback).performClick();
		// The activity finishes after a successful send, so waiting on isFinishing comes before
		// the server checks.
		waitFor(() -> a.isFinishing());
		// Exactly one feedback is counted, because the refused empty attempt never reached the
		// server.
		assertEquals(1, server.feedbackCount());
		assertEquals("预约很方便", server.lastFeedback());
		assertEquals(a.getString(R.string.commit_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anExpiredSessionOpensLogin() throws Exception {
		login("13912345678");
		// Once logins are expired the send fails: LoginActivity opens with the login_out_time
		// toast and the server counts no feedback.
		server.expireLogins();
		FeedbackActivity a = launch(FeedbackActivity.class, new Intent());
		((EditText) a.findViewById(R.id.et_feedback)).setText("hello");
		a.findViewById(R.id.tv_feedback).performClick();
		waitStarted(LoginActivity.class);
		assertEquals(a.getString(R.string.login_out_time), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.feedbackCount());
	}

	@Test
	public void helpOpensFromTheMineTabAndGoesBack() throws Exception {
		openMine();
		mine.findViewById(R.id.ll_help).performClick();
		// The intent the tab started is the one launched, so the help screen is built from the
		// extras the tab sent.
		HelpActivity help = launch(HelpActivity.class, waitStarted(HelpActivity.class));
		assertEquals(help.getString(R.string.help_title), ((TextView) help.findViewById(R.id.image_title)).getText().toString());
		WebView web = (WebView) help.findViewById(R.id.web_stra);
		// The first line of help_content, trimmed, must appear in the data handed to
		// loadDataWithBaseURL.
		String first = help.getString(R.string.help_content).split("\n")[0].trim();
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(first));
		help.findViewById(R.id.feedback_left_btn).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aClosedScreenAndItsTabsStopTheirRequestQueues() throws Exception {
		// The baseline is taken before the activity exists. After destroy, the count has to return
		// to it, so any queue that the screen or its tab fragments left running keeps the wait
		// from ending.
		long before = volleyThreads();
		openMine().pause().stop().destroy();
		waitFor(() -> volleyThreads() == before);
	}

	private static long volleyThreads() {
		// Threads are matched by the package prefix of their class name, not by their thread name.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
	}
}
