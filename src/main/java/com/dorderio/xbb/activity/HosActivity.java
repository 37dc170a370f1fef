/*
 * Loads hospitals from the server, gives each one an initial letter from its pinyin spelling,
 * sorts them and shows them in a list. Tapping a row opens DepartActivity with that hospital's id.
 * After a load succeeds, a side bar is built from the distinct initials; touching a letter scrolls
 * the list to the first hospital with it. A failed load posts the retry runnable after 5 seconds,
 * and onDestroy removes any retry still pending.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.HosAdapter;
import com.dorderio.xbb.handler.HospitalHandler;
import com.dorderio.xbb.model.Hospital;
import com.dorderio.xbb.widget.CharacterParser;
import com.dorderio.xbb.widget.PinyinComparator;
import com.dorderio.xbb.widget.SideBar;

import java.util.Collections;
import java.util.List;

public class HosActivity extends BaseActivity{
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private HosAdapter adapter;
	private CharacterParser characterParser;
	private List<Hospital> sourceDataList;
	private PinyinComparator pinyinComparator;
	private View back;
	/**
	 * Failed loads post this runnable after 5 seconds, so retries repeat until a load succeeds or
	 * the screen closes.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// A request still in flight when the screen closed may post this once more.
			if (!isFinishing()) {
				getHospitals();
			}
		}
	};
	private TextView tvMidTitle;
	private FrameLayout frameLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_layout);
		
		initViews();
		getHospitals();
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
		tvMidTitle.setText("选择医院");
		
		//实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		
		dialog = (TextView) findViewById(R.id.dialog);

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Negative ids are skipped; the row id is used as the index into the
						// adapter.
						if (id >= 0) {
							Hospital hos = (Hospital) adapter.getItem((int) id);
							Intent i = new Intent(HosActivity.this, DepartActivity.class);
							i.putExtra("hospitalId", hos.getHospitalId());
							startActivity(i);
						}
					}
				});
	}
	
	private void getHospitals(){
		RequestParams params = new RequestParams();
		// Only page 1 is requested.
		params.add("p", "1");
		client.getHospitals(params, getHospitalHandler());
	}
	
	private HospitalHandler getHospitalHandler() {
		return new HospitalHandler() {
			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onFinish() {
				dismissProgressDialog();
			}

			@Override
			public void onSuccess(List<Hospital> hospitals) {
				// sourceDataList and hospitals are the same list, so the in-place sort below also
				// orders the list that addData receives.
				sourceDataList = hospitals;
				//根据a-z进行排序源数据
				filledData(sourceDataList);
				Collections.sort(sourceDataList, pinyinComparator);
				adapter = new HosAdapter(HosActivity.this, sourceDataList, mImageLoader);
				sortListView.setAdapter(adapter);
				
				// Each successful load creates a new SideBar and adds it to the frame.
				addData(hospitals);
			}

			@Override
			public void onNetError() {
				handler.postDelayed(runnable, 5000);
			}

			@Override
			public void onFailure(String code) {
				handler.postDelayed(runnable, 5000);
			}
		};
	}
	
	/**
	 * Gathers distinct initials in list order, with "#" for any non-letter; e.g. sorted spellings
	 * starting a, a, b, 1 give the letters A, B and #.
	 */
	private void addData(List<Hospital> list) {
		if(list != null){
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < list.size(); i++){
				String name = list.get(i).getName();
				String substring = characterParser.getSpelling(name).substring(0, 1).toUpperCase();
				if(!substring.matches("[A-Z]")){
					substring = "#";
				}
				// Checking the buffer keeps each letter only once.
				if(!sb.toString().contains(substring)){
					sb.append(substring);
				}
			}
			
			String sbString = sb.toString();
			String[] b = new String[sbString.length()];
			for(int i = 0; i < sbString.length(); i++){
				b[i] = "" + sbString.charAt(i);
				Log.i("xbb_tag", b[i]);
			}
			
			sideBar = new SideBar(this);
			sideBar.setLetters(b);
			// The bar is pinned to the right edge at full height, with its width taken from the
			// slide_width dimension.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.slide_width), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
			sideBar.setLayoutParams(layoutParams);
			sideBar.setTextView(dialog);
			//设置右侧触摸监听
			sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					// 该字母首次出现的位置
					if(adapter != null){
						int position = adapter.getPositionForSection(s
								.charAt(0));
						// -1 means no hospital has that letter, so the list does not scroll.
						if (position != -1) {
							sortListView.setSelection(position);
						}
					}
				}
			});
			
			frameLayout.addView(sideBar);
		}
	}

	/**
	 * 为每个医院填充排序首字母
	 * 
	 * @param list
	 */
	@SuppressLint("DefaultLocale")
	private void filledData(List<Hospital> list) {
		// Sets each hospital's sort letter to the upper-cased first character of its pinyin
		// spelling, or "#" when that is not A to Z.
		for (int i = 0; i < list.size(); i++) {
			//汉字转换成拼音
			String name = list.get(i).getName();
			String pinyin = characterParser.getSpelling(name);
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
