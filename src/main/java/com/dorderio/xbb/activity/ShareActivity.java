/*
 * Collects a patient's experience report (birth date, sex, disease, hospital, visit date and
 * outcome) and posts it with client.share. The two date fields are filled through
 * DatePickerDialogs, each of which remembers its last pick in its own year, month and day fields.
 * On success a returned id opens ShareSecondActivity for the next step, and this screen closes
 * either way. Touch handling hides the soft keyboard when a tap lands outside the focused
 * EditText. It also lets the multi-line result box scroll its own text before its parent takes the
 * gesture.
 */
package com.dorderio.xbb.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.ShareHandler;

import java.util.Calendar;
import java.util.Date;

/**
 * 分享经验
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvTime, tvAge, tvCommit;
	private View back;
	private RadioButton rbMan, rbWoman;
	private EditText etDisName, etHos, etResult;
	/**
	 * Visit date picked in chooseTime; the month is 1-based, and 0 in any field means nothing has
	 * been picked yet.
	 */
	private int bYear = 0, bMonth = 0, bDay = 0;// 年月日
	/**
	 * Birth date picked in chooseBirth, kept the same way.
	 */
	private int aYear = 0, aMonth = 0, aDay = 0;// 年月日

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		init();
		addListener();
	}

	private void init() {
		back = findViewById(R.id.back_title);
		tvCommit = (TextView) findViewById(R.id.tv_commit);
		tvTime = (TextView) findViewById(R.id.tv_see_doctor_time);
		tvAge = (TextView) findViewById(R.id.tv_age);
		etDisName = (EditText) findViewById(R.id.et_disease_name);
		etHos = (EditText) findViewById(R.id.et_see_doctor_hos);
		etResult = (EditText) findViewById(R.id.et_result);
		rbMan = (RadioButton) findViewById(R.id.rb_man);
		rbWoman = (RadioButton) findViewById(R.id.rb_woman);
	}

	private void addListener() {
		back.setOnClickListener(this);
		tvCommit.setOnClickListener(this);
		tvTime.setOnClickListener(this);
		tvAge.setOnClickListener(this);
		etResult.setOnTouchListener(new MyOnTouchListener());
		rbMan.setOnClickListener(this);
		rbWoman.setOnClickListener(this);
	}

	// 提交
	private void share() {
		// 年龄
		String age = tvAge.getText().toString();
		// Fields are checked in form order, and the first empty one shows its prompt and stops the
		// submit; the age view holds the picked birth date text, which is sent as birthday.
		if (age == null || age.equals("")) {
			Toast.makeText(this, "请输入出生日期", Toast.LENGTH_SHORT).show();
			return;
		}
		// 性别
		if (!rbMan.isChecked() && !rbWoman.isChecked()) {
			Toast.makeText(this, "请选择患者性别", Toast.LENGTH_SHORT).show();
			return;
		}
		// 疾病名称
		String disName = etDisName.getText().toString();
		if (disName == null || disName.equals("")) {
			Toast.makeText(this, "请输入疾病名称", Toast.LENGTH_SHORT).show();
			return;
		}
		// 就诊医院
		String hos = etHos.getText().toString();
		if (hos == null || hos.equals("")) {
			Toast.makeText(this, "请输入就诊医院", Toast.LENGTH_SHORT).show();
			return;
		}
		// 就诊时间
		String time = tvTime.getText().toString();
		if (time == null || time.equals("")) {
			Toast.makeText(this, "请选择就诊时间", Toast.LENGTH_SHORT).show();
			return;
		}
		// 治疗效果
		String result = etResult.getText().toString();
		if (result == null || result.equals("")) {
			Toast.makeText(this, "请输入治疗效果", Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.add("birthday", age);
		// 1 for man and 2 for woman; the check above ensures one of them is checked.
		params.add("sex", rbMan.isChecked() ? "1" : "2");
		params.add("disease_name", disName);
		params.add("hospital_name", hos);
		params.add("start_time", time);
		params.add("effect", result);
		client.share(params, getShareHandler());
	}

	private ShareHandler getShareHandler() {
		return new ShareHandler() {
			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}

			@Override
			public void onSuccess(String id) {
				Toast.makeText(ShareActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				Log.i("xbb_tag", "return id : " + id);
				// A null or empty id still counts as success but skips the second step.
				if (id != null && !id.equals("")) {
					// 获取到id后进入下一步
					Intent intent = new Intent(ShareActivity.this, ShareSecondActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
				}
				finish();
			}

			@Override
			public void onNetError() {
				Toast.makeText(ShareActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(final String code) {
				if (code.equals("401")) {
					Toast.makeText(ShareActivity.this, R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ShareActivity.this, LoginActivity.class));
					finish();
				} else {
					Toast.makeText(ShareActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title:
			finish();
			break;
		case R.id.tv_see_doctor_time:
			chooseTime();
			break;
		case R.id.tv_commit:
			share();
			break;
		case R.id.tv_age:
			chooseBirth();
			break;
		case R.id.rb_man:
			// Keeps exactly one sex checked after a click on either button.
			if (!rbMan.isChecked()) {
				rbMan.setChecked(true);
			}
			if (rbWoman.isChecked()) {
				rbWoman.setChecked(false);
			}
			break;
		case R.id.rb_woman:
			if (rbMan.isChecked()) {
				rbMan.setChecked(false);
			}
			if (!rbWoman.isChecked()) {
				rbWoman.setChecked(true);
			}
			break;
		}

	}

	// 选择时间
	private void chooseTime() {
		Calendar cal = Calendar.getInstance();
		Date today = new Date();
		cal.setTime(today);
		// Without an earlier pick the dialog opens on today; the month is stored 1-based, so it is
		// turned back into the picker's 0-based value below.
		if (bYear == 0 || bMonth == 0 || bDay == 0) {
			bYear = cal.get(Calendar.YEAR);
			bMonth = cal.get(Calendar.MONTH) + 1;
			bDay = cal.get(Calendar.DAY_OF_MONTH);
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				bYear = year;
				bMonth = monthOfYear + 1;// 起始月份为0；
				bDay = dayOfMonth;
				// The text has no zero padding: 5 March 2020 arrives as monthOfYear 2 and shows as
				// 2020-3-5.
				tvTime.setText(bYear + "-" + bMonth + "-" + bDay);
			}
		}, bYear, bMonth - 1, bDay).show();
	}

	// 选择生日
	private void chooseBirth() {
		Calendar cal = Calendar.getInstance();
		Date today = new Date();
		cal.setTime(today);
		// Same defaulting as chooseTime, using the birth-date fields.
		if (aYear == 0 || aMonth == 0 || aDay == 0) {
			aYear = cal.get(Calendar.YEAR);
			aMonth = cal.get(Calendar.MONTH) + 1;
			aDay = cal.get(Calendar.DAY_OF_MONTH);
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				aYear = year;
				aMonth = monthOfYear + 1;// 起始月份为0；
				aDay = dayOfMonth;
				tvAge.setText(aYear + "-" + aMonth + "-" + aDay);
			}
		}, aYear, aMonth - 1, aDay).show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.i("xbb_tag", "dispatchTouchEvent");
		// Only a finger-down decides whether to hide the keyboard; the event is then dispatched
		// normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		} else {
			// Other actions go straight to the window and fall back to onTouchEvent when no view
			// consumes them, which also hides the keyboard.
			return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
		}
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {
		boolean isHide = false;
		// Gives true only when the focused view is an EditText and the touch lies outside its
		// window bounds; a touch exactly on an edge counts as outside, and any other focus gives
		// false.
		if ((v != null) && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			Log.i("xbb_tag", "left : " + left);
			Log.i("xbb_tag", "top : " + top);
			if (event.getX() > left && event.getX() < right && event.getY() > top
					&& event.getY() < bottom) {
				// 点击EditText的事件，忽略它
				isHide = false;
			} else {
				isHide = true;
			}
		}
		return isHide;
	}

	private class MyOnTouchListener implements View.OnTouchListener {

		private int mScrollY = 0;

		private int moveState = 0;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int padding = getResources().getDimensionPixelSize(R.dimen.edit_pading);
			EditText edit = (EditText) view;
			int lines = edit.getLineCount();
			// Visible line count from the box height less top and bottom padding: height 300,
			// padding 10 and line height 40 give 280 / 40 = 7 lines.
			int maxlines = (edit.getHeight() - padding - padding)
					/ edit.getLineHeight();
			Log.i("xbb_tag", "lines : " + lines);
			Log.i("xbb_tag", "maxlines : " + maxlines);
			// Only text longer than the box needs the scroll handoff; with shorter text the parent
			// handles every move.
			if (lines > maxlines) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					moveState = 2;
					break;
				case MotionEvent.ACTION_UP:
					moveState = 2;
					break;
				case MotionEvent.ACTION_MOVE:
					// After a down or up (state 2), the next move keeps the parent from
					// intercepting so the box can scroll. Once scrolling starts the state becomes
					// 1, and a move that no longer changes scrollY, as at the top or bottom of the
					// text, lets the parent intercept again.
					int scrollY = view.getScrollY();
					if (moveState == 2) {
						view.getParent().requestDisallowInterceptTouchEvent(true);
					} else if (scrollY == mScrollY) {
						view.getParent().requestDisallowInterceptTouchEvent(false);
					}
					if (scrollY != mScrollY) {
						moveState = 1;
					}
					mScrollY = scrollY;
					break;
				}
			}
			// Returns false so the EditText still handles the touch and does its own scrolling.
			return false;
		}
	}
}
