package com.dorderio.xbb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.model.Case;

import java.util.List;

/**
 * Rows of the case lists (MyCaseActivity, CaseChooseActivity): disease, onset time, hospital and
 * department, and the start of the description.
 */
public class CaseAdapter extends BaseAdapter {

	private List<Case> list;
	private Context context;

	public CaseAdapter(List<Case> list, Context context) {
		this.list = list;
		this.context = context;
	}

	/**
	 * Keeps the given list itself; callers call notifyDataSetChanged afterwards.
	 */
	public void setList(List<Case> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers look rows up by row id, which getItemId makes equal to the position.
		return (position >= 0 && position < getCount()) ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.case_item, null);
			holder = new ViewHolder();
			holder.tvDis = (TextView) convertView.findViewById(R.id.tv_case_dis);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_case_time);
			holder.tvHos = (TextView) convertView.findViewById(R.id.tv_case_hos);
			holder.tvDes = (TextView) convertView.findViewById(R.id.tv_case_des);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Case mCase = list.get(position);
		holder.tvDis.setText(isEmpty(mCase.getDisease()) ? "病例" + (position + 1) : mCase.getDisease());
		holder.tvTime.setText(getTimeText(mCase.getTime()));
		// Hospital and department are joined with a space; a missing part is left out.
		StringBuilder sb = new StringBuilder();
		if (!isEmpty(mCase.getHos())) {
			sb.append(mCase.getHos());
		}
		if (!isEmpty(mCase.getDepart())) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(mCase.getDepart());
		}
		holder.tvHos.setText(sb.toString());
		holder.tvHos.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
		String des = mCase.getDisDes();
		holder.tvDes.setText(isEmpty(des) ? "" : des);
		holder.tvDes.setVisibility(isEmpty(des) ? View.GONE : View.VISIBLE);
		return convertView;
	}

	/**
	 * Onset codes "1" to "4" as text; any other value shows nothing.
	 */
	private String getTimeText(String time) {
		if (Case.ONE_WEEK.equals(time)) {
			return context.getString(R.string.one_week);
		} else if (Case.ONE_MONTH.equals(time)) {
			return context.getString(R.string.one_month);
		} else if (Case.HALF_YEAR.equals(time)) {
			return context.getString(R.string.half_year);
		} else if (Case.GREATER_HALF_YEAR.equals(time)) {
			return context.getString(R.string.greater_half_year);
		}
		return "";
	}

	private boolean isEmpty(String s) {
		return s == null || s.trim().equals("");
	}

	class ViewHolder {
		TextView tvDis;
		TextView tvTime;
		TextView tvHos;
		TextView tvDes;
	}
}
