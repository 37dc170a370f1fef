/*
 * Lists the cases passed in the launching intent and hands the one the user taps back to the
 * caller as the activity result, then closes.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.CaseAdapter;
import com.dorderio.xbb.model.Case;

import java.util.List;

public class CaseChooseActivity extends BaseActivity {

	private ListView sortListView;
	private View back;
	private CaseAdapter adapter;
	private List<Case> caseList;
	private TextView tvMidTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_layout);
		Intent intent = getIntent();
		// Unchecked cast of the list stored under caseList; the adapter is built from it once the
		// views are bound.
		caseList = (List<Case>) intent.getSerializableExtra("caseList");
		initViews();
	}

	private void initViews() {
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText("选择科室");
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The case is looked up by the row id the adapter reports and returned under the
				// key case with result code 101.
				Case mCase = (Case) adapter.getItem((int) id);
				Intent intent = new Intent();
				intent.putExtra("case", mCase);
				setResult(101, intent);
				finish();
			}
		});

		adapter = new CaseAdapter(caseList, this);
		sortListView.setAdapter(adapter);
	}
}
