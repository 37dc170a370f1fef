/*
 * Collects a booking request (contact name, city, date, hospital and department) and posts it
 * through the shared ApiClient. Hospital and department are picked in two steps. Each row click
 * fetches a list, and a non-empty list is handed to a wheel activity whose choice comes back
 * through onActivityResult with request code 1 or 2, filling hosId and departId. Departments can
 * only be fetched once a hospital is chosen, and choosing a different hospital clears the
 * department. A network location fix prefills the city, and a touch outside a focused EditText
 * hides the soft keyboard.
 */
package com.dorderio.xbb.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.core.AMapLocException;
import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.AccHandler;
import com.dorderio.xbb.handler.DepartHandler;
import com.dorderio.xbb.handler.HospitalHandler;
import com.dorderio.xbb.model.Depart;
import com.dorderio.xbb.model.Hospital;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 在线预约
 */
public class AccActivity extends BaseActivity implements View.OnClickListener {

	private View rlDate, rlHos, rlDepart, back, tvAcc;
	private EditText etContact;
	private EditText etAtCity;
	private TextView tvDepart, tvHos, tvDate, tvMidTitle;
	/**
	 * Last date chosen in the picker, with month zero-based as Calendar and DatePicker use it.
	 * Zero means not yet set, and setDate replaces it with today's value.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Ids of the chosen hospital and department, set only from onActivityResult. departId is reset
	 * to null when a different hospital is chosen.
	 */
	private String hosId, departId;
	private LocationManagerProxy mLocationManagerProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_info);
		init();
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
		tvMidTitle.setText("在线预约");
		etContact = (EditText) findViewById(R.id.et_contact);
		etAtCity = (EditText) findViewById(R.id.et_at_city);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvHos = (TextView) findViewById(R.id.tv_hos);
		tvDepart = (TextView) findViewById(R.id.tv_depart);

		rlDate = findViewById(R.id.rl_date);
		rlHos = findViewById(R.id.rl_hos);
		rlDepart = findViewById(R.id.rl_depart);

		rlDate.setOnClickListener(this);
		rlHos.setOnClickListener(this);
		rlDepart.setOnClickListener(this);

		tvAcc = findViewById(R.id.tv_acc);
		tvAcc.setOnClickListener(this);

		// Location is requested at startup, so the listener may fill the city field later without
		// any user action.
		initLocation();
	}

	private void initLocation() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// 网络定位，只定位一次
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 15, aMapLocationListener);
		mLocationManagerProxy.setGpsEnable(false);
	}

	/**
	 * Only the contact is checked. City, date and the two ids are sent as they stand, so an empty
	 * date or a null id goes to RequestParams unchanged.
	 */
	private void acc() {
		String contact = etContact.getText().toString();
		if (contact == null || contact.equals("")) {
			Toast.makeText(this, "请填写联系人", Toast.LENGTH_SHORT).show();
			return;
		}
		String city = etAtCity.getText().toString();
		String date = tvDate.getText().toString();

		RequestParams params = new RequestParams();
		params.add("accompany_uname", contact);
		params.add("accompany_from_city", city);
		params.add("accompany_time", date);
		params.add("accompany_hospital_id", hosId);
		params.add("accompany_department_id", departId);

		// The outcome arrives in the AccHandler below, and success closes this screen.
		client.setAcc(params, getAccHandler());

	}

	private AccHandler getAccHandler() {
		return new AccHandler() {
			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}

			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}

			@Override
			public void onSuccess() {
				Toast.makeText(AccActivity.this, "预约成功，客服人员会尽快联系您",
						Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onNetError() {
				Toast.makeText(AccActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String msg) {

				// A failure message of exactly "401" is read as an expired login. The login screen
				// opens on top of this one, which stays open underneath. Any other message gives a
				// generic toast.
				if (msg.equals("401")) {
					Toast.makeText(AccActivity.this, R.string.login_out_time,
							Toast.LENGTH_SHORT).show();
					startActivity(new Intent(AccActivity.this,
							LoginActivity.class));
				} else {
					Toast.makeText(AccActivity.this, "提交失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Opens a date picker on the last chosen date. Fields still at zero are first filled from the
	 * current date, so the first open starts at today.
	 */
	private void setDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		if (year == 0) {
			year = cal.get(Calendar.YEAR);
		}
		if (month == 0) {
			month = cal.get(Calendar.MONTH);
		}
		if (day == 0) {
			day = cal.get(Calendar.DAY_OF_MONTH);
		}

		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				AccActivity.this.year = year;
				AccActivity.this.month = monthOfYear;
				AccActivity.this.day = dayOfMonth;
				// DatePicker months run 0 to 11, so one is added for display. Year Y, monthOfYear
				// 2 and day 5 show as "Y-3-5", unpadded, and this text is what acc sends as
				// accompany_time.
				tvDate.setText(new StringBuilder().append(
						AccActivity.this.year).append("-")
						.append(AccActivity.this.month + 1).append("-")
						.append(AccActivity.this.day));

			}
		}, year, month, day).show();

	}

	private void setHos() {
		getHospitals();
	}

	private void setDepart() {
		getDeparts();
	}

	/**
	 * Always asks for page "1" of the hospital list. Nothing is cached, so each row click fetches
	 * the list again.
	 */
	private void getHospitals() {
		RequestParams params = new RequestParams();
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
				// Only a non-empty list opens the picker. The cast needs the returned list object
				// to be Serializable so it can travel in the "oneLevels" extra.
				if (hospitals != null && hospitals.size() > 0) {
					Intent intent = new Intent(AccActivity.this,
							HosWheelActivity.class);
					intent.putExtra("oneLevels", (Serializable) hospitals);
					// Request code 1 routes the chosen hospital back to the first case of
					// onActivityResult.
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(AccActivity.this, "获取医院列表失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNetError() {
				Toast.makeText(AccActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String msg) {
				Toast.makeText(AccActivity.this, "获取医院列表失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}

		};
	}

	private void getDeparts() {
		RequestParams params = new RequestParams();
		params.add("p", "1");
		// Departments belong to a hospital, so without hosId no request is made.
		if (hosId == null || hosId.equals("")) {
			Toast.makeText(this, "请先选择就诊医院", Toast.LENGTH_SHORT).show();
			return;
		}
		params.add("hospital_id", hosId);
		client.getDeparts(params, getDepartHandler());
	}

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
				if (departs != null && departs.size() > 0) {
					Intent intent = new Intent(AccActivity.this,
							DepartWheelActivity.class);
					intent.putExtra("oneLevels", (Serializable) departs);
					// Request code 2 marks the department pick in onActivityResult.
					startActivityForResult(intent, 2);
				} else {
					Toast.makeText(AccActivity.this, "获取科室列表失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNetError() {
				Toast.makeText(AccActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String msg) {
				Toast.makeText(AccActivity.this, "获取科室列表失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}

		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled picker leaves the current choice as it is. The
		// picker must return its choice under the "hos" or "depart" key.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 1:
				Hospital hos = (Hospital) data.getSerializableExtra("hos");
				tvHos.setText(hos.getName());
				// Another hospital's departments differ, so the chosen department is cleared.
				if (!hos.getHospitalId().equals(hosId)) {
					tvDepart.setText("");
					departId = null;
				}
				// hosId is overwritten only after the comparison above, which needs the previous
				// id.
				hosId = hos.getHospitalId();
				break;
			case 2:
				Depart depart = (Depart) data.getSerializableExtra("depart");
				tvDepart.setText(depart.getName());
				// departId comes from the Depart's getDiseaseId value, and acc sends it as
				// accompany_department_id.
				departId = depart.getDiseaseId();
				break;
			default:
				break;
			}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_depart:
			setDepart();
			break;
		case R.id.rl_date:
			setDate();
			break;
		case R.id.rl_hos:
			setHos();
			break;
		case R.id.tv_acc:
			acc();
			break;
		}
	}

	// 设置获取到经纬度后的事件监听
	AMapLocationListener aMapLocationListener = new AMapLocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// An error code of 0 with a city name counts as a successful fix. Anything else asks
			// the user to type the city.
			AMapLocException e = amapLocation.getAMapException();
			Log.i(LOG_TAG, "erroeCode : " + e.getErrorCode());
			Log.i(LOG_TAG, "erroemsg : " + e.getErrorMessage());
			int errorCode = e.getErrorCode();
			// The progress dialog is dismissed whatever the outcome of the fix.
			dialog.dismissProgressDialog();
			if (errorCode == 0 && amapLocation.getCity() != null && amapLocation.getCity().length() > 0) {
				// Drops the last character of the city name, so a five-character name keeps its
				// first four.
				String city = amapLocation.getCity().substring(0,
						amapLocation.getCity().length() - 1);
				etAtCity.setText(city);
			} else {
				Toast.makeText(AccActivity.this, "获取位置信息失败,请手动填写所在城市",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Reached for touches that no view consumed. Each one hides the soft keyboard of the focused
	 * view, if any.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		return super.onTouchEvent(event);

	}

	/**
	 * On ACTION_DOWN, hides the keyboard when the focused view is an EditText and the touch falls
	 * outside it, then dispatches normally. Other actions go to the window first and fall back to
	 * onTouchEvent when nothing consumes them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.i(LOG_TAG, "dispatchTouchEvent");
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev))
			return true;
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when v is an EditText and the touch lies outside its rectangle in window
	 * coordinates. The bounds are strict: with left 20, top 100, width 200 and height 50, x must
	 * lie strictly between 20 and 220 and y strictly between 100 and 150, so x equal to 220 counts
	 * as outside. A null or non-EditText focus returns false.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];

			Log.i(LOG_TAG, "left : " + left);
			Log.i(LOG_TAG, "top : " + top);
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
