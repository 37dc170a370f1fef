/*
 * Robolectric tests of MainActivity's tabs and home list, run against the ApiServer that
 * AppTestBase provides as server. The helpers list, guides, shown, pager and row find views inside
 * the home fragment's pull-to-refresh list. They build each row fresh through the adapter, so the
 * tests can read its text or tap it. The tests cover the first feed load and what DBManager keeps
 * of it, a start with the server down, paging by pull, the push ID and order notice, tab icons,
 * the double back press, and where each tap leads. start() idles 100 ms because the home tab asks
 * for its feed then.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.dorderio.xbb.activity.ConsultingActivity;
import com.dorderio.xbb.activity.DepartActivity;
import com.dorderio.xbb.activity.DiseaseActivity;
import com.dorderio.xbb.activity.InviteActivity;
import com.dorderio.xbb.activity.LoginActivity;
import com.dorderio.xbb.activity.MainActivity;
import com.dorderio.xbb.activity.OrderActivity;
import com.dorderio.xbb.activity.ShareActivity;
import com.dorderio.xbb.activity.StraWebActivity;
import com.dorderio.xbb.activity.WebActivity;
import com.dorderio.xbb.adapter.HomeAdapter;
import com.dorderio.xbb.db.DBManager;
import com.dorderio.xbb.dialog.NoticeDialog;
import com.dorderio.xbb.widget.FixedSpeedScroller;
import com.example.refreashtabview.refreash.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import cn.jpush.android.api.JPushInterface;

public class HomeTest extends AppTestBase {

	/**
	 * The first three guide titles of page one and page two as the server serves them, in order.
	 * Their order in the rendered text shows which pages are loaded.
	 */
	private static final String[] PAGE1 = { "瑞金内分泌科糖尿病随访", "华西骨科腰突手术经历", "中山一院胃镜检查须知" };
	/**
	 * Any of these in the rendered text means page two has been appended.
	 */
	private static final String[] PAGE2 = { "华山医院偏头痛就诊经验", "瑞金医院高血压门诊攻略", "难治性高血压专家门诊" };

	@Test
	public void feedShowsAndIsKeptForAStartWithTheServerDownWhoseRetriesEndWithTheScreen() throws Exception {
		final MainActivity main = start();
		waitFor(guides(main, 3));
		String shown = shown(main);
		// Checks the first and last guide, two department names and two hospital names in the
		// rendered text, the hospital grid included.
		for (String s : new String[] { PAGE1[0], PAGE1[2], "心血管", "眼科", "北京协和医院", "复旦大学附属华山医院" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		assertFalse(shown.contains(PAGE2[0]));
		DBManager db = new DBManager(main);
		// What the first load keeps in the database: 3 guides, 3 banner images, 7 departments and
		// 4 hospitals.
		assertEquals(3, db.getStrategys().size());
		assertEquals(3, db.getImageUrls().size());
		assertEquals(7, db.getDeparts().size());
		assertEquals(4, db.getHospitals().size());
		assertEquals(PAGE1[0], db.getStrategys().get(0).getTitle());
		// The banner pager pages with the 500 ms scroller and moves on every 3 s.
		ViewPager pager = pager(main);
		// The indicator holds one child per banner image, so 3 here.
		assertEquals(3, ((ViewGroup) ((View) pager.getParent()).findViewById(R.id.indicator)).getChildCount());
		// mScroller is private in ViewPager, so reflection reads it to reach the
		// FixedSpeedScroller the screen installed.
		Field f = ViewPager.class.getDeclaredField("mScroller");
		f.setAccessible(true);
		assertEquals(500, ((FixedSpeedScroller) f.get(pager)).getmDuration());
		assertEquals(0, pager.getCurrentItem());
		// Advancing the looper clock by 3 s fires the auto-scroll once, moving from item 0 to item
		// 1.
		idleFor(3000);
		assertEquals(1, pager.getCurrentItem());

		server.stop();
		// The second screen starts with the server stopped, so every request fails with a network
		// error.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		final MainActivity again = c.get();
		idleFor(100);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		settle(); // the hospital tab's load fails too
		// No dialog is left showing after the failed loads.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The same text as the online start shows that the feed comes from the database when the
		// server is down.
		assertEquals(shown, shown(again));
		assertEquals(3, ((ViewGroup) ((View) pager(again).getParent()).findViewById(R.id.indicator)).getChildCount());

		// Closed, the screen stops retrying its home and hospital tabs, which would now load into nothing.
		c.pause().stop().destroy();
		// A fresh server on a new port, with xbb.api pointing at it, so any request still made
		// would now succeed.
		server = ApiServer.start(0);
		System.setProperty("xbb.api", server.base());
		// 5 s of looper time plus a real second let any retry still scheduled run after destroy.
		// The test passes as long as nothing throws.
		idleFor(5000);
		settle();
	}

	/**
	 * Waits one real second by polling until the clock passes end. This gives background threads
	 * time to finish, as long as waitFor polls for at least that long.
	 */
	private void settle() throws Exception {
		final long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void pullUpAppendsTheNextPageAndPullDownReloadsTheFirst() throws Exception {
		MainActivity main = start();
		waitFor(guides(main, 3));
		// Scrolled to the last guide, a drag up pulls past the end.
		ListView lv = list(main).getRefreshableView();
		// Selecting the next-to-last adapter position scrolls the list to its end, so the upward
		// drag pulls past it.
		lv.setSelection(lv.getCount() - 2);
		idleFor(100);
		// Dragging from y 300 to y 100 moves the finger up, which is the pull-up gesture.
		drag(list(main), 300, 100);
		// 6 guides means page two was appended to page one.
		waitFor(guides(main, 6));
		String shown = shown(main);
		// Page one's last guide comes before page two's first, and page two stays in order.
		assertTrue(shown, shown.indexOf(PAGE1[2]) < shown.indexOf(PAGE2[0]));
		assertTrue(shown, shown.indexOf(PAGE2[0]) < shown.indexOf(PAGE2[2]));
		assertEquals(3, new DBManager(main).getStrategys().size()); // a pull-up keeps nothing new

		// Back at the top, a drag down pulls past the start.
		lv.setSelection(1);
		idleFor(100);
		drag(list(main), 100, 300);
		// The reload replaces the list with page one only, back to 3 guides.
		waitFor(guides(main, 3));
		assertFalse(shown(main).contains(PAGE2[0]));
	}

	@Test
	public void pushIdIsSentAndUnhandledOrderDialogLeadsToOrders() throws Exception {
		// Logs the number in on the server and keeps its session.
		String sess = login("13800000000").getCookie();
		// Sets an accompany name for that session, after which the home screen shows the
		// NoticeDialog this test waits for.
		post("setAcc", "accompany_uname=Wang&sess_id=" + sess);
		final MainActivity main = start();
		// Waits for the notice and for the server's stored push ID for this number to equal the
		// device's registration ID, which shows the app sent it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof NoticeDialog
						&& JPushInterface.getRegistrationID(main).equals(server.pushId("13800000000"));
			}
		});
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		// The commit button closes the notice and opens OrderActivity.
		notice.findViewById(R.id.notice_commit).performClick();
		assertFalse(notice.isShowing());
		assertNotNull(waitStarted(OrderActivity.class));
	}

	@Test
	public void tabsSwapTheirIconsAndTagOneReturnsHomeOnResume() throws Exception {
		// Built with the extra tag = 1, so that the resume below can be seen returning to the home
		// tab.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tag", 1)).setup();
		TabHost tabs = (TabHost) c.get().findViewById(R.id.tabhost);
		// off holds each tab's unpressed drawable and on its pressed one, indexed by tab position.
		int[] off = { R.drawable.home_np, R.drawable.hos_np, R.drawable.acc_np, R.drawable.mine_np };
		int[] on = { R.drawable.home_p, R.drawable.hos_p, R.drawable.acc_p, R.drawable.mine_p };
		// The first tab shows its pressed icon at start even though tag 1 was passed.
		assertIcons(tabs, new int[] { on[0], off[1], off[2], off[3] });
		// Tapping a tab selects it, and only that tab's icon switches to its pressed drawable.
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals("acc", tabs.getCurrentTabTag());
		assertIcons(tabs, new int[] { off[0], off[1], on[2], off[3] });
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		assertIcons(tabs, new int[] { off[0], off[1], off[2], on[3] });
		// After pause and resume the screen goes back to the "home" tab and its icon.
		c.pause().resume();
		assertEquals("home", tabs.getCurrentTabTag());
		assertIcons(tabs, new int[] { on[0], off[1], off[2], off[3] });
	}

	@Test
	public void backPressToastsThenASecondWithinTwoSecondsExits() throws Exception {
		MainActivity main = launch(MainActivity.class, new Intent());
		// A second press calls System.exit(0): a security manager turns that into an exception.
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so only System.exit is turned into an exception. The
		// previous manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The first press only shows the hint toast.
			back(main);
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			Thread.sleep(2100); // the app reads the real clock
			ShadowToast.reset();
			// More than 2 s after the first press, this press counts as a new first press and
			// toasts again. The reset before it lets the check at 303 see this new toast.
			back(main);
			SecurityException exit = null;
			try {
				// This press comes within 2 s of the previous one, so the app finishes and calls
				// System.exit(0). checkExit turns that into SecurityException "exit 0".
				back(main);
			} catch (SecurityException e) {
				exit = e;
			}
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertEquals("exit 0", exit.getMessage());
			assertTrue(main.isFinishing());
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void tapsOpenTheScreensOfGuidesBannersDepartmentsHospitalsAndEntries() throws Exception {
		MainActivity main = start();
		waitFor(guides(main, 3));
		ListView lv = list(main).getRefreshableView();
		// Headers come first in the list, so this position is the first guide.
		int first = lv.getHeaderViewsCount();
		lv.performItemClick(null, first, lv.getAdapter().getItemId(first));
		// A guide opens StraWebActivity at the server base with "api/" replaced by "stra/" and the
		// guide's id, here 11.
		assertStarted(StraWebActivity.class, "url", server.base().replace("api/", "stra/11"));
		ViewPager pager = pager(main);
		((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
		Intent web = assertStarted(WebActivity.class, "url", server.base().replace("api/", "stra/1"));
		assertEquals("高血压就医攻略", web.getStringExtra("title"));
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		assertStarted(LoginActivity.class, null, null);
		View departs = row(lv, R.id.head_table).findViewById(R.id.head_table);
		((ViewGroup) ((ViewGroup) departs).getChildAt(0)).getChildAt(0).performClick();
		assertStarted(DiseaseActivity.class, "disId", "1");
		AdapterView<?> hospitals = (AdapterView<?>) row(lv, R.id.gview).findViewById(R.id.gview);
		// The second hospital (position 1) opens DepartActivity with hospitalId "2".
		hospitals.performItemClick(null, 1, 1);
		assertStarted(DepartActivity.class, "hospitalId", "2");
		// The tv_v0 entry needs a login, so it first leads to LoginActivity.
		row(lv, R.id.tv_v0).findViewById(R.id.tv_v0).performClick();
		assertStarted(LoginActivity.class, null, null);
		row(lv, R.id.tv_v1).findViewById(R.id.tv_v1).performClick();
		assertEquals("预约陪诊", assertStarted(WebActivity.class, null, null).getStringExtra("title"));

		// Once logged in, the same banners and entry lead to their screens rather than to login.
		login("13800000000");
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		assertStarted(ShareActivity.class, null, null);
		((View) pager.getAdapter().instantiateItem(pager, 2)).performClick();
		assertStarted(InviteActivity.class, null, null);
		row(lv, R.id.tv_v0).findViewById(R.id.tv_v0).performClick();
		assertStarted(ConsultingActivity.class, null, null);
	}

	/**
	 * Takes the next started intent from the queue and checks its component class. When extra is
	 * not null, it also checks that string extra. It throws a NullPointerException if no activity
	 * was started.
	 */
	private Intent assertStarted(Class<?> type, String extra, String value) {
		Intent i = nextStarted();
		assertEquals(type.getName(), i.getComponent().getClassName());
		if (extra != null) {
			assertEquals(value, i.getStringExtra(extra));
		}
		return i;
	}

	/** The row of the home list that holds the view with this id. */
	private static View row(ListView lv, int id) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(id) != null) {
				return row;
			}
		}
		throw new AssertionError("no row with " + id);
	}

	/** Starts the main screen; the home tab asks the server for its feed 100 ms later. */
	private MainActivity start() {
		MainActivity main = launch(MainActivity.class, new Intent());
		idleFor(100);
		return main;
	}

	private static void back(MainActivity main) {
		// Calls onKeyDown directly, the way a back key press would reach the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Checks each tab by the resource id its background drawable was created from, as shadowOf
	 * reports it.
	 */
	private static void assertIcons(TabHost tabs, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			ImageView icon = (ImageView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.iv_bottom_tab);
			assertEquals("tab " + i, ids[i], shadowOf(icon.getBackground()).getCreatedFromResId());
		}
	}

	private static PullToRefreshListView list(MainActivity main) {
		// The home tab's pull-to-refresh list, found through the fm_home fragment's view.
		return (PullToRefreshListView) main.getSupportFragmentManager().findFragmentById(R.id.fm_home).getView()
				.findViewById(R.id.page_tab_listview);
	}

	/**
	 * True once the list's adapter is a HeaderViewListAdapter wrapping a HomeAdapter with n items.
	 * The wrapped count leaves out headers, so n counts guides only.
	 */
	private static Callable<Boolean> guides(final MainActivity main, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Object a = list(main).getRefreshableView().getAdapter();
				return a instanceof HeaderViewListAdapter
						&& ((HeaderViewListAdapter) a).getWrappedAdapter() instanceof HomeAdapter
						&& ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() == n;
			}
		};
	}

	/** Every text of every row the home list holds (headers with the hospital grid's cells, guides), in order. */
	private static String shown(MainActivity main) {
		ListView lv = list(main).getRefreshableView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			sb.append(texts(row));
			// getView on the row does not lay out the grid's cells, so each cell is built from the
			// grid's adapter and its text appended after the row's.
			AdapterView<?> grid = (AdapterView<?>) row.findViewById(R.id.gview);
			for (int j = 0; grid != null && j < grid.getAdapter().getCount(); j++) {
				sb.append(texts(grid.getAdapter().getView(j, null, grid)));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the banner pager from whichever row holds image_pager, or null if no row does.
	 */
	private static ViewPager pager(MainActivity main) {
		ListView lv = list(main).getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View p = lv.getAdapter().getView(i, null, lv).findViewById(R.id.image_pager);
			if (p != null) {
				return (ViewPager) p;
			}
		}
		return null;
	}
}
