/*
 * Shows a hospital's departments as a list sorted by pinyin initial, with a side index bar for
 * jumping to a letter, and leads from a tapped department to its diseases. onCreate reads the
 * hospital id, wires the views and requests page 1 of departments. The success handler stamps sort
 * letters, sorts the list, builds the adapter and then adds the index bar. Failed department loads
 * are retried after 5 seconds through one shared handler and runnable, which onDestroy cancels. A
 * tapped row fetches its diseases, opens a wheel picker when any come back, and onActivityResult
 * forwards the picked department and disease to the strategy screen.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.DepartAdapter;
import com.dorderio.xbb.handler.DepartHandler;
import com.dorderio.xbb.handler.DiseaseHandler;
import com.dorderio.xbb.model.Depart;
import com.dorderio.xbb.model.Disease;
import com.dorderio.xbb.widget.CharacterParser;
import com.dorderio.xbb.widget.PinyinComparator;
import com.dorderio.xbb.widget.SideBar;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class DepartActivity extends BaseActivity {

	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private DepartAdapter adapter;
	private View back;
	private TextView tvMidTitle;
	/**
	 * Read once in onCreate from the "hospitalId" extra; sent with the department and disease
	 * requests and passed on to the strategy screen as "hosId".
	 */
	private String hospitalId;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Set on each successful load to the very list the handler received, so filling letters and
	 * sorting change that list itself.
	 */
	private List<Depart> sourceDataList;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private FrameLayout frameLayout;
	/**
	 * Created while the activity is constructed on the main thread, so posted retries run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * A single shared instance, so that removeCallbacks in onDestroy cancels every pending retry
	 * posted by any handler.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// A request still in flight when the screen closed may post this once more.
			if (!isFinishing()) {
				getDeparts();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_layout);
		hospitalId = getIntent().getStringExtra("hospitalId");
		initViews();
		// Must follow initViews, because the success handler uses sortListView, frameLayout,
		// dialog and pinyinComparator set there.
		getDeparts();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(runnable);
	}
	
	private void initViews() {
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		frameLayout = (FrameLayout) findViewById(R.id.fl_layout);
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText("选择科室");
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();
		dialog = (TextView) findViewById(R.id.dialog);

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only non-negative row ids are handled, and the id, cast to int, is the index
				// into the adapter.
				if (id >= 0) {
					Depart depart = (Depart) adapter.getItem((int)id);
					// The department's getDiseaseId value is what is sent as the department id.
					getDiseases(depart.getDiseaseId());
				}
			}
		});
	}

	/**
	 * Always asks for page "1" only.
	 */
	private void getDeparts() {
		RequestParams params = new RequestParams();
		params.add("p", "1");
		params.add("hospital_id", hospitalId);
		client.getDeparts(params, getDepartHandler());
	}
	
	/**
	 * A new handler per request; onStart and onFinish bracket the request with BaseActivity's
	 * progress dialog.
	 */
	private DepartHandler getDepartHandler() {
		return new DepartHandler() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onFinish() {
				dismissProgressDialog();
			}

			@Override
			public void onSuccess(List<Depart> departs) {

				// Collections.sort works in place, so sourceDataList and departs are the same
				// list. addData therefore reads the names in sorted order. Sort letters are filled
				// before sorting and before the adapter is built.
				sourceDataList = departs;
				// 填充排序首字母
				filledData(sourceDataList);
				// 根据a-z进行排序
				Collections.sort(sourceDataList, pinyinComparator);
				// Built after the sort, so adapter positions follow pinyin order.
				adapter = new DepartAdapter(DepartActivity.this, sourceDataList);
				sortListView.setAdapter(adapter);
				addData(departs);
			}

			@Override
			public void onNetError() {
				// Each failure posts one more retry of the whole department request after 5000 ms,
				// so retries repeat until a load succeeds or the activity is destroyed.
				handler.postDelayed(runnable, 5000);
			}

			@Override
			public void onFailure(String code) {
				handler.postDelayed(runnable, 5000);
			}
		};
	}

	/**
	 * Builds the side bar letters from the names in their current sorted order, keeping only each
	 * letter's first appearance: pinyin starting "a", "a", "b" and then a digit gives A, B, #. A
	 * null list adds no bar, and each spelling must have at least one character for substring(0,
	 * 1).
	 */
	private void addData(List<Depart> list) {
		if (list == null)
			return;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			String pinyin = characterParser.getSpelling(list.get(i).getName());
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (!sortString.matches("[A-Z]")) {
				sortString = "#";
			}

			if (!sb.toString().contains(sortString)) {
				sb.append(sortString);
			}
		}
		String array = sb.toString();
		String[] b = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			b[i] = array.charAt(i) + "";
			Log.i("xbb_tag", b[i]);
		}

		// The bar is created in code and pinned to the right edge of frameLayout, with a width of
		// slide_width and full height; dialog is handed to it through setTextView.
		sideBar = new SideBar(this);
		sideBar.setLetters(b);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.slide_width), LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		sideBar.setLayoutParams(layoutParams);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (adapter != null) {
					// The touched letter's first character is looked up in the adapter; -1 means
					// no row has that letter, and the list is then left where it is.
					int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						sortListView.setSelection(position);
					}
				}
			}
		});
		frameLayout.addView(sideBar);
	}

	/**
	 * If either id is null, no request is sent and the tap does nothing.
	 */
	private void getDiseases(String departId) {
		RequestParams params = new RequestParams();
		params.add("p", "1");
		if (hospitalId != null && departId != null) {
			Log.i("xbb_tag", "hospitalId : " + hospitalId);
			Log.i("xbb_tag", "department_id : " + departId);
			params.add("hospital_id", hospitalId);
			params.add("department_id", departId);
			client.getDiseases(params, getDiseaseHandler(departId));
		}
	}

	/**
	 * departId is captured so it can be passed to the wheel screen alongside the disease list.
	 */
	private DiseaseHandler getDiseaseHandler(final String departId) {
		return new DiseaseHandler() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onFinish() {
				dismissProgressDialog();
			}

			@Override
			public void onSuccess(List<Disease> diseases) {
				// A null or empty result opens nothing and shows no message.
				if (diseases != null && diseases.size() > 0) {
					Intent intent = new Intent(DepartActivity.this, WheelActivity.class);
					// The list goes into the intent as a Serializable extra under "oneLevels", so
					// the list and its elements must be serializable.
					intent.putExtra("oneLevels", (Serializable) diseases);
					intent.putExtra("departId", departId);
					// Request code 1; onActivityResult switches only on resultCode and never
					// checks this code.
					startActivityForResult(intent, 1);
				}
			}

			@Override
			public void onNetError() {
				// Only a toast; unlike the department load, a network error here is not retried.
				Toast.makeText(DepartActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				handler.postDelayed(runnable, 5000);
			}
		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK both departId and disId must be non-null and non-empty before the strategy
		// screen opens; RESULT_CANCELED and any other code do nothing.
		switch (resultCode) {
		case RESULT_OK:
			String disId = null;
			String departId = (String) data.getSerializableExtra("departId");
			if (data.getSerializableExtra("disId") != null) {
				disId = (String) data.getSerializableExtra("disId");
			}
			if (departId != null && !departId.equals("") && disId != null && !disId.equals("")) {
				Intent intent = new Intent(DepartActivity.this, StrategyActivity.class);
				intent.putExtra("hosId", hospitalId);
				intent.putExtra("departId", departId);
				intent.putExtra("disId", disId);
				startActivity(intent);
			}
			break;
		case RESULT_CANCELED:
			break;
		}
	}
	
	/**
	 * 为列表数据填充排序首字母
	 * 
	 * @param list
	 */
	@SuppressLint("DefaultLocale")
	private void filledData(List<Depart> list) {
		// Stamps each item's sort letter: the uppercased first pinyin character if it is A–Z,
		// otherwise "#". For example, a spelling starting with "n" gives "N", and one starting
		// with a digit gives "#".
		for (int i = 0; i < list.size(); i++) {
			// 汉字转换成拼音
			String pinyin = characterParser.getSpelling(list.get(i).getName());
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				list.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				list.get(i).setSortLetters("#");
			}
		}
	}
}
