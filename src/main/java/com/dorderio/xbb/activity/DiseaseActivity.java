/*
 * Lists diseases sorted by pinyin initial, with a letter index bar, and opens the strategy screen
 * for a tapped disease. Based on the intent extras, the request asks either for diseases tied to a
 * given disease id or for those of one hospital department. When neither set of ids is complete,
 * no request is sent. On success the list gets its sort letters, is sorted in place, and then gets
 * its adapter and side bar. Retries go through one shared runnable that onDestroy removes.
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

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.DiseaseAdapter;
import com.dorderio.xbb.handler.DiseaseHandler;
import com.dorderio.xbb.model.Disease;
import com.dorderio.xbb.widget.CharacterParser;
import com.dorderio.xbb.widget.PinyinComparator;
import com.dorderio.xbb.widget.SideBar;

import java.util.Collections;
import java.util.List;

public class DiseaseActivity extends BaseActivity {

	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private DiseaseAdapter adapter;
	private View back;
	private TextView tvMidTitle;
	private String hospitalId;
	/**
	 * From the "departId" extra; used only when disId is null.
	 */
	private String departId;
	/**
	 * From the "disId" extra; when present it decides the request on its own.
	 */
	private String disId;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	private List<Disease> sourceDataList;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private FrameLayout frameLayout;
	private Handler handler = new Handler();
	/**
	 * A single instance, so removeCallbacks in onDestroy clears every pending retry.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// A request still in flight when the screen closed may post this once more.
			if (!isFinishing()) {
				getDiseases();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_layout);
		hospitalId = getIntent().getStringExtra("hospitalId");
		departId = getIntent().getStringExtra("departId");
		disId = getIntent().getStringExtra("disId");
		initViews();
		// Must follow initViews, because the success handler uses the views and the comparator set
		// there.
		getDiseases();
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
		tvMidTitle.setText("选择疾病");
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();
		dialog = (TextView) findViewById(R.id.dialog);

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id >= 0) {
					// The row id, cast to int, indexes the adapter; negative ids are ignored.
					Disease disease = (Disease) adapter.getItem((int)id);
					Intent intent = new Intent(DiseaseActivity.this, StrategyActivity.class);
					// Only the disease id is passed to the strategy screen here, without hospital
					// or department ids.
					intent.putExtra("disId", disease.getDiseaseId());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Builds the side bar letters from the names in sorted order, keeping each letter's first
	 * appearance: spellings starting "b", "b", "z" give B, Z, and non-letters collapse into one
	 * "#". Null adds no bar, and each spelling needs at least one character.
	 */
	private void addData(List<Disease> list) {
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

		sideBar = new SideBar(this);
		sideBar.setLetters(b);
		// Pinned to the right edge of frameLayout, slide_width wide and full height.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.slide_width), LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		sideBar.setLayoutParams(layoutParams);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (adapter != null) {
					// -1 means no row carries that letter, so the list does not move.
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
	 * disId takes precedence: when all three extras are present, only flag_disease_id is sent.
	 * With neither disId nor both other ids, nothing is requested and the list stays empty.
	 */
	private void getDiseases() {
		RequestParams params = new RequestParams();
		params.add("p", "1");
		if (disId != null) {
			params.add("flag_disease_id", disId);
			client.getDiseases(params, getDiseaseHandler());
		} else if (hospitalId != null && departId != null) {
			Log.i("xbb_tag", "hospitalId : " + hospitalId);
			Log.i("xbb_tag", "department_id : " + departId);
			params.add("hospital_id", hospitalId);
			params.add("department_id", departId);
			client.getDiseases(params, getDiseaseHandler());
		}
	}
	
	private DiseaseHandler getDiseaseHandler() {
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
				// The received list itself is kept, so filling letters and sorting change the same
				// list that is later passed to addData.
				sourceDataList = diseases;
				// 填充排序首字母
				filledData(sourceDataList);
				// 根据a-z进行排序
				Collections.sort(sourceDataList, pinyinComparator);
				// Created after sorting, so adapter positions and section lookups follow pinyin
				// order.
				adapter = new DiseaseAdapter(DiseaseActivity.this, sourceDataList);
				sortListView.setAdapter(adapter);
				addData(diseases);
			}

			@Override
			public void onNetError() {
				// Network errors and failures both retry every 5 seconds until the screen closes.
				handler.postDelayed(runnable, 5000);
			}

			@Override
			public void onFailure(String code) {
				handler.postDelayed(runnable, 5000);
			}
		};
	}
	
	/**
	 * 为列表数据填充排序首字母
	 * 
	 * @param list
	 */
	@SuppressLint("DefaultLocale")
	private void filledData(List<Disease> list) {
		// Stamps each disease's sort letter: an uppercased A–Z first pinyin character, or "#"
		// otherwise; a spelling starting with "g" gives "G".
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
