/*
 * Renders consultations as rows showing a title, a submission date and a colored status label.
 * getView parses the "yyyy-MM-dd HH:mm:ss" time string with YMBBUtil.parserTime and prints only
 * the year, month and day. It also maps the numeric status string to a label and color.
 */
package com.dorderio.xbb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.model.Consult;
import com.dorderio.xbb.util.YMBBUtil;

import java.util.Calendar;
import java.util.List;

public class ConsAdapter extends BaseAdapter {

	private List<Consult> list;
	private Context context;

	public ConsAdapter(List<Consult> list, Context context) {
		this.list = list;
		this.context = context;
	}

	public void setList(List<Consult> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cons_list_item, null);
			holder = new ViewHolder();
			holder.tvDis = (TextView) convertView.findViewById(R.id.tv_dis);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Consult con = list.get(position);
		if( con != null){
			if(con.getTitle() != null)
				holder.tvDis.setText(con.getTitle());
			if(con.getTime() != null){
				// If parsing yields null, only the prefix label is shown.
				Calendar cal = YMBBUtil.parserTime(con.getTime(), "yyyy-MM-dd HH:mm:ss");
				StringBuffer time = new StringBuffer();
				time.append("提交时间:   ");
				if(cal!=null){
					// Calendar months count from 0, hence the +1; a MONTH value of 2 prints as 3,
					// and months and days get no leading zero.
					time.append(cal.get(Calendar.YEAR)).append("-")
						.append(cal.get(Calendar.MONTH)+1).append("-")
						.append(cal.get(Calendar.DAY_OF_MONTH));
				}
				holder.tvTime.setText(time.toString());
			}
			if(con.getStatus() != null){
				// Stays -1 when the string isn't an integer, which falls through to the default
				// case.
				int status = -1;
				try{
					status = Integer.parseInt(con.getStatus());
				}catch(Exception e){
					
				}
				// 1 gives the waiting label in orange, 2 the new label in green, and 3 and 4 the
				// in-progress and done labels in dark gray; any other value reuses the in-progress
				// label.
				switch(status){
				case 1:
					holder.tvStatus.setVisibility(View.VISIBLE);
					holder.tvStatus.setTextColor(Color.parseColor("#ff7f00"));
					holder.tvStatus.setText(R.string.wait_cons);
					break;
				case 2:
					holder.tvStatus.setVisibility(View.VISIBLE);
					holder.tvStatus.setTextColor(Color.parseColor("#3fb838"));
					holder.tvStatus.setText(R.string.new_cons);
					break;
				case 3:
					holder.tvStatus.setVisibility(View.VISIBLE);
					holder.tvStatus.setTextColor(Color.parseColor("#212121"));
					holder.tvStatus.setText(R.string.doing_cons);
					break;
				case 4:
					holder.tvStatus.setVisibility(View.VISIBLE);
					holder.tvStatus.setTextColor(Color.parseColor("#212121"));
					holder.tvStatus.setText(R.string.done_cons);
					break;
				default:
					holder.tvStatus.setVisibility(View.VISIBLE);
					holder.tvStatus.setTextColor(Color.parseColor("#212121"));
					holder.tvStatus.setText(R.string.doing_cons);
					break;
				}
			}
				 
		}

		return convertView;
	}

	class ViewHolder {
		TextView tvDis;
		TextView tvTime;
		TextView tvStatus;
	}

}
