/*
 * Offers four time-range choices in a dialog; onCreate wires ll_view1 to ll_view4 to one shared
 * click handler, which maps them in order to oneWeek, oneMonth, halfYear and gHalfYear on the
 * listener. The dialog stays open after a choice unless the listener closes it.
 */
package com.dorderio.xbb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dorderio.xbb.R;

public class DTimeDialog extends Dialog {

	/**
	 * Set it through setOnDTimeDialogListener before any tap; onClick uses it without checking.
	 */
	private OnDTimeDialogListener listener;
    private View v1;
    private View v2;
    private View v3;
    private View v4;
    
	public DTimeDialog(Context context) {
		super(context,R.style.MyDialogStyle);
	}
	
	public void setOnDTimeDialogListener(OnDTimeDialogListener listener){
		this.listener=listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dtime_dialog);
		v1=findViewById(R.id.ll_view1);
		v2=findViewById(R.id.ll_view2);
		v3=findViewById(R.id.ll_view3);
		v4=findViewById(R.id.ll_view4);
		v1.setOnClickListener(clickListener);
		v2.setOnClickListener(clickListener);
		v3.setOnClickListener(clickListener);
		v4.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An id outside the four cases matches no branch and is ignored.
			switch(v.getId()){
			case R.id.ll_view1:
				listener.oneWeek();
				break;
			case R.id.ll_view2:
				listener.oneMonth();
				break;
			case R.id.ll_view3:
				listener.halfYear();
				break;
			case R.id.ll_view4:
				listener.gHalfYear();
				break;
			}
		}
	};
	
	public interface OnDTimeDialogListener{
		void oneWeek();
		void oneMonth();
		void halfYear();
		void gHalfYear();
	}
}
