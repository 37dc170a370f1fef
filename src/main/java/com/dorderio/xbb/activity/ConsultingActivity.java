/*
 * Collects a free-consultation request into one shared Case object and posts it to the server. The
 * form is either built by hand through dialogs and follow-up screens, or filled by importing an
 * earlier case. onCreate wires the views and at once requests the first page of saved cases; a
 * non-empty reply offers CaseChooseActivity, whose result (code 101) replaces mCase and locks the
 * editing rows through hasImport. Otherwise, dialogs set the time and check answers, and the
 * statement and upload screens hand back an edited Case with result code 100. commitCase validates
 * the fields and sends either the full form or only the imported case id with the chosen help
 * type.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.dialog.CheckDialog;
import com.dorderio.xbb.dialog.CheckDialog.OnCheckDialogListener;
import com.dorderio.xbb.dialog.DTimeDialog;
import com.dorderio.xbb.dialog.DTimeDialog.OnDTimeDialogListener;
import com.dorderio.xbb.dialog.NoticeDialog;
import com.dorderio.xbb.dialog.NoticeDialog.OnNoticeDialogListener;
import com.dorderio.xbb.handler.CaseHandler;
import com.dorderio.xbb.handler.UpCaseHandler;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.util.FileUtil;
import com.dorderio.xbb.util.XBBUtil;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultingActivity extends BaseActivity implements
		OnClickListener, OnCheckedChangeListener {
	/**
	 * 返回
	 */
	private View back;
	/**
	 * 标题栏
	 */
	private TextView tvMidTitle;
	/**
	 * 选择时间
	 */
	private TextView tvChooseTime;
	/**
	 * 是否进行过检查
	 */
	private TextView tvCheck;
	/**
	 * 检查科室
	 */
	private TextView tvDepart;
	/**
	 * 患病名称
	 */
	private TextView tvDis;
	/**
	 * 提交
	 */
	private View tvCommit;
	/**
	 * radio
	 */
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;

	/**
	 * While false, both the title-bar back view and the hardware back key show the exit
	 * confirmation instead of finishing at once.
	 */
	private boolean commitFlag = false;
	/**
	 * 档案
	 */
	private Case mCase;

	/**
	 * rlDepart and rlCase are shown only when the check answer is "1"; rlZk and rlDis are always
	 * reachable.
	 */
	private View rlDepart;
	private View rlCase;
	private View rlZk;
	private View rlDis;
	
	/**
	 * 是否导入或选择过病例
	 */
	private boolean hasImport = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_cons_first);
		// init must run before initCaseList so that mCase and the views exist before any network
		// callback or screen result can touch them.
		init();
		initCaseList();
	}

	private void init() {
		// Starts with a fresh Case, so later code treats null fields as "not yet answered".
		mCase = new Case();
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commitFlag == false) {
					showNotice();
				} else {
					finish();
				}
			}
		});
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText("免费咨询");
		tvChooseTime = (TextView) findViewById(R.id.tv_choose_time);
		tvChooseTime.setOnClickListener(this);
		tvCheck = (TextView) findViewById(R.id.tv_check);
		tvCheck.setOnClickListener(this);
		tvDepart = (TextView) findViewById(R.id.tv_depart);
		tvCommit = findViewById(R.id.tv_commit);
		tvCommit.setOnClickListener(this);
		tvDis = (TextView) findViewById(R.id.tv_dis);
		rlDepart = findViewById(R.id.rl_depart);
		rlCase = findViewById(R.id.rl_case);
		rlZk = findViewById(R.id.rl_zk);
		rlDis = findViewById(R.id.rl_dis);
		rlCase.setOnClickListener(this);
		rlZk.setOnClickListener(this);
		rlDis.setOnClickListener(this);
		rlDepart.setOnClickListener(this);
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb3 = (RadioButton) findViewById(R.id.rb3);
		rb1.setOnCheckedChangeListener(this);
		rb2.setOnCheckedChangeListener(this);
		rb3.setOnCheckedChangeListener(this);
	}

	private void initCaseList() {
		RequestParams params = new RequestParams();
		// Sends a single request with p set to "1"; only the list returned here is offered for
		// import.
		params.add("p", "1");
		client.getCaseList(params, getCaseHandler());
	}

	private CaseHandler getCaseHandler() {
		return new CaseHandler() {
			@Override
			public void onSuccess(List<Case> caseList) {
				// A null or empty list leaves the blank form as it is, with no prompt.
				if (caseList == null || caseList.size() <= 0) {
					return;
				} else {
					showChooseNotice(caseList);
				}
			}

			@Override
			public void onNetError() {
				Toast.makeText(ConsultingActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				// On 401 the user is sent to LoginActivity and this screen closes; any other code
				// keeps the form open with a toast.
				if (code.equals("401")) {
					Toast.makeText(ConsultingActivity.this,
							R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ConsultingActivity.this,
							LoginActivity.class));
					finish();
				} else {
					Toast.makeText(ConsultingActivity.this, "获取病例列表失败，请稍后刷新再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private void showChooseNotice(final List<Case> caseList) {
		final NoticeDialog noticeDialog = new NoticeDialog(this, "您已添加过病例，是否导入历史病例",
				"否", "是");
		noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noticeDialog.setOnNoticeDialogListener(new OnNoticeDialogListener() {

			@Override
			public void commit() {
				noticeDialog.dismiss();
				// 跳转到选择页面
				Intent i = new Intent(ConsultingActivity.this,
						CaseChooseActivity.class);
				// The cast selects the Serializable overload of putExtra, so the whole list
				// travels in the intent.
				i.putExtra("caseList", (Serializable) caseList);
				// Every screen this activity opens uses request code 1; onActivityResult tells
				// them apart only by result code.
				startActivityForResult(i, 1);

			}

			@Override
			public void cancel() {
				noticeDialog.dismiss();
			}
		});
		noticeDialog.show();
	}

	/**
	 * 确认框
	 */
	private void showNotice() {
		final NoticeDialog noticeDialog = new NoticeDialog(this, "表单信息尚未提交，确定要退出当前页面吗？");
		noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noticeDialog.setOnNoticeDialogListener(new OnNoticeDialogListener() {

			@Override
			public void commit() {
				noticeDialog.dismiss();
				finish();
			}

			@Override
			public void cancel() {
				noticeDialog.dismiss();
			}
		});
		noticeDialog.show();
	}

	/**
	 * 选择时间
	 */
	private void chooseTime() {
		final DTimeDialog dTimeDialog = new DTimeDialog(this);
		dTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dTimeDialog.setOnDTimeDialogListener(new OnDTimeDialogListener() {

			@Override
			public void oneWeek() {
				tvChooseTime.setText(R.string.one_week);
				// The time codes "1" to "4" pair with the four labels, and updateData maps them
				// back the same way, so the two places must change together.
				mCase.setTime("1");
				dTimeDialog.dismiss();
			}

			@Override
			public void oneMonth() {
				tvChooseTime.setText(R.string.one_month);
				mCase.setTime("2");
				dTimeDialog.dismiss();
			}

			@Override
			public void halfYear() {
				tvChooseTime.setText(R.string.half_year);
				mCase.setTime("3");
				dTimeDialog.dismiss();
			}

			@Override
			public void gHalfYear() {
				tvChooseTime.setText(R.string.greater_half_year);
				mCase.setTime("4");
				dTimeDialog.dismiss();
			}
		});
		dTimeDialog.show();
	}

	/**
	 * 是否检查过病例
	 */
	private void chooseCheck() {
		final CheckDialog checkDialog = new CheckDialog(this);
		checkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		checkDialog.setOnCheckDialogListener(new OnCheckDialogListener() {

			@Override
			public void noCheck() {
				tvCheck.setText(R.string.no_check);
				checkDialog.dismiss();
				// Choosing "not checked" hides the department and upload rows, but any department
				// or material already stored in mCase is not cleared.
				rlDepart.setVisibility(View.GONE);
				rlCase.setVisibility(View.GONE);
				mCase.setCheck("2");
			}

			@Override
			public void hasCheck() {
				tvCheck.setText(R.string.has_check);
				checkDialog.dismiss();
				rlDepart.setVisibility(View.VISIBLE);
				rlCase.setVisibility(View.VISIBLE);
				mCase.setCheck("1");
			}
		});
		checkDialog.show();
	}

	/**
	 * 跳转到病情陈述
	 */
	private void goBq() {
		// Picks the statement screen by the check answer: "1" opens BQHActivity, "2" opens
		// BQActivity, and anything else, including unset, only shows a toast. The edited case
		// comes back with code 100.
		if (mCase.getCheck() != null) {
			if (mCase.getCheck().equals("1")) {
				Intent i = new Intent(this, BQHActivity.class);
				i.putExtra("case", mCase);
				startActivityForResult(i, 1);
			} else if (mCase.getCheck().equals("2")) {
				Intent i = new Intent(this, BQActivity.class);
				i.putExtra("case", mCase);
				startActivityForResult(i, 1);
			} else {
				Toast.makeText(this, "请先选择是否去医院检查过", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(this, "请先选择是否去医院检查过", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 提交
	 */
	private void commitCase() {
		// A null or empty caseId means a hand-built form that needs full validation; otherwise the
		// case was imported and only the help type is required.
		if (mCase.getCaseId() == null || mCase.getCaseId().equals("")) {
			// Fields are checked in the order time, check, disease, help; the first missing one
			// shows its toast and stops the submit.
			if (mCase.getTime() == null || mCase.getTime().equals("")) {
				Toast.makeText(this, "请选择患病时间", Toast.LENGTH_SHORT).show();
				return;
			}
			if (mCase.getCheck() == null || mCase.getCheck().equals("")) {
				Toast.makeText(this, "请选择是否检查过", Toast.LENGTH_SHORT).show();
				return;
			}
			if (mCase.getDisease() == null || mCase.getDisease().equals("")) {
				Toast.makeText(this, "请填写所患疾病", Toast.LENGTH_SHORT).show();
				return;
			}
			if (mCase.getWantHelp() == null || mCase.getWantHelp().equals("")) {
				Toast.makeText(this, "请选择需要获得的帮助", Toast.LENGTH_SHORT).show();
				return;
			}
			RequestParams params = new RequestParams();
			params.add("stime", mCase.getTime());
			params.add("check", mCase.getCheck());
			params.add("type", mCase.getWantHelp());
			params.add("disease_id", mCase.getDisease());
			// Hospital and department are optional and are sent as empty strings when unset.
			params.add("hospital_id",
					mCase.getHos() == null ? "" : mCase.getHos());
			params.add("department_id",
					mCase.getDepart() == null ? "" : mCase.getDepart());
			try {
				// If building either JSON payload throws JSONException, "{}" is sent in its place
				// so the submit still goes ahead.
				params.add("desc", XBBUtil.descToJson(mCase));
			} catch (JSONException e) {
				params.add("desc", new JSONObject().toString());
			}
			try {
				params.add("material", XBBUtil.checkToJson(mCase));
			} catch (JSONException e) {
				params.add("material", new JSONObject().toString());
			}
			client.addConsulting(params, getUpCaseHandler());
		} else {
			if (mCase.getWantHelp() == null || mCase.getWantHelp().equals("")) {
				Toast.makeText(this, "请选择需要获得的帮助", Toast.LENGTH_SHORT).show();
				return;
			}
			RequestParams params = new RequestParams();
			// An imported case sends only its id and the help type; the other stored fields are
			// not resent.
			params.add("ill_id", mCase.getCaseId());
			params.add("type", mCase.getWantHelp());
			client.addConsulting(params, getUpCaseHandler());
		}

	}

	private UpCaseHandler getUpCaseHandler() {
		return new UpCaseHandler() {

			@Override
			public void onSuccess() {
				Toast.makeText(ConsultingActivity.this, "咨询提交成功",
						Toast.LENGTH_SHORT).show();
				// 清除保存的所有资料
				String cachePath = FileUtil
						.getDiskCacheDirPath(ConsultingActivity.this);
				// Deletes the "records" folder under the disk cache directory before closing; a
				// failed submit leaves it in place.
				FileUtil.deleteDirectory(cachePath + File.separator + "records");
				finish();
			}

			@Override
			public void onNetError() {
				Toast.makeText(ConsultingActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				// Unlike the list handler, a 401 here opens LoginActivity without finishing, so
				// the filled form stays beneath the login screen.
				if (code.equals("401")) {
					Toast.makeText(ConsultingActivity.this,
							R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ConsultingActivity.this,
							LoginActivity.class));
				} else {
					Toast.makeText(ConsultingActivity.this, "提交失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 更新数据
	 */
	private void updateData() {
		if (mCase.getTime() != null) {
			// A non-numeric time leaves x at -1, which matches no case, so the label is left
			// unchanged; for example "3" shows the half-year label.
			int x = -1;
			try {
				x = Integer.parseInt(mCase.getTime());
			} catch (Exception e) {
			}
			switch (x) {
			case 1:
				tvChooseTime.setText(R.string.one_week);
				break;
			case 2:
				tvChooseTime.setText(R.string.one_month);
				break;
			case 3:
				tvChooseTime.setText(R.string.half_year);
				break;
			case 4:
				tvChooseTime.setText(R.string.greater_half_year);
				break;
			}
		}
		if (mCase.getDisease() != null) {
			tvDis.setText(mCase.getDisease());
		}
		if (mCase.getCheck() != null) {
			// "1" makes the department and upload rows visible again; "2" only sets the label and
			// leaves row visibility as it is.
			if (mCase.getCheck().equals("1")) {
				tvCheck.setText(R.string.has_check);
				rlDepart.setVisibility(View.VISIBLE);
				rlCase.setVisibility(View.VISIBLE);
				if (mCase.getDepart() != null) {
					tvDepart.setText(mCase.getDepart());
				}
			} else if (mCase.getCheck().equals("2")) {
				tvCheck.setText(R.string.no_check);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 replaces mCase without a null check and refreshes only the disease and
		// department labels. Code 101 replaces it only when non-null, sets hasImport and redraws
		// all fields through updateData.
		switch (resultCode) {
		case 100:// 从病情陈述页面得到的case
			mCase = (Case) data.getSerializableExtra("case");
			if (mCase.getDisease() != null && !mCase.getDisease().equals("")) {
				tvDis.setText(mCase.getDisease());
			}
			if (mCase.getDepart() != null && !mCase.getDepart().equals("")) {
				tvDepart.setText(mCase.getDepart());
			}
			break;
		case 101:// 直接拿到case用来更新页面
			Case reCase = (Case) data.getSerializableExtra("case");
			if (reCase != null) {
				mCase = reCase;
				hasImport = true;
				updateData();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_choose_time:
			// Once hasImport is set, nothing shown here clears it, so every editing row ignores
			// taps; only the radio buttons and commit still respond.
			if (!hasImport) {
				chooseTime();
			}
			break;
		case R.id.tv_check:
			if (!hasImport) {
				chooseCheck();
			}
			break;
		case R.id.rl_dis:
			if (!hasImport) {
				goBq();
			}
			break;
		// The department, disease and rl_zk rows all lead to the same statement screen through
		// goBq.
		case R.id.rl_depart:
			if (!hasImport) {
				goBq();
			}
			break;
		case R.id.rl_zk:
			if (!hasImport) {
				goBq();
			}
			break;
		case R.id.rl_case:
			if (!hasImport) {
				Intent i = new Intent(this, UpCheckActivity.class);
				i.putExtra("case", mCase);
				startActivityForResult(i, 1);
			}
			break;
		case R.id.tv_commit:
			commitCase();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps the three buttons mutually exclusive by hand. For example, checking rb2 stores "2"
		// and unchecks rb1 and rb3; those unchecks call back with isChecked false, and this guard
		// ignores them.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.rb1:
				mCase.setWantHelp("1");
				rb2.setChecked(false);
				rb3.setChecked(false);
				break;
			case R.id.rb2:
				mCase.setWantHelp("2");
				rb1.setChecked(false);
				rb3.setChecked(false);
				break;
			case R.id.rb3:
				mCase.setWantHelp("3");
				rb1.setChecked(false);
				rb2.setChecked(false);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of the back key is consumed; returning true stops the default back
		// handling from closing the screen without the confirmation.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (commitFlag == false) {
				showNotice();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
