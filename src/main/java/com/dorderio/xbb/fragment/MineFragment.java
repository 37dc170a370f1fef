/*
 * Shows the personal page: a masked phone number or a not-logged-in label, the app version, and
 * rows opening account screens. Login state is the static CustomApplication.user, reapplied in
 * onResume each time the page returns, so a login made elsewhere shows up here. One click handler
 * switches on view id; the share, case, ConsActivity, order and invite rows send a logged-out user
 * to LoginActivity, while feedback and help open regardless. Logout asks for confirmation, then
 * clears the user in memory and in prefs and resets the views at once.
 */
package com.dorderio.xbb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;
import com.dorderio.xbb.activity.ConsActivity;
import com.dorderio.xbb.activity.FeedbackActivity;
import com.dorderio.xbb.activity.HelpActivity;
import com.dorderio.xbb.activity.InviteActivity;
import com.dorderio.xbb.activity.LoginActivity;
import com.dorderio.xbb.activity.MyCaseActivity;
import com.dorderio.xbb.activity.OrderActivity;
import com.dorderio.xbb.activity.ShareActivity;
import com.dorderio.xbb.dialog.NoticeDialog;
import com.dorderio.xbb.util.StoreUtils;

public class MineFragment extends BaseFragment implements View.OnClickListener {

	private View baseView;
	private TextView tvVersion;
	private ImageView ivPersonHead;
	private TextView personPhone;
	private LinearLayout llMyOrder;
	private LinearLayout llFeedBack;
	private LinearLayout llHelp;
	private LinearLayout llShare;
	private LinearLayout llAdCase;
	private LinearLayout llMyCons;
	private LinearLayout llInvite;
	private TextView tvLogout;
	/**
	 * Shown only when logged out, while tvLogout is shown only when logged in; the two are always
	 * switched together.
	 */
	private View login;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.personal_info, container, false);
		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("xbb_tag", "MineFragment onActivityCreated");
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume follows onActivityCreated, so the views are bound by now; it runs again on
		// every return to this page.
		if (CustomApplication.user != null) {
			tvLogout.setVisibility(View.VISIBLE);
			setPhone();
			login.setVisibility(View.GONE);
		} else {
			tvLogout.setVisibility(View.GONE);
			personPhone.setText("未登录");
			login.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Keeps the first three and last four characters with four stars between, e.g. "13812345678"
	 * gives "138****5678".
	 */
	private void setPhone() {
		String phoneString = CustomApplication.user.getMobile();
		String look = new StringBuilder(phoneString.substring(0, 3))
				.append("****")
				.append(phoneString.substring(phoneString.length() - 4,
						phoneString.length())).toString();
		personPhone.setText(look);
	}

	private void init() {
		ivPersonHead = (ImageView) baseView.findViewById(R.id.iv_person_head);
		personPhone = (TextView) baseView.findViewById(R.id.tv_person_phone);
		tvVersion = (TextView) baseView.findViewById(R.id.tv_version);
		llShare = (LinearLayout) baseView.findViewById(R.id.ll_my_share);
		llMyOrder = (LinearLayout) baseView.findViewById(R.id.ll_my_order);
		llFeedBack = (LinearLayout) baseView.findViewById(R.id.ll_feedback);
		llInvite = (LinearLayout) baseView.findViewById(R.id.ll_invite);
		llHelp = (LinearLayout) baseView.findViewById(R.id.ll_help);
		llAdCase = (LinearLayout) baseView.findViewById(R.id.ll_ad_case);
		llMyCons = (LinearLayout) baseView.findViewById(R.id.ll_my_cons);
		tvLogout = (TextView) baseView.findViewById(R.id.personal_logout);
		login = baseView.findViewById(R.id.tv_login);

		ivPersonHead.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llHelp.setOnClickListener(this);
		llFeedBack.setOnClickListener(this);
		llMyOrder.setOnClickListener(this);
		tvLogout.setOnClickListener(this);
		llInvite.setOnClickListener(this);
		llAdCase.setOnClickListener(this);
		llMyCons.setOnClickListener(this);
		// Version text is set once here, not refreshed in onResume.
		tvVersion.setText(CustomApplication.versionName);
		login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login:
			startActivity(new Intent(getActivity(), LoginActivity.class));
			break;
		case R.id.personal_logout:
			// Declared final so the listener below can dismiss the dialog.
			final NoticeDialog noticeDialog = new NoticeDialog(getActivity(),
					"确定退出吗？");
			noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			noticeDialog.setOnNoticeDialogListener(new NoticeDialog.OnNoticeDialogListener()
					{

						@Override
						public void commit() {
							noticeDialog.dismiss();
							// Null is also passed to StoreUtils.storeUser for prefs; the views are
							// reset here because onResume does not rerun while this page stays
							// visible.
							CustomApplication.user = null;
							StoreUtils.storeUser(prefs, null);
							tvLogout.setVisibility(View.GONE);
							personPhone.setText("未登录");
							login.setVisibility(View.VISIBLE);
						}

						@Override
						public void cancel() {
							noticeDialog.dismiss();
						}
			
					});
			noticeDialog.show();
			break;
		// Tapping the head only acts when logged out; for a logged-in user it does nothing.
		case R.id.iv_person_head:
			if (CustomApplication.user == null) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.ll_my_share:
			if (CustomApplication.user == null) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				startActivity(new Intent(getActivity(), ShareActivity.class));
			}
			break;
		case R.id.ll_ad_case:
			if (CustomApplication.user == null) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				startActivity(new Intent(getActivity(), MyCaseActivity.class));
			}
			break;
		case R.id.ll_my_cons:
			if (CustomApplication.user != null) {
				startActivity(new Intent(getActivity(), ConsActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.ll_my_order:
			if (CustomApplication.user != null) {
				startActivity(new Intent(getActivity(), OrderActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.ll_invite:
			if (CustomApplication.user != null) {
				startActivity(new Intent(getActivity(), InviteActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		// Feedback and help open without a login check.
		case R.id.ll_feedback:
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
			break;
		case R.id.ll_help:
			startActivity(new Intent(getActivity(), HelpActivity.class));
			break;
		default:
			break;
		}
	}

}
