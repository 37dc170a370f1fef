/*
 * Builds one case record on a single form and uploads it. Taps on the form's rows either open
 * dialogs that write time and check codes straight into mCase, or start sub-screens that get the
 * current mCase as the "case" extra. A sub-screen returning result code 100 hands back a
 * replacement Case, which becomes mCase and updates the disease and department labels. Commit
 * checks the required fields, packs mCase into request parameters and uploads them; on success it
 * clears the cached records directory, closes the screen and sends a case broadcast. While
 * commitFlag is false, leaving by the back button or back key first asks for confirmation.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.dialog.CheckDialog;
import com.dorderio.xbb.dialog.DTimeDialog;
import com.dorderio.xbb.dialog.NoticeDialog;
import com.dorderio.xbb.handler.UpCaseHandler;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.util.FileUtil;
import com.dorderio.xbb.util.XBBUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 只上传病例
 */
public class CaseOnlyActivity extends BaseActivity implements OnClickListener {

	private View back;
	private TextView tvMidTitle;
	private TextView tvChooseTime;
	private TextView tvCheck;
	private TextView tvDepart;
	private TextView tvDis;
	/**
	 * The form's single draft; the dialogs change it in place, while results from sub-screens
	 * replace the whole object.
	 */
	private Case mCase;
	private View rlDepart;
	private View rlZk;
	private View rlDis;
	private View rlMe;
	private View rlRe;
	private View rlCase;
	private View tvCommit;
	/**
	 * When false, leaving shows the confirmation dialog first; when true, the back button and back
	 * key close the screen at once.
	 */
	private boolean commitFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_layout);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		mCase = new Case();
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!commitFlag) {
					showNotice();
				}else{
					CaseOnlyActivity.this.finish();
				}
				
			}
		});
		tvMidTitle = (TextView) this.findViewById(R.id.image_title);
		tvMidTitle.setText("添加病例");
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
		rlMe = findViewById(R.id.rl_me);
		rlRe = findViewById(R.id.rl_re);
		rlCase.setOnClickListener(this);
		rlZk.setOnClickListener(this);
		rlDis.setOnClickListener(this);
		rlDepart.setOnClickListener(this);
		rlMe.setOnClickListener(this);
		rlRe.setOnClickListener(this);
	}
	
	@SuppressWarnings("deprecation")
	private void showNotice(){
		final NoticeDialog noticeDialog = new NoticeDialog(CaseOnlyActivity.this,
				"表单信息尚未提交，确定要退出当前页面吗？");
		noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Confirming closes the dialog and the screen, so the unsent draft is dropped; cancelling
		// only closes the dialog and keeps the form as it was.
		noticeDialog.setOnNoticeDialogListener(new NoticeDialog.OnNoticeDialogListener() {

			@Override
			public void commit() {
				noticeDialog.dismiss();
				CaseOnlyActivity.this.finish();
			}

			@Override
			public void cancel() {
				noticeDialog.dismiss();
			}
		});
		noticeDialog.show();
	}

	private void chooseTime() {
		final DTimeDialog dTimeDialog = new DTimeDialog(
				CaseOnlyActivity.this);
		dTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Each choice writes a code into mCase's time, from "1" for one week to "4" for more than
		// half a year, shows the matching label and closes the dialog; commitCase sends this code
		// as stime.
		dTimeDialog
				.setOnDTimeDialogListener(new DTimeDialog.OnDTimeDialogListener() {

					@Override
					public void oneWeek() {
						tvChooseTime.setText(R.string.one_week);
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

	private void chooseCheck() {
		final CheckDialog checkDialog = new CheckDialog(CaseOnlyActivity.this);
		checkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Choosing no check stores "2" and hides the department and check-material rows; choosing
		// yes stores "1" and shows them again. goBq and commitCase both read this code.
		checkDialog
				.setOnCheckDialogListener(new CheckDialog.OnCheckDialogListener() {

					@Override
					public void noCheck() {
						tvCheck.setText(R.string.no_check);
						checkDialog.dismiss();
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
	 * Picks the sub-screen from the check code: "1" opens BQHActivity, "2" opens BQActivity, and
	 * null or any other value only shows a toast asking the user to choose first.
	 */
	private void goBq() {
		if (mCase.getCheck() != null) {
			if (mCase.getCheck().equals("1")) {
				Intent intent = new Intent(this,BQHActivity.class);
				intent.putExtra("case", mCase);
				// Every sub-screen uses request code 1, and onActivityResult reads only the result
				// code, so the replies are told apart by nothing else.
				startActivityForResult(intent, 1);
			} else if (mCase.getCheck().equals("2")) {
				Intent intent = new Intent(this, BQActivity.class);
				intent.putExtra("case", mCase);
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(CaseOnlyActivity.this,
						"请先选择是否去医院检查过", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(CaseOnlyActivity.this,
					"请先选择是否去医院检查过", Toast.LENGTH_SHORT).show();
		}

	}

	private void goMe() {
		Intent intent = new Intent(this, UpMeActivity.class);
		intent.putExtra("case", mCase);
		startActivityForResult(intent, 1);
	}

	private void goRe() {
		Intent intent = new Intent(this, UpReActivity.class);
		intent.putExtra("case", mCase);
		startActivityForResult(intent, 1);
	}

	private void commitCase() {
		// Required fields are checked in the order time, check, disease; the first that is null or
		// empty shows its toast and stops the upload before any parameter is built.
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
		RequestParams params = new RequestParams();
		params.add("stime", mCase.getTime());
		params.add("check", mCase.getCheck());
		params.add("disease_id", mCase.getDisease());
		// Hospital and department are optional and are sent as empty strings when unset.
		params.add("hospital_id",
				mCase.getHos() == null ? "" : mCase.getHos());
		params.add("department_id",
				mCase.getDepart() == null ? "" : mCase.getDepart());

		// Each JSON section falls back to an empty object "{}" if XBBUtil throws JSONException, so
		// one bad section does not stop the rest from uploading.
		try {
			params.add("desc", XBBUtil.descToJson(mCase));
		} catch (JSONException e1) {
			params.add("desc", new JSONObject().toString());
		}
		try {
			params.add("material", XBBUtil.checkToJson(mCase));
		} catch (JSONException e) {
			params.add("material", new JSONObject().toString());
		}
		try {
			params.add("drug", XBBUtil.meToJson(mCase));
		} catch (JSONException e) {
			params.add("drug", new JSONObject().toString());
		}
		try {
			params.add("effect", XBBUtil.reToJson(mCase));
		} catch (JSONException e) {
			params.add("effect", new JSONObject().toString());
		}
		client.uploadCase(params, getUpCaseHandler());
	}

	private UpCaseHandler getUpCaseHandler() {
		return new UpCaseHandler() {
			@Override
			public void onSuccess() {
				Toast.makeText(CaseOnlyActivity.this, "病例提交成功", Toast.LENGTH_SHORT).show();
				String cachePath = FileUtil
						.getDiskCacheDirPath(CaseOnlyActivity.this);
				// Deletes the records folder under the disk cache directory only after the server
				// accepts the case.
				FileUtil.deleteDirectory(cachePath + File.separator
						+ "records");// 删除缓存的记录
				CaseOnlyActivity.this.finish();
				// finish() only schedules the close, so the broadcast is still sent from this
				// context.
				sendBroadcast(new Intent("com.dorderio.xbb.action.case"));
			}

			@Override
			public void onNetError() {
				Toast.makeText(CaseOnlyActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				// Code "401" opens LoginActivity while this screen stays open with its draft; any
				// other code only shows a toast.
				if (code.equals("401")) {
					Toast.makeText(CaseOnlyActivity.this,
							R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(CaseOnlyActivity.this,
							LoginActivity.class));
				} else {
					Toast.makeText(CaseOnlyActivity.this, "提交失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 100 is handled. The returned Case replaces mCase whole, so it carries
		// whatever the sub-screen kept. Labels update only for non-empty values, so a field
		// returned empty keeps its old text.
		switch (resultCode) {
		case 100:
			mCase = (Case) data.getSerializableExtra("case");
			if (mCase.getDisease() != null && !mCase.getDisease().equals("")) {
				tvDis.setText(mCase.getDisease());
			}
			if (mCase.getDepart() != null && !mCase.getDepart().equals("")) {
				tvDepart.setText(mCase.getDepart());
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
			chooseTime();
			break;
		case R.id.tv_check:
			chooseCheck();
			break;
		// The disease, department and rl_zk rows all go through goBq, so each needs a check choice
		// first.
		case R.id.rl_dis:
		case R.id.rl_depart:
		case R.id.rl_zk:
			goBq();
			break;
		// Check materials are edited in UpCheckActivity; this row is hidden once the no-check
		// option is chosen.
		case R.id.rl_case:
			Intent intent = new Intent(
					CaseOnlyActivity.this, UpCheckActivity.class);
			intent.putExtra("case", mCase);
			startActivityForResult(intent, 1);
			break;
		case R.id.tv_commit:
			commitCase();
			break;
		case R.id.rl_me:
			goMe();
			break;
		case R.id.rl_re:
			goRe();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the key-down of back and returns true, so the system does not also close
		// the screen; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 监控到back键被按下
			if (!commitFlag) {
				showNotice();
			}else{
				CaseOnlyActivity.this.finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

}
