package com.dorderio.xbb.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;

import com.dorderio.xbb.R;

/**
 * The busy indicator of every screen: a small undecorated dialog with a spinner and a line of
 * text. The Dialog itself is made on the first show, so building one in onCreate costs nothing.
 * Both calls are safe at any time: show does nothing while already showing or once the activity
 * is finishing, and dismiss does nothing when nothing is shown.
 */
public class MyProgressDialog {

	private Context context;
	private Dialog dialog;

	public MyProgressDialog(Context context) {
		this.context = context;
	}

	// 显示进度Dialog
	public void showProgressDialog() {
		if (context == null || isActivityGone()) {
			return;
		}
		if (dialog == null) {
			dialog = new Dialog(context, R.style.MyDialogStyle);
			dialog.setContentView(R.layout.my_progress_dialog);
			// The back key closes it, a touch outside does not.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
		}
		if (!dialog.isShowing()) {
			try {
				dialog.show();
			} catch (RuntimeException e) {
				// The window is already gone (BadTokenException); there is nothing to show on.
			}
		}
	}

	// 关闭Dialog
	public void dismissProgressDialog() {
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		try {
			dialog.dismiss();
		} catch (RuntimeException e) {
			// The activity's window was already removed (IllegalArgumentException).
		}
	}

	private boolean isActivityGone() {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isFinishing()) {
				return true;
			}
			if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
				return true;
			}
		}
		return false;
	}
}
