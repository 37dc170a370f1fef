package com.dorderio.xbb.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorderio.xbb.R;

/**
 * 使用帮助。Shows the help text kept in the app (R.string.help_content, one paragraph per line)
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
		String[] paragraphs = getString(R.string.help_content).split("\n");
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta charset=\"utf-8\"/>");
		sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>");
		sb.append("<style>body{margin:16px;color:#212121;font-size:15px;line-height:1.6;}");
		sb.append("p{margin:0 0 12px 0;}</style></head><body>");
		for (String paragraph : paragraphs) {
			if (paragraph.trim().length() > 0) {
				sb.append("<p>").append(TextUtils.htmlEncode(paragraph.trim())).append("</p>");
			}
		}
		sb.append("</body></html>");
		webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}
}
