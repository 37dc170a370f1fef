/*
 * Shows the user's orders in a pull-to-refresh list and opens a detail screen for finished or
 * cancelled ones. Each resume and each pull-down fetches page 1 through client.getOrders and
 * replaces the list, while a pull-up fetches the next page and appends it. Both paths use one
 * OrderHandler factory, which keeps baseOrders, the adapter and the page counter in step and stops
 * the pull indicator when the request finishes. A result with code 100 from another screen swaps
 * an updated order into the list in place.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.example.refreashtabview.refreash.PullToRefreshBase;
import com.example.refreashtabview.refreash.PullToRefreshListView;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.OrderAdapter;
import com.dorderio.xbb.handler.OrderHandler;
import com.dorderio.xbb.model.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActivity implements View.OnClickListener {
	private View back;
	private PullToRefreshListView listView;
	private List<Order> baseOrders = new ArrayList<Order>();
	private OrderAdapter adapter;
	/**
	 * Last page loaded into baseOrders: 0 before any load, set to 1 by a refresh and raised by one
	 * for each non-empty page that is appended.
	 */
	private int page = 0;// 页码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		init();
	}

	private void init() {
		back = findViewById(R.id.back_title);
		back.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.page_tab_listview);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 刷新
				refreshOrders();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 加载
				RequestParams params = new RequestParams();
				// Asks for the page after the last one loaded, e.g. page 1 sends "2"; page only
				// advances in the handler when that page comes back non-empty, so an empty reply
				// makes the next pull ask for the same page again.
				params.add("p", "" + (page + 1));
				client.getOrders(params, getOrderHandler(false));
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("xbb_tag", "position : " + position);
				// List positions run one ahead of adapter indices, so position 1 maps to the first
				// order.
				Order order = (Order) adapter.getItem(position - 1);
				Intent intent = new Intent();
				// 9999 matches no case, so an order whose status is not an integer opens nothing.
				int status = 9999;
				try {
					status = Integer.parseInt(order.getStatus());
				} catch (Exception e) {
					e.printStackTrace();
				}
				switch (status) {
				// Status 2 opens the finished screen only when the order has been evaluated;
				// unevaluated finished orders and statuses other than 2 and 3 do nothing.
				case 2:
					// 已完成界面
					if (order.isHasEva()) {
						// 已完成并且已评价过直接跳转
						intent.setClass(OrderActivity.this, FinishActivity.class);
						intent.putExtra("orderStatus", 2);
						intent.putExtra("order", order);
						try {
							// A grade that fails to parse leaves this extra out, and the screen
							// still opens.
							intent.putExtra("grade", Integer.parseInt(order.getGrade()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(intent);
					}
					break;
				case 3:
					// 已取消
					intent.setClass(OrderActivity.this, CancelActivity.class);
					intent.putExtra("orderStatus", 2);
					intent.putExtra("order", order);
					startActivity(intent);
					break;
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads page 1 every time the screen comes back, so changes made elsewhere show up.
		refreshOrders();
	}

	private void refreshOrders() {
		RequestParams params = new RequestParams();
		params.add("p", "1");
		client.getOrders(params, getOrderHandler(true));
	}

	private void initAdapter() {
		// Builds the adapter once; later loads hand it the current list, which after a refresh is
		// a different List object.
		if (adapter == null) {
			adapter = new OrderAdapter(baseOrders, OrderActivity.this);
			listView.setAdapter(adapter);
		} else {
			adapter.setOrders(baseOrders);
			adapter.notifyDataSetChanged();
		}

	}

	private OrderHandler getOrderHandler(final boolean refresh) {
		return new OrderHandler() {
			@Override
			public void onSuccess(List<Order> orders) {
				if (orders != null) {
					Log.i("xbb_tag", "size : " + orders.size());
					if (refresh) {
						// A refresh replaces the whole list with the server's page, even an empty
						// one, and resets the counter to 1.
						baseOrders = orders;
						initAdapter();
						page = 1;
						return;
					}
					if (orders != null && orders.size() > 0) {
						baseOrders.addAll(orders);
						initAdapter();
						page++;
					}
				}
			}

			@Override
			public void onNetError() {
				Toast.makeText(OrderActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(final String code) {
				// Only 401 is handled: it sends the user to log in and closes this screen; other
				// codes show nothing.
				if (code.equals("401")) {
					Toast.makeText(OrderActivity.this, R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(OrderActivity.this, LoginActivity.class));
					finish();
				}
			}

			@Override
			public void onFinish() {
				// Stops the pull indicator for whichever direction started this request.
				listView.onRefreshComplete();
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("xbb_tag", "resultCode : " + resultCode);
		switch (resultCode) {
		case 100:
			Order order = (Order) data.getSerializableExtra("order");
			for (int i = 0; i < baseOrders.size(); i++) {
				// Matches by order id and replaces the entry in the same slot, so list order is
				// kept; entries with a null id are skipped and only the first match is replaced.
				if (baseOrders.get(i).getOrderId() != null && baseOrders.get(i).getOrderId().equals(order.getOrderId())) {
					baseOrders.remove(i);
					baseOrders.add(i, order);
					adapter.setOrders(baseOrders);
					adapter.notifyDataSetChanged();
					break;
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title:
			finish();
			break;
		}

	}
}
