/*
 * Displays a message with cancel and commit buttons and relays each tap to the matching listener
 * method. Button labels come from the four-argument constructor; when they are null, as with the
 * two-argument constructor, onCreate leaves the layout's own text in place. The message itself is
 * always written into notice_title.
 */
package com.dorderio.xbb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderio.xbb.R;

public class NoticeDialog extends Dialog {
	
	private OnNoticeDialogListener listener;
	private TextView noticeCommit;
	private TextView noticeCancel;
	private TextView noticeTitle;
	private String cancelText;
	private String commitText;
	private String content;
	
	/**
	 * Keeps the layout's default button labels, since cancelText and commitText stay null.
	 */
	public NoticeDialog(Context context,String content) {
		super(context,R.style.MyDialogStyle);
		this.content=content;
	}
	public NoticeDialog(Context context,String content,String cancelText,String commitText) {
		super(context,R.style.MyDialogStyle);
		this.content=content;
		this.cancelText=cancelText;
		this.commitText=commitText;
	}
	
	public void setOnNoticeDialogListener(OnNoticeDialogListener listener){
		this.listener=listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_dialog);
		noticeCommit=(TextView) findViewById(R.id.notice_commit);
		if(commitText!=null){
			noticeCommit.setText(commitText);
		}
		noticeCommit.setOnClickListener(clickListener);
		noticeCancel=(TextView) findViewById(R.id.notice_cancel);
		if(cancelText!=null){
			noticeCancel.setText(cancelText);
		}
		noticeCancel.setOnClickListener(clickListener);
		noticeTitle=(TextView) findViewById(R.id.notice_title);
		noticeTitle.setText(content);
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// This cancel is the listener's own method, not Dialog.cancel, so this handler does
			// not close the dialog itself.
			case R.id.notice_cancel:
				listener.cancel();
				break;
			case R.id.notice_commit:
				listener.commit();
				break;
			}
		}
	};
	
	public interface OnNoticeDialogListener{
		void cancel();
		void commit();
	}
}
