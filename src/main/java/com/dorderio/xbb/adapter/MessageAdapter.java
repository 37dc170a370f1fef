/*
 * Binds a list of ConsultMessage objects to chat rows, each holding a left and a right layout for
 * text and for voice messages, and for any message with a non-null acc getView shows exactly one
 * of the four. getView reuses rows through ViewHolder. It asks getFirstPositionOfDay whether the
 * row should carry a date header and formats clock times with getTime. Voice bubbles share one
 * click listener that reads the view's tag and hands the clip to the VoiceClickListener given to
 * the constructor. Left clips are also marked read in the database before playback.
 */
package com.dorderio.xbb.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.R;
import com.dorderio.xbb.db.DBManager;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.util.YMBBUtil;

import java.util.Calendar;
import java.util.List;

public class MessageAdapter extends BaseAdapter{
	private List<ConsultMessage> list;
	private Context context;
	private VoiceClickListener voiceClickListener;
	/**
	 * Pixel widths used to size voice bubbles by clip length, set once from the screen width in
	 * the constructor.
	 */
	private int mMaxItemWidth;
	private int mMinItemWidth;
	
	
	/* 异步加载头像所需要的工具类 */

	private ImageLoader mImageLoader;

	/**
	 * Reads the display width only once, so bubble sizes stay fixed for the adapter's life; a
	 * 1080-pixel screen gives a maximum of 756 and a minimum of 162.
	 */
	public MessageAdapter(List<ConsultMessage> list ,Context context,VoiceClickListener voiceClickListener,ImageLoader mImageLoader){
		this.list=list;
		this.context=context;
		this.voiceClickListener=voiceClickListener;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		mMaxItemWidth = (int) (outMetrics.widthPixels * 0.7f);
		mMinItemWidth = (int) (outMetrics.widthPixels * 0.15f);
		this.mImageLoader=mImageLoader;
	}
	
