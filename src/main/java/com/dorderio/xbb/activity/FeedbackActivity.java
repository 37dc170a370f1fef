/*
 * A form that sends typed feedback text to the server and closes on success. A text watcher
 * switches the submit view between an enabled blue look and a disabled grey look as the field
 * becomes non-empty or empty. A click on submit rechecks for empty text and shows a hint instead
 * of sending. Responses go through a FeedbackHandler that shows BaseActivity's progress dialog,
 * reports errors by toast and sends the user to login on a "401" code.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.FeedbackHandler;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton leftFeedback;
	private TextView tvFeedback;
	/**
	 * Last text seen by the watcher; only the watcher reads it.
	 */
	private String etText;
	private EditText etFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		init();
	}

	private void init() {
		etFeedback = (EditText) findViewById(R.id.et_feedback);
		leftFeedback = (ImageButton) findViewById(R.id.feedback_left_btn);
		tvFeedback = (TextView) findViewById(R.id.tv_feedback);
		// watcher is a field initializer, so it already exists when init runs from onCreate.
		etFeedback.addTextChangedListener(watcher);
		// setOnClickListener makes the view clickable, so submit is tappable before the first
		// edit; the empty check in onClick covers that case.
		tvFeedback.setOnClickListener(this);
		leftFeedback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_left_btn:
			finish();
			break;
		case R.id.tv_feedback:
			String text = etFeedback.getText().toString();
			// Empty text shows feedback_tail and sends nothing; whitespace-only text counts as
			// non-empty and is sent.
			if (text != null && !text.equals("")) {
				commitFeedback(text);
			} else {
				Toast.makeText(this, R.string.feedback_tail, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void commitFeedback(String text) {
		RequestParams params = new RequestParams();
		params.add("content", text);
		client.feedback(params, getFeedbackHandler());
	}

	private FeedbackHandler getFeedbackHandler() {
		return new FeedbackHandler() {
			@Override
			public void onStart() {
				// Uses BaseActivity's dialog field directly to show the progress dialog.
				FeedbackActivity.this.dialog.showProgressDialog();
			}

			@Override
			public void onFinish() {
				FeedbackActivity.this.dialog.dismissProgressDialog();
			}

			@Override
			public void onSuccess() {
				Toast.makeText(FeedbackActivity.this, R.string.commit_success, Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onNetError() {
				// No retry; the text stays in the field, so the user can tap submit again.
				Toast.makeText(FeedbackActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				// On "401" the login screen opens on top, and this screen is not finished; any
				// other code shows the get_order_failed message.
				if (code.equals("401")) {
					Toast.makeText(FeedbackActivity.this, R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(FeedbackActivity.this, LoginActivity.class));
				} else {
					Toast.makeText(FeedbackActivity.this, R.string.get_order_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Runs on every edit; the empty or non-empty state of the whole field decides both the colour
	 * and whether the submit view is clickable.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			etText = etFeedback.getText().toString();
			if (etText != null && etText.length() > 0) {
				tvFeedback.setBackgroundResource(R.color.color_blue_00b9ed);
				tvFeedback.setClickable(true);
			} else {
				tvFeedback.setBackgroundColor(Color.parseColor("#dddddd"));
				// Turning clickable off stops empty submits once the field has been cleared.
				tvFeedback.setClickable(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
}
