/*
 * Lists complaint messages as either text or voice entries, chosen by msgType, and forwards taps
 * on a voice icon to the VoiceListener given at construction. Rows are recycled through
 * ViewHolder, so each branch of getView sets the visibility of both the voice block and the text
 * view, undoing what the previous row left. The tapped message travels on the icon's tag and is
 * read back in the one shared click listener.
 */
package com.dorderio.xbb.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.model.ComplainMessage;

import java.util.List;

public class ComplainAdapter extends BaseAdapter {

	private List<ComplainMessage> list;

	private LayoutInflater mInflater;
	
	private VoiceListener listener;

	

	public ComplainAdapter(Context ctx, List<ComplainMessage> list,
			VoiceListener listener) {
		this.list = list;
		this.listener = listener;		
		mInflater = LayoutInflater.from(ctx);
	}

	public void setList(List<ComplainMessage> list) {
		this.list = list;
	}
	
	public void addToList(ComplainMessage message){
		list.add(message);		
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
		Log.i("ymkd", "position : " + position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.complain_item2, null);
			holder = new ViewHolder();
			holder.rlVoice = convertView.findViewById(R.id.rl_voice);			
			holder.voice = (ImageView) convertView.findViewById(R.id.view_voice);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_complain_content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_voice_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ComplainMessage message = list.get(position);
		Log.i("ymkd", "getMsgType : " + message.getMsgType());
		// 类型1为文字消息，其余为语音消息
		if(message.getMsgType() == 1){
			holder.rlVoice.setVisibility(View.GONE);
			holder.tvContent.setVisibility(View.VISIBLE);
			// The content is set as the hint, which a TextView shows only while its text is empty;
			// this adapter never sets that text.
			holder.tvContent.setHint(message.getContent());
		}else{
			holder.rlVoice.setVisibility(View.VISIBLE);
			// The tag tells the shared listener which row was tapped; it is rebound on every call
			// because the view may be recycled.
			holder.voice.setTag(message);
			holder.voice.setOnClickListener(voiceClickListener);
			holder.tvContent.setVisibility(View.GONE);
			holder.tvTime.setText(message.getTime());
		}
		return convertView;
	}

	class ViewHolder {
		View rlVoice;
		ImageView voice;
		TextView tvContent;
		TextView tvTime;
	}
	
	/**
	 * One instance serves all rows; the cast to ImageView holds because it is attached only to
	 * holder.voice.
	 */
	private View.OnClickListener voiceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ComplainMessage message = (ComplainMessage) v.getTag();			
			listener.clickVoice(message, (ImageView) v);
		}
	};
	
	/**
	 * Receives the tapped message together with its icon view.
	 */
	public interface VoiceListener{
		void clickVoice(ComplainMessage message,ImageView view);
	}

}
