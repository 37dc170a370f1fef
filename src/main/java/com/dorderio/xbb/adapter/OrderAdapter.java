/*
 * Binds Order objects to list rows showing id, time, price and HTML content, then uses the numeric
 * status to choose the status label, the action button and the arrow icon. Rows are reused through
 * ViewHolder. Each action view carries its Order as a tag, so the two click listeners can open the
 * matching screen. An unpaid order leads to the pay page, status 0 or 1 to the cancel screen, and
 * a completed order not yet evaluated to the finish screen.
 */
package com.dorderio.xbb.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.activity.CancelActivity;
import com.dorderio.xbb.activity.FinishActivity;
import com.dorderio.xbb.activity.StraWebPayActivity;
import com.dorderio.xbb.model.Order;
import com.dorderio.xbb.util.YMBBUtil;

import java.util.List;

public class OrderAdapter extends BaseAdapter{
	private List<Order> orders;
	private Context ctx;
	/**
	 * Replaces the list without notifying the view; callers refresh the adapter themselves.
	 */
	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}
	
	
	public OrderAdapter(List<Order> orders,Context ctx){
		this.orders=orders;
		this.ctx=ctx;
	}
	
	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			convertView=LayoutInflater.from(ctx).inflate(R.layout.order_item, null);
			holder=new ViewHolder();
			holder.tvTitle=(TextView) convertView.findViewById(R.id.tv_title);
			holder.tvPrice=(TextView) convertView.findViewById(R.id.tv_price);
			holder.tvTime=(TextView) convertView.findViewById(R.id.tv_time);
			holder.tvContent=(TextView) convertView.findViewById(R.id.tv_content);
			holder.tvNoBack=(TextView) convertView.findViewById(R.id.tv_no_back);
			holder.tvHasBack=(TextView) convertView.findViewById(R.id.tv_has_back);
			holder.tvDo=(TextView) convertView.findViewById(R.id.tv_do);
			holder.ivRight=(ImageView) convertView.findViewById(R.id.iv_right);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		Order order=orders.get(position);
		if(order!=null){
			// Every text field is set on every bind, empty when its value is null, so a recycled
			// row never keeps another order's text.
			if(order.getOrderId()!=null){
				holder.tvTitle.setText("订单编号:  "+order.getOrderId());
			}else{
				holder.tvTitle.setText("订单编号:  ");
			}
			Log.i("xbb_tag", "time : "+order.getTime());
			if(order.getTime()!=null){
				String time=getTime(order.getTime());
				if(time!=null){
					holder.tvTime.setText(time);
				}else{
					holder.tvTime.setText("");
				}
			}else{
				holder.tvTime.setText("");
			}
			if(order.getPrice()!=null){
				holder.tvPrice.setText("¥"+order.getPrice());
			}else{
				holder.tvPrice.setText("");
			}
			if(order.getContent()!=null){
				// Content is HTML and is rendered through Html.fromHtml rather than shown as raw
				// markup.
				holder.tvContent.setText(Html.fromHtml(order.getContent()));
			}else{
				holder.tvContent.setText("");
			}
			// An empty or null status skips this block; a status that is not an integer is logged
			// and leaves the status views as they were.
			try {
				if(order.getStatus()!=null && !order.getStatus().equals("")){
					int status=Integer.parseInt(order.getStatus());
					// Price colour is reset before the switch because case 1 turns it orange, and
					// a recycled row would otherwise keep that colour.
					holder.tvPrice.setTextColor(Color.parseColor("#212121"));
					//0:服务进行中,显示取消订单
					//1:未支付,显示立即支付，取消订单
					//2:已完成,显示待评价，评价
					//3:已取消
					switch(status){
					case 0:
						holder.tvNoBack.setVisibility(View.VISIBLE);
						holder.tvHasBack.setVisibility(View.GONE);
						holder.tvNoBack.setTextColor(Color.parseColor("#ff7f00"));
						holder.tvNoBack.setText("服务进行中");
						holder.tvDo.setVisibility(View.VISIBLE);
						holder.tvDo.setTag(order);
						holder.tvDo.setBackgroundColor(Color.parseColor("#e5e5e5"));
						holder.tvDo.setTextColor(Color.parseColor("#ffffff"));
						holder.tvDo.setText("取消订单");
						holder.tvDo.setOnClickListener(listener);
						holder.ivRight.setVisibility(View.GONE);
						break;
					// Only an unpaid order makes tvHasBack clickable, opening the pay page; its
					// tvDo still offers cancelling.
					case 1:
						holder.tvNoBack.setVisibility(View.GONE);
						holder.tvHasBack.setVisibility(View.VISIBLE);
						holder.tvHasBack.setTag(order);
						holder.tvHasBack.setOnClickListener(clickListener);
						holder.tvPrice.setTextColor(Color.parseColor("#ff7f00"));
						holder.tvDo.setVisibility(View.VISIBLE);
						holder.tvDo.setTag(order);
						holder.tvDo.setBackgroundColor(Color.parseColor("#e5e5e5"));
						holder.tvDo.setTextColor(Color.parseColor("#ffffff"));
						holder.tvDo.setText("取消订单");
						holder.tvDo.setOnClickListener(listener);
						holder.ivRight.setVisibility(View.GONE);
						break;
					case 2:
						holder.tvNoBack.setVisibility(View.VISIBLE);
						holder.tvHasBack.setVisibility(View.GONE);
						holder.tvNoBack.setTextColor(Color.parseColor("#212121"));
						// A completed order shows the evaluate button until isHasEva is true, and
						// the arrow after that.
						if(order.isHasEva()){
							holder.tvNoBack.setText("已完成");
							holder.tvDo.setVisibility(View.GONE);
							holder.ivRight.setVisibility(View.VISIBLE);
						}else{
							holder.tvNoBack.setText("待评价");
							holder.tvDo.setVisibility(View.VISIBLE);
							holder.tvDo.setTag(order);
							holder.tvDo.setBackgroundResource(R.drawable.white_orange_bold_no_corner);
							holder.tvDo.setTextColor(Color.parseColor("#ff7f00"));
							holder.tvDo.setText("评价");
							holder.tvDo.setOnClickListener(listener);
							holder.ivRight.setVisibility(View.GONE);
						}
						break;
					case 3:
						holder.tvNoBack.setVisibility(View.VISIBLE);
						holder.tvHasBack.setVisibility(View.GONE);
						holder.tvNoBack.setTextColor(Color.parseColor("#212121"));
						holder.tvNoBack.setText("已取消");
						holder.tvDo.setVisibility(View.GONE);
						holder.ivRight.setVisibility(View.VISIBLE);
						break;
					}
				}
			} catch (NumberFormatException e) {
				Log.e("xbb_tag", "OrderAdapter-71--NumberFormatException");
			}
		}
		return convertView;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the web pay screen with the order's URL, starting it from ctx directly with no
			// Activity cast.
			Order order=(Order) v.getTag();
			Intent intent=new Intent(ctx,StraWebPayActivity.class);
			intent.putExtra("url", order.getUrl());
			ctx.startActivity(intent);
		}
	};
	
	private View.OnClickListener listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Re-reads the status at click time: 0 and 1 open CancelActivity, 2 opens
			// FinishActivity, and a non-numeric status logs and returns without starting anything.
			Order order=(Order) v.getTag();
			Intent intent=new Intent();
			try {
				if(order.getStatus()!=null && !order.getStatus().equals("")){
					int status=Integer.parseInt(order.getStatus());
					switch(status){
					case 0:
						intent.setClass(ctx, CancelActivity.class);
						break;
					case 1:
						intent.setClass(ctx, CancelActivity.class);
						break;
					case 2:
						intent.setClass(ctx, FinishActivity.class);
						break;
					}
				}
			} catch (NumberFormatException e) {
				Log.e("xbb_tag", "OrderAdapter-71--NumberFormatException");
				return;
			}
			// Passing the Order as an extra requires it to be Serializable or Parcelable, and the
			// cast below requires ctx to be an Activity.
			intent.putExtra("order", order);
			((Activity)ctx).startActivity(intent);
		}
	};
	
	/**
	 * Formats through YMBBUtil.getHourTime; getView shows an empty time when this returns null.
	 */
	private String getTime(String initTime){
		return YMBBUtil.getHourTime(initTime, "yyyy-MM-dd HH:mm:ss");
	}
	
	class ViewHolder{
		TextView tvTitle,tvPrice,tvTime,tvContent,tvNoBack,tvHasBack,tvDo;
		ImageView ivRight;
	}

}
