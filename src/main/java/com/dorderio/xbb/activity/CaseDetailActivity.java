/*
 * Shows one case passed in the launching intent: onCreate reads it, init binds the views, and
 * initData fills them. Each text field is set only when its value is non-null, so a null value
 * leaves that label unchanged. Check images go into a grid through an adapter that shares the base
 * activity's request queue and image loader. The add button opens CaseOnlyActivity.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.ImageGridAdapter;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.widget.SodukuGridView;

public class CaseDetailActivity extends BaseActivity implements View.OnClickListener {

	private View tvAddCase;
	private View back;
	private TextView tvMidTitle;
	private TextView tvTime;
	private TextView tvDis;
	private TextView tvHosDe;
	private TextView tvCheck;
	private TextView tvDes;
	private TextView tvMe;
	private TextView tvRe;
	private Case mCase;
	private ImageGridAdapter adapter;
	private SodukuGridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_info_first);
		Intent intent = getIntent();
		mCase = (Case) intent.getSerializableExtra("case");
		init();
		initData();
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
		tvMidTitle.setText("我的病例管理");
		tvAddCase = findViewById(R.id.tv_add_case);
		tvAddCase.setOnClickListener(this);
		tvTime= (TextView) findViewById(R.id.tv_time);
		tvDis = (TextView) findViewById(R.id.tv_dis);
		tvHosDe = (TextView) findViewById(R.id.tv_hos_de);
		tvCheck = (TextView) findViewById(R.id.tv_check);
		tvDes = (TextView) findViewById(R.id.tv_des);
		tvMe = (TextView) findViewById(R.id.tv_me);
		tvRe = (TextView) findViewById(R.id.tv_re);
		gridView = (SodukuGridView) findViewById(R.id.check_grid);
	}
	
	private void initAdapter() {
		adapter = new ImageGridAdapter(mCase.getCheckImgUrls(), this, mQueue , mImageLoader);
		gridView.setAdapter(adapter);
	}

	private void initData() {
		
		if (mCase != null ) {
			if (mCase.getTime() != null) {
				// The time is a numeric code: 1 is one week, 2 one month, 3 half a year, 4 more
				// than half a year. A value that fails to parse stays -1. Like any other unknown
				// code, it leaves the label as it was; for example, "2" shows one month and "abc"
				// shows nothing new.
				int x = -1;
				try {
					x = Integer.parseInt(mCase.getTime());
				} catch(Exception e) {
					
				}
				switch (x) {
				case 1:
					tvTime.setText(R.string.one_week);
					break;
				case 2 :
					tvTime.setText(R.string.one_month);
					break;
				case 3 :
					tvTime.setText(R.string.half_year);
					break;
				case 4 :
					tvTime.setText(R.string.greater_half_year);
					break;
				default:
					break;
				}
				
			}
			if (mCase.getDisease() != null) {
				tvDis.setText(mCase.getDisease());
			}
			// Hospital and department are joined with no separator, so "A" and "B" give "AB"; if
			// both are null the label is set to an empty string.
			StringBuffer sb = new StringBuffer();
			if (mCase.getHos() != null) {
				sb.append(mCase.getHos());
			}
			if (mCase.getDepart() != null) {
				sb.append(mCase.getDepart());
			}
			tvHosDe.setText(sb.toString());
			if (mCase.getCheckDes() != null) {
				tvCheck.setText(mCase.getCheckDes());
			}
			if (mCase.getDisDes() != null) {
				tvDes.setText(mCase.getDisDes());
			}
			if (mCase.getMeDes() != null) {
				tvMe.setText(mCase.getMeDes());
			}
			if (mCase.getReDes() != null) {
				tvRe.setText(mCase.getReDes());
			}
			// The grid adapter is built only when the image list is non-null; otherwise the grid
			// keeps no adapter.
			if (mCase.getCheckImgUrls() != null) {
				initAdapter();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add_case:
			// Opens the add-case screen without passing the current case.
			startActivity(new Intent(this,CaseOnlyActivity.class));
			break;

		default:
			break;
		}
		
	}

}
