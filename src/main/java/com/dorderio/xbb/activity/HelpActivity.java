package com.dorderio.xbb.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorderio.xbb.R;

/**
 * 使用帮助。Shows the help text kept in the app (R.string.help_content, one line a paragraph)
 * in the WebView of layout help, the layout WebActivity uses too. Nothing is loaded from the
 * network; the back button closes the screen.
 */
public class HelpActivity extends BaseActivity {
	private WebView webView;
	private View back;
	private TextView tvMidTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		init();
		showHelp();
	}

	private void init() {
		webView = (WebView) findViewById(R.id.web_stra);
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText(R.string.help_title);
	}

	private void showHelp() {
		webView.setHorizontalScrollBarEnabled(false);
		String html = TextUtils.htmlEncode(getString(R.string.help_content)).replace("\n", "<br/>");
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