	/**
	 * Swaps the backing list without notifying the list view; callers must refresh the adapter
	 * themselves.
	 */
	public void setList(List<ConsultMessage> list) {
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
		ViewHolder holder = null;
		// Child views are inflated and looked up only for a fresh row; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.message_list_item, null);
			holder = new ViewHolder();
			holder.tvTopTime = (TextView) convertView
					.findViewById(R.id.tv_top_time);
			holder.tvFromText = (TextView) convertView
					.findViewById(R.id.tv_from_text);
			holder.tvChatTimeLeft = (TextView) convertView
					.findViewById(R.id.tv_chat_time_left);
			holder.tvVoiceTimeLeft = (TextView) convertView
					.findViewById(R.id.voice_time_left);

			holder.tvToText = (TextView) convertView
					.findViewById(R.id.tv_to_text);
			holder.tvChatTimeRight = (TextView) convertView
					.findViewById(R.id.tv_chat_time_right);
			holder.tvVoiceTimeRight = (TextView) convertView
					.findViewById(R.id.voice_time_right);

			holder.ivVoiceLeft = (ImageView) convertView
					.findViewById(R.id.iv_voice_left);
			holder.ivVoiceRight = (ImageView) convertView
					.findViewById(R.id.iv_voice_right);
			holder.ivUnread = (ImageView) convertView
					.findViewById(R.id.unread);
			holder.ivTextHead=(ImageView) convertView
					.findViewById(R.id.iv_text_head);
			holder.ivVoiceHead=(ImageView) convertView
					.findViewById(R.id.iv_voice_head_left);
			holder.leftText = convertView.findViewById(R.id.ll_text_left);
			holder.leftVoice = convertView.findViewById(R.id.ll_voice_left);
			holder.rightText = convertView.findViewById(R.id.ll_text_right);
			holder.rightVoice = convertView.findViewById(R.id.ll_voice_right);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		
		ConsultMessage msg=list.get(position);
		if(msg!=null){
			
			if(msg.getTime()!=null){
				Calendar c=YMBBUtil.parserTime(msg.getTime(), "yyyy-MM-dd HH:mm:ss");
				if(c!=null){
					int year=c.get(Calendar.YEAR);
					int month=c.get(Calendar.MONTH);
					int day=c.get(Calendar.DAY_OF_MONTH);
					// A header appears only on the first row of its day: with rows 0 and 1 on one
					// day and row 2 on the next, rows 0 and 2 show it. Calendar months start at
					// zero, hence month+1 in the text.
					if(position==getFirstPositionOfDay(year, month, day)){
						holder.tvTopTime.setVisibility(View.VISIBLE);
						holder.tvTopTime.setText(year+"年"+(month+1)+"月"+day+"日");
					}else{
						holder.tvTopTime.setVisibility(View.GONE);
					}
				}
			}
			// Defaults to 1 second when the voice length is missing or not a number, so the bubble
			// still gets a width.
			int length=1;
			try {
				length=Integer.parseInt(msg.getVoiceLength());
			} catch (Exception e) {
				
			}
			Log.i("xbb_tag", "length : "+length);
			if(msg.getAcc()!=null){
				// acc "0" puts the message on the right and any other non-null value on the left;
				// each branch sets all four layouts because a recycled row may still show another
				// kind.
				if(msg.getAcc().equals("0")){
					if (msg.getVoiceUrl()==null || msg.getVoiceUrl().equals("")) {
						holder.leftVoice.setVisibility(View.GONE);
						holder.leftText.setVisibility(View.GONE);
						holder.rightText.setVisibility(View.VISIBLE);
						holder.rightVoice.setVisibility(View.GONE);
						holder.tvToText.setText(msg.getText());
						holder.tvChatTimeRight.setText(getTime(msg.getTime()));
					} else{
						//右边显示
						holder.leftVoice.setVisibility(View.GONE);
						holder.leftText.setVisibility(View.GONE);
						holder.rightText.setVisibility(View.GONE);
						holder.rightVoice.setVisibility(View.VISIBLE);
						holder.tvVoiceTimeRight.setText(length+"″");

						ViewGroup.LayoutParams lp = holder.ivVoiceRight.getLayoutParams();

						// Width grows linearly with seconds: with max 756 and min 162, a 10-second
						// clip gets 162 + 756/60*10 = 288 pixels and a 60-second clip gets 918.
						lp.width = (int) (mMinItemWidth +  (mMaxItemWidth / 60f * length));

						// The right bubble's tag is the URL string, which the click listener reads
						// back for this view id.
						holder.ivVoiceRight.setTag(msg.getVoiceUrl());
						holder.ivVoiceRight.setOnClickListener(clickListener);
					}
				}else{
					if (msg.getVoiceUrl()==null || msg.getVoiceUrl().equals("")) {
						holder.leftVoice.setVisibility(View.GONE);
						holder.leftText.setVisibility(View.VISIBLE);
						holder.rightText.setVisibility(View.GONE);
						holder.rightVoice.setVisibility(View.GONE);
						holder.tvFromText.setText(msg.getText());
						holder.tvChatTimeLeft.setText(getTime(msg.getTime()));
						//判断是否有头像url
						if(msg.getPhotoUrl()!=null && !msg.getPhotoUrl().equals("")){
							// Volley shows the default head while loading and on error, then sets
							// the fetched image on the view.
							ImageLoader.ImageListener imageListener = ImageLoader
									.getImageListener(holder.ivTextHead,
											R.drawable.ico_headpic,
											R.drawable.ico_headpic);
							mImageLoader.get(msg.getPhotoUrl(), imageListener);
						}else{
							// No photo: the default head, not the one a recycled row last showed.
							holder.ivTextHead.setImageResource(R.drawable.ico_headpic);
						}
					} else{
						//左边显示
						holder.leftVoice.setVisibility(View.VISIBLE);
						holder.leftText.setVisibility(View.GONE);
						holder.rightText.setVisibility(View.GONE);
						holder.rightVoice.setVisibility(View.GONE);
						holder.tvVoiceTimeLeft.setText(length+"″");

						ViewGroup.LayoutParams lp = holder.ivVoiceLeft.getLayoutParams();

						lp.width = (int) (mMinItemWidth +  (mMaxItemWidth / 60f * length));

						
						// A null read flag counts as unread; only "1" hides the dot.
						if(msg.getHasRead()!=null){
							if(msg.getHasRead().equals("1")){
								holder.ivUnread.setVisibility(View.GONE);
							}else{
								holder.ivUnread.setVisibility(View.VISIBLE);
							}
						}else{
							//"0"是未读
							holder.ivUnread.setVisibility(View.VISIBLE);
						}
						
						// The left bubble carries both the message and its unread dot, so a click
						// can clear the dot and update the record without looking up the row.
						MsgTag msgTag = new MsgTag();
						msgTag.ivUnread = holder.ivUnread;
						msgTag.message = msg;
						holder.ivVoiceLeft.setTag(msgTag);
						holder.ivVoiceLeft.setOnClickListener(clickListener);
						
						if(msg.getPhotoUrl()!=null && !msg.getPhotoUrl().equals("")){
							ImageLoader.ImageListener imageListener = ImageLoader
									.getImageListener(holder.ivVoiceHead,
											R.drawable.ico_headpic,
											R.drawable.ico_headpic);
							mImageLoader.get(msg.getPhotoUrl(), imageListener);
						}else{
							holder.ivVoiceHead.setImageResource(R.drawable.ico_headpic);
						}
					}

				}
			}
		}
		
		return convertView;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag's type depends on the clicked view's id, so the tags set in getView must
			// match: a String for the right bubble and a MsgTag for the left one.
			switch (v.getId()) {
			case R.id.iv_voice_right:
				String url = (String) v.getTag();
				voiceClickListener.click((ImageView) v,url,2);
				break;
			case R.id.iv_voice_left:
				// The dot is hidden and the read flag saved through DBManager before playback is
				// handed to the listener with from=1; right clips pass from=2.
				MsgTag msgTag = (MsgTag) v.getTag();
				msgTag.ivUnread.setVisibility(View.GONE);
				msgTag.message.setHasRead("1");
				
				DBManager db = new DBManager(context);
				db.updateMessage(msgTag.message);
				voiceClickListener.click((ImageView) v,msgTag.message.getVoiceUrl(),1);
				break;
			default:
				break;
			}
		};
	};
	
    /**
     * Scans the whole list from the start and returns the index of the first message that parses
     * to the given date, or -1 if none does. It runs once per bound row, so binding cost grows
     * with list size.
     */
    private int getFirstPositionOfDay(int year,int month,int day){
    	for(int i=0;i<list.size();i++){
    		ConsultMessage msg=list.get(i);
    		Calendar c=YMBBUtil.parserTime(msg.getTime(), "yyyy-MM-dd HH:mm:ss");
    		if(c!=null){
    			int mYear=c.get(Calendar.YEAR);
    			int mMonth=c.get(Calendar.MONTH);
    			int mDay=c.get(Calendar.DAY_OF_MONTH);
    			if(year==mYear&&month==mMonth&&day==mDay){
    				return i;
    			}
    		}
    	}
    	return -1;
    }
	
	
	public interface VoiceClickListener {
		public void click(ImageView iv,String url,int from);
	}
	
	/**
	 * Returns the message time as zero-padded HH:mm, so 9:05 becomes "09:05", or an empty string
	 * when the time can't be parsed.
	 */
	private String getTime(String fTime){
		String str="";
		Calendar c=YMBBUtil.parserTime(fTime, "yyyy-MM-dd HH:mm:ss");
		if(c!=null){
			StringBuffer sb=new StringBuffer();
			sb.append(c.get(Calendar.HOUR_OF_DAY)<10?"0"+c.get(Calendar.HOUR_OF_DAY):c.get(Calendar.HOUR_OF_DAY));
			sb.append(":");
			sb.append(c.get(Calendar.MINUTE)<10?"0"+c.get(Calendar.MINUTE):c.get(Calendar.MINUTE));
			str=sb.toString();
		}
		return str;
	}
	
	class ViewHolder {
		TextView tvTopTime;
		TextView tvFromText;
		TextView tvChatTimeLeft;
		TextView tvVoiceTimeLeft;

		TextView tvToText;
		TextView tvChatTimeRight;
		TextView tvVoiceTimeRight;

		ImageView ivVoiceLeft;
		ImageView ivVoiceRight;
		ImageView ivUnread;
		ImageView ivTextHead;
		ImageView ivVoiceHead;

		View leftText;
		View leftVoice;
		View rightText;
		View rightVoice;
	}
	
	class MsgTag {
		ImageView ivUnread;
		ConsultMessage message;
	}
}
