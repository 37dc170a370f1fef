/*
 * Shows a two-option dialog and forwards a tap on the first option to hasCheck and on the second
 * to noCheck of the registered listener. Views are looked up and wired in onCreate; the dialog
 * does not dismiss itself, leaving that to the listener.
 */
package com.dorderio.xbb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dorderio.xbb.R;

public class CheckDialog extends Dialog {
	
	/**
	 * Must be set before the user taps an option, since onClick calls it directly.
	 */
	private OnCheckDialogListener listener;
	private View v1;
	private View v2;

	public CheckDialog(Context context) {
		super(context,R.style.MyDialogStyle);
	}
	
	public void setOnCheckDialogListener(OnCheckDialogListener listener){
		this.listener=listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_dialog);
		v1=findViewById(R.id.ll_view1);
		v2=findViewById(R.id.ll_view2);
		v1.setOnClickListener(clickListener);
		v2.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ll_view1:
				listener.hasCheck();
				break;
			case R.id.ll_view2:
				listener.noCheck();
				break;
			}
		}
	};
	
	public interface OnCheckDialogListener{
		void hasCheck();
		void noCheck();
	}
}
