package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorderio.xbb.activity.DepartActivity;
import com.dorderio.xbb.activity.DiseaseActivity;
import com.dorderio.xbb.activity.HosActivity;
import com.dorderio.xbb.activity.MainActivity;
import com.dorderio.xbb.activity.StraWebActivity;
import com.dorderio.xbb.activity.StrategyActivity;
import com.dorderio.xbb.activity.WheelActivity;
import com.dorderio.xbb.model.BaseModel;
import com.dorderio.xbb.model.Hospital;
import com.dorderio.xbb.model.Strategy;
import com.dorderio.xbb.widget.PinyinComparator;
import com.dorderio.xbb.widget.SideBar;
import com.example.refreashtabview.refreash.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Hospital tab and browsing: hospital → department → disease → guides, against the server stand-in. */
public class BrowseTest extends AppTestBase {

	/**
	 * Checks the hospital tab's pinyin order, the letter jump, the pull-down reload, the row tap
	 * to DepartActivity, HosActivity's copy of the list, and where PinyinComparator puts "#" and
	 * "@" names.
	 */
	@Test
	public void hospitalTabListsInPinyinOrderAndJumpsByLetter() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		View tab = main.getSupportFragmentManager().findFragmentById(R.id.fm_hos).getView();
		PullToRefreshListView ptr = (PullToRefreshListView) tab.findViewById(R.id.country_lvcountry);
		final ListView list = ptr.getRefreshableView();
		// Moves the looper clock on by 100 ms before polling, so anything the tab posts with a
		// short delay has run.
		idleFor(100);
		waitFor(loaded(list));
		// 北京协和 B, 复旦 F, 华西 H, 上海瑞金 S, 天津 T, 武汉 W, 湘雅 X, 中山 Z
		assertEquals("[北京协和医院, 复旦大学附属华山医院, 华西医院, 上海瑞金医院, 天津医科大学总医院, 武汉同济医院, 湘雅医院, "
				+ "中山大学附属第一医院]", names(list).toString());
		// texts collects only visible TextViews, so a letter header shows up once, before the
		// first name of its group.
		assertTrue(texts(list).startsWith("B | 北京协和医院 | F | 复旦大学附属华山医院 | H | 华西医院 | S | 上海瑞金医院 | "));

