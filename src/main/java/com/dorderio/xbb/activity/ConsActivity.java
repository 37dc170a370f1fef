/*
 * Shows the user's consultation list page by page in a pull-to-refresh list and opens
 * MessageActivity for a tapped item. Every load goes through getConsultHandler: a refresh load
 * fetches page 1 and replaces the list, while a load-more fetches page+1 and appends to it. The
 * page field counts the pages already merged, and mConsults is the list the adapter shows. The
 * list reloads from page 1 each time the screen resumes.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.example.refreashtabview.refreash.PullToRefreshBase;
import com.example.refreashtabview.refreash.PullToRefreshBase.OnRefreshListener2;
import com.example.refreashtabview.refreash.PullToRefreshListView;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.ConsAdapter;
import com.dorderio.xbb.handler.ConsultHandler;
import com.dorderio.xbb.model.Consult;

import java.util.List;

public class ConsActivity extends BaseActivity {
	private View back;
	private TextView tvMidTitle;
	private PullToRefreshListView listView;
	private List<Consult> mConsults;
	private ConsAdapter adapter;
	/**
	 * Number of the last page merged into mConsults; starts at 1 and is reset to 1 by each refresh
	 * that returns a list.
	 */
	private int page=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cons_layout);
		initViews();

	}

	private void initViews() {
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ConsActivity.this.finish();
			}
		});
		tvMidTitle = (TextView) this.findViewById(R.id.image_title);
		tvMidTitle.setText("我的咨询");
		listView = (PullToRefreshListView) findViewById(R.id.page_tab_listview);
		listView.getRefreshableView().setFooterDividersEnabled(true);
		setListViewRefresh();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first display and on every return to this screen, so coming back from a message
		// resets the list to page 1.
		getConsultList();

	}

	private void setListViewRefresh() {
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				params.add("p", "1");
				client.getConsList(params,getConsultHandler(true));
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				// Asks for the page after the last one loaded; page itself moves only when that
				// request returns items. Example: with page at 2, "3" is requested, and page
				// becomes 3 after a non-empty result.
				params.add("p", page+1+"");
				client.getConsList(params,getConsultHandler(false));
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter is indexed with the row id cast to int, not with the position.
				Consult consult = (Consult) adapter.getItem((int) id);
				Intent intent = new Intent(ConsActivity.this,MessageActivity.class);
				intent.putExtra("consult", consult);
				startActivity(intent);
			}
		});
	}

	private void getConsultList() {
		RequestParams params = new RequestParams();
		params.add("p", "1");
		client.getConsList(params, getConsultHandler(true));
	}

	private void refreshAdapter() {
		if (adapter == null) {
			adapter = new ConsAdapter(mConsults,
					this);
			listView.setAdapter(adapter);
		} else {
			adapter.setList(mConsults);
			adapter.notifyDataSetChanged();
		}
	}

	private ConsultHandler getConsultHandler(final boolean refresh) {
		return new ConsultHandler() {
			@Override
			public void onStart() {
				dialog.showProgressDialog();
				
			}

			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
				// Ends the pull animation whichever direction started the load.
				listView.onRefreshComplete();
			}

			@Override
			public void onSuccess(List<Consult> consults) {
				// A refresh that gets a null list keeps the current items; an empty list still
				// replaces them.
				if (refresh) {
					if (consults!=null) {
						mConsults = consults;
						page = 1;
						refreshAdapter();
					}
					
				}else {
					if (consults!=null&&consults.size()>0) {
						if (mConsults!=null) {
							// Adds to the same list object the adapter already holds;
							// refreshAdapter then notifies it.
							mConsults.addAll(consults);
						}else{
							mConsults = consults;
						}
						page++;
						refreshAdapter();
					}else{
						// A null or empty page leaves page unchanged, so the next pull asks for
						// the same page again.
						Toast.makeText(ConsActivity.this, "没有更多内容", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onNetError() {
				Toast.makeText(ConsActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onFailure(String code) {
				// On "401" this screen closes after starting LoginActivity; other codes only show
				// a toast.
				if (code.equals("401")) {
					Toast.makeText(ConsActivity.this,
							R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ConsActivity.this,
							LoginActivity.class));
					ConsActivity.this.finish();
				} else {
					Toast.makeText(ConsActivity.this, "获取咨询列表失败，请稍后刷新再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
}
