/*
 * Shows a two-page screen: the first page displays and edits the stored user's basic profile (sex,
 * birth date, height, weight, marriage), and the second lists cases fetched page by page through
 * client.getCaseList. onCreate builds both pages, reads the stored user, fills the profile page,
 * requests case page 1, loads the tab icons and registers a receiver that reloads the list.
 * Editing is gated by modifyFlag and netFlag: tapping modify enters edit mode, field taps open
 * dialogs or wheel pickers that write into the in-memory user, and a second tap sends those values
 * to the server. On success the user is also stored locally. Selecting a page restyles the two tab
 * headers and swaps which action button is visible.
 */
package com.dorderio.xbb.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.example.refreashtabview.refreash.PullToRefreshBase;
import com.example.refreashtabview.refreash.PullToRefreshListView;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.CaseAdapter;
import com.dorderio.xbb.adapter.MyPagerAdapter;
import com.dorderio.xbb.dialog.MarryDialog;
import com.dorderio.xbb.dialog.SexDialog;
import com.dorderio.xbb.handler.CaseHandler;
import com.dorderio.xbb.handler.StatusHandler;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.model.User;
import com.dorderio.xbb.util.StoreUtils;
import com.dorderio.xbb.util.XBBUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyCaseActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvSex,tvAge,tvHeight,tvWeight, tvMarry, tvMidTitle, tvBasic, tvCase, tvModify;

	private View back, tvAddCase, left, right;

	private Drawable basicDrawableN, basicDrawableP, caseDrawableN, caseDrawableP;

	/**
	 * year, month and day hold the birth date in Calendar form, so month is zero-based and 0 means
	 * January; all three stay 0 until a birth date is parsed or picked. page is the last case page
	 * merged into mList.
	 */
	private int year = 0, month = 0, day = 0, page = 1;

	private User user;
	
	/**
	 * netFlag is true while a profile save request runs, from onStart to onFinish; modifyFlag is
	 * true in edit mode. Profile field taps act only when modifyFlag is set and netFlag is not.
	 */
	private boolean netFlag = false, modifyFlag = false;

	private ViewPager casePager;

	private List<View> views;

	private PullToRefreshListView listView;

	/**
	 * Accumulated cases: replaced by a refresh result, extended by a load-more result.
	 */
	private List<Case> mList;

	private CaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_list_layout);
		init();
		initData();
		initDrawable();
		// Registered here and unregistered in onDestroy; each broadcast with this action reloads
		// case page 1.
		registerReceiver(mDataChangedReceiver, new IntentFilter("com.dorderio.xbb.action.case"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mDataChangedReceiver);
	}

	private void init() {
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText("我的病例管理");
		tvModify = (TextView) findViewById(R.id.tv_modify);
		tvModify.setTextColor(Color.parseColor("#ffffff"));
		
		tvAddCase = findViewById(R.id.tv_add_case);
		tvModify.setVisibility(View.VISIBLE);
		tvModify.setOnClickListener(this);
		tvAddCase.setOnClickListener(this);
		left = findViewById(R.id.rl_left);
		right = findViewById(R.id.rl_right);
		tvBasic = (TextView) findViewById(R.id.tv_basic);
		tvCase = (TextView) findViewById(R.id.tv_case);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		casePager = (ViewPager) findViewById(R.id.case_pager);
		LayoutInflater mInflater = getLayoutInflater();
		// Both pages are handed to MyPagerAdapter in this order, so pager index 0 is the profile
		// page and 1 is the case list. onPageSelected and the rl_left/rl_right clicks rely on that
		// order.
		View basicView = mInflater.inflate(R.layout.base_info_layout, null);
		View caseView = mInflater.inflate(R.layout.case_list, null);
		tvSex = (TextView) basicView.findViewById(R.id.tv_sex);
		tvAge = (TextView) basicView.findViewById(R.id.tv_age);
		tvHeight = (TextView) basicView.findViewById(R.id.tv_height);
		tvWeight = (TextView) basicView.findViewById(R.id.tv_weight);
		tvMarry = (TextView) basicView.findViewById(R.id.tv_marry);
		tvSex.setOnClickListener(this);
		tvAge.setOnClickListener(this);
		tvHeight.setOnClickListener(this);
		tvWeight.setOnClickListener(this);
		tvMarry.setOnClickListener(this);
		listView = (PullToRefreshListView) caseView.findViewById(
				R.id.page_tab_listview);
		setListViewRefresh();
		views = new ArrayList<View>();
		views.add(basicView);
		views.add(caseView);
		casePager.setAdapter(new MyPagerAdapter(views));
		// The listener is attached after the first page is selected, so onPageSelected does not
		// run for it here; it fires only on later page changes, after initDrawable has loaded the
		// icons it uses.
		casePager.setCurrentItem(0);
		casePager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void initData(){
		user = StoreUtils.getUser(prefs);
		initBasicData();
		initCaseList();
	}
	
	private void initBasicData(){
		if(user!=null){
			if(user.getSex()!=null){
				// Sex code "1" shows man and "2" woman; any other value leaves the label as laid
				// out. setSex writes the same codes back.
				if(user.getSex().equals("1")){
					tvSex.setText(R.string.man);
				}else if(user.getSex().equals("2")){
					tvSex.setText(R.string.woman);
				}
			}
			Log.i("xbb_tag","user.getBirth :"+user.getBirth());
			if(user.getBirth()!=null && !user.getBirth().equals("")){
				// For a birth date of 1990-03-05 the Calendar gives year 1990, month 2 and day 5,
				// shown as 1990年3月5日. If parserTime returns null, the three fields stay 0.
				Calendar calendar = XBBUtil.parserTime(user.getBirth());
				if(calendar!=null){
					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH);
					day = calendar.get(Calendar.DAY_OF_MONTH);
					tvAge.setText(year+"年"+(month+1)+"月"+day+"日");
				}
			}
			if(user.getHeight()!=null && !user.getHeight().equals("")){
				tvHeight.setText(user.getHeight() + "cm");
			}
			if(user.getWeight()!=null && !user.getWeight().equals("")){
				tvWeight.setText(user.getWeight() + "kg");
			}
			if(user.getMarry()!=null){
				if(user.getMarry().equals("1")){
					tvMarry.setText(R.string.married);
				}else if(user.getMarry().equals("2")){
					tvMarry.setText(R.string.unmarried);
				}
			}
		}
	}
	
	private void initCaseList() {
		RequestParams params = new RequestParams();
		// Always page "1" with a refresh handler, so the result replaces mList and resets page to
		// 1.
		params.add("p", "1");
		client.getCaseList(params, getCaseHandler(true));
	}

	private void setListViewRefresh() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				params.add("p", "1");
				client.getCaseList(params, getCaseHandler(true));
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				// Asks for page+1, for example "4" when page is 3. page advances only in
				// onSuccess, so after a failed request the next pull asks for the same page again.
				params.add("p", (page + 1) + "");
				client.getCaseList(params, getCaseHandler(false));
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Case tmpCase = (Case) adapter.getItem((int)id);
				Intent intent = new Intent(MyCaseActivity.this, CaseDetailActivity.class);
				// Putting a Case as an extra requires Case to be Serializable or Parcelable;
				// CaseDetailActivity reads it under the key "case".
				intent.putExtra("case", tmpCase);
				startActivity(intent);
			}
		});
	}

	private void initAdapter() {
		// The first successful load creates the adapter and attaches it to the list; later loads
		// give the same adapter the new list and notify it.
		if (adapter == null) {
			adapter = new CaseAdapter(mList, this);
			listView.setAdapter(adapter);
		} else {
			adapter.setList(mList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * With refresh true the result replaces mList and page becomes 1; with false it is appended
	 * and page increments. In both cases onFinish stops the pull-to-refresh animation.
	 */
	private CaseHandler getCaseHandler(final boolean refresh) {
		return new CaseHandler() {
			@Override
			public void onFinish() {
				listView.onRefreshComplete();
			}

			@Override
			public void onSuccess(List<Case> caseList) {
				Log.i("xbb_tag","caseList : "+caseList);
				Log.i("xbb_tag", "caseList.size : "+(caseList != null ? caseList.size() : 0));
				// A null list changes nothing. An empty list on load-more still increments page.
				if (caseList != null) {
					if (refresh) {
						mList = caseList;
						page = 1;
					} else {
						if (mList == null) {
							mList = new ArrayList<Case>();
						}
						mList.addAll(caseList);
						page++;
					}
					initAdapter();
				}
			}
			@Override
			public void onNetError() {
				Toast.makeText(MyCaseActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(String code) {
				// A 401 code sends the user to LoginActivity and closes this screen; any other
				// code only shows a toast.
				if (code.equals("401")) {
					Toast.makeText(MyCaseActivity.this,
							R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(MyCaseActivity.this,
							LoginActivity.class));
					finish();
				} else {
					Toast.makeText(MyCaseActivity.this, "获取病例列表失败，请稍后刷新再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private void initDrawable(){
		// setCompoundDrawables draws using each drawable's bounds, so the bounds are set to the
		// intrinsic minimum size here; without them the tab icons would have no size.
		basicDrawableN = getResources().getDrawable(R.drawable.basic_n);
		basicDrawableP = getResources().getDrawable(R.drawable.basic_p);
		caseDrawableN = getResources().getDrawable(R.drawable.case_n);
		caseDrawableP = getResources().getDrawable(R.drawable.case_p);
		basicDrawableN.setBounds(0, 0, basicDrawableN.getMinimumWidth(), basicDrawableN.getMinimumHeight());
		basicDrawableP.setBounds(0, 0, basicDrawableP.getMinimumWidth(), basicDrawableP.getMinimumHeight());
		caseDrawableN.setBounds(0, 0, caseDrawableN.getMinimumWidth(), caseDrawableN.getMinimumHeight());
		caseDrawableP.setBounds(0, 0, caseDrawableP.getMinimumWidth(), caseDrawableP.getMinimumHeight());
	}

	private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initCaseList();
		}
	};


	/**
	 * 选择性别弹出框
	 */
	private void setSex(){
		final SexDialog sexDialog = new SexDialog(this);  
		sexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		// Each choice changes only the label and the in-memory user; nothing is sent until the
		// save tap.
		sexDialog.setOnSexDialogListener(new SexDialog.OnSexDialogListener() {
			@Override
			public void woman() {
				tvSex.setText(R.string.woman);
				user.setSex("2");
				sexDialog.dismiss();
			}
			@Override
			public void man() {
				tvSex.setText(R.string.man);
				user.setSex("1");
				sexDialog.dismiss();
			}
		});
		sexDialog.show();
	}

	/**
	 * 选择婚姻状况弹出框
	 */
	private void setMarry(){
		final MarryDialog marryDialog = new MarryDialog(this);  
		marryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		marryDialog.setOnMarryDialogListener(new MarryDialog.OnMarryDialogListener() {
			@Override
			public void unmarried() {
				tvMarry.setText(R.string.unmarried);
				user.setMarry("2");
				marryDialog.dismiss();
			}
			@Override
			public void married() {
				tvMarry.setText(R.string.married);
				user.setMarry("1");
				marryDialog.dismiss();
			}
		});
		marryDialog.show();
	}

	/**
	 * 进入设置身高的滚轮选择框
	 */
	private void setHeight(String height){
		// The wheel offers 50cm to 250cm, 201 entries. The current label's text before "cm" is
		// parsed, so "170cm" gives 170 and an index extra of 120. Unparseable text keeps 114,
		// index 64.
		int tmpHeight = 114;
		List<String> list = new ArrayList<String>();
		Intent intent = new Intent(this, WheelHeightActivity.class);
		if(height!=null && !height.equals("")){
			try{
				tmpHeight = Integer.parseInt(height.split("cm")[0]);
			}catch(Exception e){
				// keep the default
			}
		}
		for(int i = 50; i<251; i++){
			if(i==tmpHeight)intent.putExtra("index", list.size());
			list.add(i+"cm");
		}
		intent.putExtra("oneLevels", (Serializable) list);
		// Request code 1 routes the picked value to height in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * 进入设置体重的滚轮选择框
	 */
	private void setWeight(String weight){
		// The wheel offers 40kg to 200kg. "65kg" gives an index extra of 25. Unparseable text
		// keeps 19, which lies outside 40 to 200, so no index extra is added.
		int tmpWeight = 19;
		List<String> list = new ArrayList<String>();
		Intent intent = new Intent(this, WheelHeightActivity.class);
		if(weight!=null && !weight.equals("")){
			try{
				tmpWeight = Integer.parseInt(weight.split("kg")[0]);
			}catch(Exception e){
				// keep the default
			}
		}
		for(int i = 40; i<201; i++){
			if(i==tmpWeight)intent.putExtra("index", list.size());
			list.add(i+"kg");
		}
		intent.putExtra("oneLevels", (Serializable) list);
		// Request code 2 routes the picked value to weight in onActivityResult.
		startActivityForResult(intent, 2);
	}


	/**
	 * 时间选择框
	 */
	private void setBirth(){
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Unset fields are filled from today, so the dialog opens on today's date when no birth
		// date is known.
		if (year == 0) {
			year = cal.get(Calendar.YEAR);
		}
		// month 0 is January; only an unset date has day 0 as well
		if (month == 0 && day == 0) {
			month = cal.get(Calendar.MONTH);
		}
		if (day == 0) {
			day = cal.get(Calendar.DAY_OF_MONTH);
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				MyCaseActivity.this.year = year;
				MyCaseActivity.this.month = monthOfYear;
				MyCaseActivity.this.day = dayOfMonth;
				tvAge.setText(MyCaseActivity.this.year+"年"+(MyCaseActivity.this.month+1)+"月"+MyCaseActivity.this.day+"日");
				// Stored with a one-based, unpadded month, for example 1990-3-5 for 5 March 1990,
				// while the fields keep the zero-based month for the next dialog.
				user.setBirth(MyCaseActivity.this.year+"-"+(MyCaseActivity.this.month+1)+"-"+MyCaseActivity.this.day);
			}
		}, year, month, day).show();
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Positions follow the order in which pages were added to views: 0 highlights the
			// profile tab and shows modify, 1 highlights the case tab and shows add case.
			switch (position) {
			case 0:
				left.setBackgroundResource(R.drawable.white_ye_bold);
				right.setBackgroundResource(R.color.transparent);
				tvBasic.setTextColor(Color.parseColor("#ff7f00"));
				tvCase.setTextColor(Color.parseColor("#212121"));
				tvBasic.setCompoundDrawables(basicDrawableP, null, null, null);
				tvCase.setCompoundDrawables(caseDrawableN, null, null, null);
				tvModify.setVisibility(View.VISIBLE);
				tvAddCase.setVisibility(View.GONE);
				break;
			case 1:
				left.setBackgroundResource(R.color.transparent);
				right.setBackgroundResource(R.drawable.white_ye_bold);
				tvBasic.setTextColor(Color.parseColor("#212121"));
				tvCase.setTextColor(Color.parseColor("#ff7f00"));
				tvBasic.setCompoundDrawables(basicDrawableN, null, null, null);
				tvCase.setCompoundDrawables(caseDrawableP, null, null, null);
				tvModify.setVisibility(View.GONE);
				tvAddCase.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add_case:
			startActivity(new Intent(this, CaseOnlyActivity.class));
			break;
		case R.id.tv_modify:
			// The first tap enters edit mode and relabels the button as save. The second tap sends
			// the profile unless a save is already running. StatusHandler.onFinish leaves edit
			// mode whatever the outcome.
			if(!modifyFlag){
				modifyFlag = true;
				tvModify.setText("保存");
				tvModify.setTextColor(Color.parseColor("#ffff00"));
			}else{
				if(!netFlag){
					modifyUser();
				}
			}
			break;
		case R.id.tv_sex:
			if(!netFlag&&modifyFlag){
				setSex();
			}
			break;
		case R.id.tv_age:
			if(!netFlag&&modifyFlag){
				setBirth();
			}
			break;
		case R.id.tv_height:
			if(!netFlag&&modifyFlag){
				setHeight(tvHeight.getText().toString());
			}
			break;
		case R.id.tv_weight:
			if(!netFlag&&modifyFlag){
				setWeight(tvWeight.getText().toString());
			}
			break;
		case R.id.tv_marry:
			if(!netFlag&&modifyFlag){
				setMarry();
			}
			break;
		case R.id.rl_left:
			casePager.setCurrentItem(0);
			break;
		case R.id.rl_right:
			casePager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled picker leaves both label and user as they
		// were.
		switch (resultCode) {
		case Activity.RESULT_OK:
			String value = data.getStringExtra("value");
			switch (requestCode) {
			case 1:
				tvHeight.setText(value);
				// The picker returns text such as "170cm"; splitting on the unit stores just
				// "170", the form initBasicData appends "cm" to.
				user.setHeight(value.split("cm")[0]);
				break;
			case 2:
				tvWeight.setText(value);
				user.setWeight(value.split("kg")[0]);
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 保存用户信息修改
	 */
	private void modifyUser(){
		// Sends every field the in-memory user holds, including ones not edited in this session.
		RequestParams params = new RequestParams();
		params.add("sex", user.getSex());
		params.add("birthday", user.getBirth());
		params.add("height", user.getHeight());
		params.add("weight", user.getWeight());
		params.add("marriage", user.getMarry());
		client.setUserInfo(params, getStatusHandler(user));
	}
	
	/**
	 * onStart sets netFlag, which blocks field taps and another save while the request runs.
	 * onFinish clears both flags and restores the modify label. On success the same user object is
	 * stored in prefs, so the next initData reads the edited values.
	 */
	private StatusHandler getStatusHandler(final User sUser){
		return new StatusHandler(){

			@Override
			public void onStart(){
				netFlag = true;
				dialog.showProgressDialog();
			}
			
			@Override
			public void onFinish(){
				netFlag = false;
				modifyFlag = false;
				tvModify.setText("修改");
				tvModify.setTextColor(Color.parseColor("#ffffff"));
				dialog.dismissProgressDialog();
			}

			@Override
			public void onSuccess() {
				Toast.makeText(MyCaseActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				StoreUtils.storeUser(prefs, sUser);
			}

			@Override
			public void onNetError() {
				Toast.makeText(MyCaseActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				// Unlike the case list handler, a 401 here opens LoginActivity without finishing
				// this screen.
				if (code.equals("401")) {
					Toast.makeText(MyCaseActivity.this, R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(MyCaseActivity.this, LoginActivity.class));
				}else{
					Toast.makeText(MyCaseActivity.this, "修改失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}


}
