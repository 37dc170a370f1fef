package com.dorderio.xbb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderio.xbb.R;

/**
 * Asks whether the picture shown in BitImageActivity should be deleted. The buttons only report
 * to the listener; the listener dismisses the dialog itself.
 */
public class DeleteImageDialog extends Dialog {

	private ClickDialogListener listener;
	private TextView deleteCommit;
	private TextView deleteCancel;

	public DeleteImageDialog(Context context) {
		super(context, R.style.MyDialogStyle);
	}

	/**
	 * Without a listener a tap on either button only closes the dialog.
	 */
	public void setOnClickDialogListener(ClickDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_image_dialog);
		deleteCommit = (TextView) findViewById(R.id.delete_commit);
		deleteCommit.setOnClickListener(clickListener);
		deleteCancel = (TextView) findViewById(R.id.delete_cancel);
		deleteCancel.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener == null) {
				dismiss();
				return;
			}
			switch (v.getId()) {
			case R.id.delete_cancel:
				listener.cancel();
				break;
			case R.id.delete_commit:
				listener.commit();
				break;
			}
		}
	};

	public interface ClickDialogListener {
		void commit();

		void cancel();
	}
}
