/*
 * Shows a pull-to-refresh list of strategies filtered by disease, hospital and department ids
 * taken from the intent. The first load and pull-down request page 1 and replace the list. Pull-up
 * requests the next page and appends to it. Every request goes to client.getStra with a
 * StraHandler whose refresh flag chooses replace or append. Tapping a row opens its URL in
 * StraWebActivity.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.example.refreashtabview.refreash.PullToRefreshBase;
import com.example.refreashtabview.refreash.PullToRefreshListView;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.HomeAdapter;
import com.dorderio.xbb.handler.StraHandler;
import com.dorderio.xbb.model.Strategy;

import java.util.ArrayList;
import java.util.List;

public class StrategyActivity extends BaseActivity {
	private PullToRefreshListView listView;
	/**
	 * The last page loaded successfully. It stays 0 until the first response arrives.
	 */
	private int page = 0;
	private TextView tvMidTitle;
	private String disId;//疾病id
	private String hospitalId;// 医院id 
	private String departId;// 科室id

	private View back;
	private List<Strategy> strategies = new ArrayList<Strategy>();
	private HomeAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.st_layout);
		disId = getIntent().getStringExtra("disId");
		hospitalId = getIntent().getStringExtra("hosId");
		departId = getIntent().getStringExtra("departId");
		findViews();
		setListViewListener();
		getData();
	}

	private void findViews() {
		listView = (PullToRefreshListView) findViewById(R.id.page_tab_listview);
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText("就医攻略");
	}

	private void getData() {
		RequestParams params = new RequestParams();
		params.add("p", "1");
		params.add("disease_id", disId);
		params.add("hospital_id", hospitalId);
		params.add("department_id", departId);
		// First load, with the same parameters as pull-down and refresh set to true.
		client.getStra(params, getStraHandler(true));
	}

	private void initAdapter() {
		// The first success creates the adapter. Later successes hand it the current list and ask
		// it to redraw.
		if (adapter == null) {
			adapter = new HomeAdapter(this, strategies);
			listView.setAdapter(adapter);
		} else {
			adapter.setStrategies(strategies);
			adapter.notifyDataSetChanged();
		}
	}

	private StraHandler getStraHandler(final boolean refresh) {
		return new StraHandler() {

			@Override
			public void onSuccess(List<Strategy> stras) {
				// A refresh replaces the list and resets page to 1. Each successful append adds
				// one, so after a refresh and two pull-ups page is 3.
				if (refresh) {
					strategies = stras;
					page = 1;
				} else {
					strategies.addAll(stras);
					page++;
				}
				initAdapter();
			}

			@Override
			public void onNetError() {
				Toast.makeText(StrategyActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String msg) {
			}
			@Override
			public void onFinish() {
				// Runs after both success and failure, so the refresh indicator always stops.
				listView.onRefreshComplete();
			}
		};
	}

	/**
	 * 
	 * <br>
	 * <b>功能：</b>设置点击事件<br>
	 * ;
	 */
	private void setListViewListener() {
		//点击某一条
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("xbb_tag", "id : " + id);
				Log.i("xbb_tag", "position : " + position);
				// The ListView reports header and footer rows with a negative id, so those taps
				// are ignored. For other rows, id is used as the index into the adapter.
				if (id >= 0) {
					Strategy strategy = (Strategy) adapter.getItem((int) id);
					Log.i("xbb_tag", "title : " + strategy.getTitle());
					String url = strategy.getUrl();
					Intent intent = new Intent(StrategyActivity.this, StraWebActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}

			}
		});

		//上下滑动
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				params.add("p", "1");
				params.add("disease_id", disId);
				params.add("hospital_id", hospitalId);
				params.add("department_id", departId);
				client.getStra(params, getStraHandler(true));
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				// After a refresh page is 1, so this asks for p=2. A failed request leaves page
				// unchanged, so the next pull-up asks for the same page again.
				params.add("p", "" + (page + 1));
				params.add("disease_id", disId);
				params.add("hospital_id", hospitalId);
				params.add("department_id", departId);
				client.getStra(params, getStraHandler(false));
			}
		});
	}

}