		ViewGroup frame = (ViewGroup) tab.findViewById(R.id.fl_layout);
		SideBar bar = sideBars(frame).get(0);
		TextView overlay = (TextView) tab.findViewById(R.id.dialog);
		// Eight letters B F H S T W X Z, so index 3 is S. With a bar 540 px tall: slot 20, top
		// (540 - 160) / 2 = 190, y = 190 + 3.5 × 20 = 260, and SideBar.indexAt gives floor((260 -
		// 190) / 20) = 3.
		touchLetter(bar, 3, 8, MotionEvent.ACTION_DOWN); // "S"
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("S", overlay.getText().toString());
		// The tab scrolls the list with setSelection, which only takes effect after a layout pass,
		// so one is run before the first visible position is read.
		layout(list);
		assertEquals("上海瑞金医院", name(list, list.getFirstVisiblePosition()));
		// On ACTION_UP, SideBar clears its choice and hides the overlay.
		touchLetter(bar, 3, 8, MotionEvent.ACTION_UP);
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// pull down reloads the list, with one side bar still
		final ListAdapter before = list.getAdapter();
		// The list goes back to its first row, so the drag below starts from the top of the list.
		list.setSelection(0);
		layout(list);
		drag(ptr, 10, 300);
		// The reload installs a new adapter, so comparing against the old one by identity tells a
		// finished reload from the first load.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != before && list.getAdapter() != null;
			}
		});
		assertEquals(8, names(list).size());
		assertEquals(1, sideBars(frame).size());

		// nextStarted takes the oldest intent the app has queued, which here comes from the row
		// tap.
		click(list, 0);
		Intent depart = nextStarted();
		assertEquals(DepartActivity.class.getName(), depart.getComponent().getClassName());
		assertEquals("1", depart.getStringExtra("hospitalId"));

		// HosActivity shows the same list when it is started
		HosActivity hos = launch(HosActivity.class, new Intent());
		ListView hosList = (ListView) hos.findViewById(R.id.country_lvcountry);
		waitFor(loaded(hosList));
		// HosActivity must list the same names in the same order as the tab.
		assertEquals(names(list), names(hosList));
		click(hosList, 3);
		assertEquals("4", nextStarted().getStringExtra("hospitalId"));

		// Names that start with no letter sort under "#" after Z ("@" goes before A), each group in its own order.
		List<Hospital> some = new ArrayList<Hospital>();
		// Only the first character goes into sortLetters, which is what PinyinComparator is given
		// to order by. Collections.sort is stable, so names sharing a key keep the order they have
		// in this array.
		for (String name : new String[] { "#301医院", "B北京医院", "#5号医院", "@收藏一", "A安贞医院", "@收藏二" }) {
			Hospital h = new Hospital();
			h.setSortLetters(name.substring(0, 1));
			h.setName(name);
			some.add(h);
		}
		Collections.sort(some, new PinyinComparator());
		String order = "";
		for (Hospital h : some) {
			order += h.getName() + " ";
		}
		assertEquals("@收藏一 @收藏二 A安贞医院 B北京医院 #301医院 #5号医院 ", order);
	}

	/**
	 * Follows department to wheel to guides, passing the hospital, department and disease ids
	 * along each intent.
	 */
	@Test
	public void hospitalToDepartmentToWheelToGuides() throws Exception {
		DepartActivity depart = launch(DepartActivity.class, new Intent().putExtra("hospitalId", "1"));
		ListView list = (ListView) depart.findViewById(R.id.country_lvcountry);
		waitFor(loaded(list));
		assertEquals("[内分泌科, 神经内科, 心内科, 眼科]", names(list).toString());
		assertTrue(texts(list).startsWith("N | 内分泌科 | S | 神经内科 | X | 心内科 | Y | 眼科 | "));
		// Four letters N S X Y, so index 3 lands on Y.
		touchLetter(sideBars((ViewGroup) depart.findViewById(R.id.fl_layout)).get(0), 3, 4, MotionEvent.ACTION_DOWN);
		assertEquals("Y", ((TextView) depart.findViewById(R.id.dialog)).getText().toString());

		click(list, 2); // 心内科
		// waitStarted keeps running the looper until a WheelActivity intent is queued, so it does
		// not matter if the start comes after other work.
		Intent wheelIntent = waitStarted(WheelActivity.class);
		assertEquals("101", wheelIntent.getStringExtra("departId"));
		WheelActivity wheel = launch(WheelActivity.class, wheelIntent);
		// The wheel's NumberPicker is the first child of the id_province container.
		NumberPicker picker = (NumberPicker) ((ViewGroup) wheel.findViewById(R.id.id_province)).getChildAt(0);
		assertEquals("[高血压, 冠心病, 心律失常]", Arrays.toString(picker.getDisplayedValues()));
		// Commit sends back the picker's current value, here its first entry, 高血压, with disId "1".
		wheel.findViewById(R.id.commit_view).performClick();
		assertTrue(wheel.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wheel).getResultCode());
		Intent choice = shadowOf(wheel).getResultIntent();
		assertEquals("1", choice.getStringExtra("disId"));

		// The wheel's result is handed back to DepartActivity, which must start StrategyActivity
		// carrying all three ids.
		shadowOf(depart).receiveResult(wheelIntent, Activity.RESULT_OK, choice);
		Intent stra = nextStarted();
		assertEquals(StrategyActivity.class.getName(), stra.getComponent().getClassName());
		assertEquals("1", stra.getStringExtra("hosId"));
		assertEquals("101", stra.getStringExtra("departId"));
		assertEquals("1", stra.getStringExtra("disId"));

		StrategyActivity guides = launch(StrategyActivity.class, stra);
		ListView straList = ((PullToRefreshListView) guides.findViewById(R.id.page_tab_listview)).getRefreshableView();
		waitFor(loaded(straList));
		assertEquals("[难治性高血压专家门诊, 老人高血压就诊陪护经验, 外地患者来京看高血压, 协和高血压住院检查流程, 高血压复诊：如何少跑一趟]",
				titles(straList).toString());
		click(straList, 0);
		Intent web = nextStarted();
		assertEquals(StraWebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith("http://127.0.0.1:"));

		// a touch outside the wheel's content closes it with no result
		WheelActivity other = launch(WheelActivity.class, wheelIntent);
		touch(other.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 5, 460);
		assertTrue(other.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
	}

	@Test
	public void diseaseListToGuides() throws Exception {
		// the home grid's 心血管 cell passes its id as disId
		DiseaseActivity diseases = launch(DiseaseActivity.class, new Intent().putExtra("disId", "1"));
		ListView list = (ListView) diseases.findViewById(R.id.country_lvcountry);
		waitFor(loaded(list));
		assertEquals("[高血压, 冠心病, 心律失常]", names(list).toString());
		// 高血压 and 冠心病 both sort under G, so only one G header shows.
		assertTrue(texts(list).startsWith("G | 高血压 | 冠心病 | X | 心律失常 | "));
		click(list, 0);
		Intent stra = nextStarted();
		assertEquals(StrategyActivity.class.getName(), stra.getComponent().getClassName());
		assertEquals("1", stra.getStringExtra("disId"));

		StrategyActivity guides = launch(StrategyActivity.class, stra);
		ListView straList = ((PullToRefreshListView) guides.findViewById(R.id.page_tab_listview)).getRefreshableView();
		waitFor(loaded(straList));
		// every hospital's guides for the disease, newest first
		assertEquals("[瑞金医院高血压门诊攻略, 难治性高血压专家门诊, 老人高血压就诊陪护经验, 外地患者来京看高血压, 协和高血压住院检查流程]",
				titles(straList).toString());
	}

	/**
	 * A pull-up appends the next page of guides; a pull-down then replaces the list with the first
	 * page again.
	 */
	@Test
	public void guidesPullUpLoadsTheNextPage() throws Exception {
		Intent intent = new Intent().putExtra("hosId", "1").putExtra("departId", "101").putExtra("disId", "1");
		StrategyActivity guides = launch(StrategyActivity.class, intent);
		PullToRefreshListView ptr = (PullToRefreshListView) guides.findViewById(R.id.page_tab_listview);
		final ListView list = ptr.getRefreshableView();
		waitFor(loaded(list));
		assertEquals(5, titles(list).size());
		list.setSelection(list.getCount() - 2); // scrolled to the last guide
		layout(list);
		// An upward drag from y 300 to y 10 while the last guide is in view.
		drag(ptr, 300, 10);
		// Six titles means that page two, holding one guide, was appended after the first five.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(list).size() > 5;
			}
		});
		assertEquals("[难治性高血压专家门诊, 老人高血压就诊陪护经验, 外地患者来京看高血压, 协和高血压住院检查流程, 高血压复诊：如何少跑一趟, "
				+ "协和心内科高血压就诊全攻略]", titles(list).toString());

		// pull down goes back to the first page of the same hospital and department
		list.setSelection(0);
		layout(list);
		drag(ptr, 10, 300);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(list).size() == 5;
			}
		});
		assertEquals("难治性高血压专家门诊", titles(list).get(0));
	}

	/**
	 * If the first load fails, the first pull-up must fetch page one, not page two.
	 */
	@Test
	public void guidesPullUpAfterAFailedFirstLoadShowsTheFirstPage() throws Exception {
		System.setProperty("xbb.api", "http://127.0.0.1:1/api/"); // nothing listens there
		Intent intent = new Intent().putExtra("hosId", "1").putExtra("departId", "101").putExtra("disId", "1");
		StrategyActivity guides = launch(StrategyActivity.class, intent);
		// The net_error toast shows that the first request failed before the address is switched
		// back to the server.
		waitFor(() -> guides.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("xbb.api", server.base());
		PullToRefreshListView ptr = (PullToRefreshListView) guides.findViewById(R.id.page_tab_listview);
		drag(ptr, 300, 10);
		waitFor(loaded(ptr.getRefreshableView()));
		assertEquals(5, titles(ptr.getRefreshableView()).size());
		assertEquals("难治性高血压专家门诊", titles(ptr.getRefreshableView()).get(0));
	}

	/**
	 * For each of the three list screens, the load fails and the screen is destroyed while a retry
	 * is still pending. Once the server is reachable again, no late reply may fill the list.
	 */
	@Test
	public void leavingTheHospitalDepartmentOrDiseaseListStopsItsRetries() throws Exception {
		for (Class<? extends Activity> type : Arrays.asList(HosActivity.class, DiseaseActivity.class, DepartActivity.class)) {
			System.setProperty("xbb.api", "http://127.0.0.1:1/api/"); // nothing listens there
			// The intent carries both disId and hospitalId, so each screen finds the extra it
			// reads.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent().putExtra("disId", "1").putExtra("hospitalId", "1")).setup();
			ListView list = (ListView) screen.get().findViewById(R.id.country_lvcountry);
			idleFor(5000); // a retry is under way
			screen.get().finish();
			screen.pause().stop().destroy();
			System.setProperty("xbb.api", server.base());
			long end = System.currentTimeMillis() + 1000;
			// Each poll moves the looper clock on by 1 s until one second of wall time has passed,
			// so delayed retries fall due and running HTTP threads get time to answer.
			waitFor(() -> {
				idleFor(1000);
				return System.currentTimeMillis() > end;
			});
			// The ListView belongs to the destroyed screen; a null adapter shows no retry reached
			// it.
			assertNull(list.getAdapter());
		}
	}

	private static Callable<Boolean> loaded(final ListView list) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Ready only once an adapter is set and has at least one row.
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		};
	}

	/** Names of the adapter's rows, in order (header rows left out). */
	private static List<String> names(ListView list) throws Exception {
		// Keeps only BaseModel items, which leaves out the letter header rows.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof BaseModel) {
				out.add(name(list, i));
			}
		}
		return out;
	}

	private static String name(ListView list, int position) throws Exception {
		Object o = list.getItemAtPosition(position);
		// getName is looked up by reflection, so one helper serves hospitals, departments and
		// diseases.
		Method m = o.getClass().getMethod("getName");
		return (String) m.invoke(o);
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Only Strategy rows count; any other items in the list are skipped.
			if (list.getItemAtPosition(i) instanceof Strategy) {
				out.add(((Strategy) list.getItemAtPosition(i)).getTitle());
			}
		}
		return out;
	}

	private static List<SideBar> sideBars(ViewGroup frame) {
		List<SideBar> out = new ArrayList<SideBar>();
		// Only direct children of the frame are checked, so a second bar added to the frame would
		// be counted.
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof SideBar) {
				out.add((SideBar) frame.getChildAt(i));
			}
		}
		return out;
	}

	/** Touches the bar at the middle of letter index of count letters (the bar keeps 27 slots, centred). */
	private void touchLetter(SideBar bar, int index, int count, int action) {
		// A layout pass runs first so the bar's height is set. The y below follows SideBar's own
		// centring only while the bar has no vertical padding.
		layout(bar);
		float slot = bar.getHeight() / 27f;
		float top = (bar.getHeight() - slot * count) / 2;
		touch(bar, action, bar.getWidth() / 2f, top + slot * (index + 0.5f));
	}

	/** Taps the row of adapter item index, as a finger on it would. */
	private void click(ListView list, int index) {
		// Header rows come before the adapter items, so the ListView position is shifted by their
		// count.
		int position = index + list.getHeaderViewsCount();
		list.setSelection(position);
		layout(list);
		// After the layout the row is a child view, indexed from the first visible position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static void touch(View v, int action, float x, float y) {
		// Down and event times are both 0, which is all a single dispatch needs. The event is
		// recycled once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void layout(View v) {
		idleFor(20);
		// The looper runs before and after the request, so pending posts apply first and the
		// layout pass then takes place.
		v.getRootView().requestLayout();
		idleFor(20);
	}
}
