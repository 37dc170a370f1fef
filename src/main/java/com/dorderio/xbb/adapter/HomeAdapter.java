/*
 * Binds Strategy entries to a list row showing title, cost, hospital, time and shared-experience
 * text. Each field falls back to an empty string when null, so a recycled row doesn't show a
 * previous entry's value. The content field is prefixed with a fixed label and a tab.
 * hasViewHolder lets callers check whether a view was built by this adapter.
 */
package com.dorderio.xbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.model.Strategy;

import java.util.List;

public class HomeAdapter extends BaseAdapter {

	private List<Strategy> strategies;
	private Context ctx;

	public HomeAdapter(Context ctx, List<Strategy> strategies) {
		this.ctx = ctx;
		this.strategies = strategies;
	}

	public void setStrategies(List<Strategy> strategies) {
		this.strategies = strategies;
	}

	@Override
	public int getCount() {
		return strategies.size();
	}

	@Override
	public Object getItem(int position) {
		return strategies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * True only when the tag is a non-null ViewHolder of this adapter; a null view or a tag of
	 * another type throws inside the try, and that also yields false.
	 */
	public boolean hasViewHolder(View v){
		boolean isHas = false;
		try{
			ViewHolder holder = (ViewHolder) v.getTag();
			if(holder != null){
				isHas = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return isHas;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.home_list_item, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvCost = (TextView) convertView.findViewById(R.id.tv_cost);
			holder.tvHospital = (TextView) convertView.findViewById(R.id.tv_hospital);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvShare = (TextView) convertView.findViewById(R.id.tv_share);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Strategy st = strategies.get(position);
		if(st != null){
			if(st.getTitle() != null)
				holder.tvTitle.setText(st.getTitle());
			else
				holder.tvTitle.setText("");
			if(st.getCost() != null)
				holder.tvCost.setText(st.getCost());
			else 
				holder.tvCost.setText("");
			if(st.getHospital() != null )
				holder.tvHospital.setText(st.getHospital());
			else
				holder.tvHospital.setText("");
			if(st.getTime() != null)
				holder.tvTime.setText(st.getTime());
			else
				holder.tvTime.setText("");
			if(st.getContent() != null)
				holder.tvShare.setText("经验分享 :\t" + st.getContent());
			else
				holder.tvShare.setText("");
		}

		return convertView;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvCost;
		TextView tvHospital;
		TextView tvTime;
		TextView tvShare;
	}

}
