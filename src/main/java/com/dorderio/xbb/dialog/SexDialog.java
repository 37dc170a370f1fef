/*
 * Asks for a choice between two options in a dialog and calls man for the first row or woman for
 * the second on the listener set beforehand. Rows are found and bound in onCreate, and the dialog
 * is not dismissed by this code.
 */
package com.dorderio.xbb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dorderio.xbb.R;

public class SexDialog extends Dialog {

	/**
	 * A tap before this is set fails, as onClick calls it directly.
	 */
	private OnSexDialogListener listener;
    private View v1;
    private View v2;
    
	public SexDialog(Context context) {
		super(context,R.style.MyDialogStyle);
	}
	
	public void setOnSexDialogListener(OnSexDialogListener listener){
		this.listener=listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sex_dialog);
		v1=findViewById(R.id.ll_view1);
		v2=findViewById(R.id.ll_view2);
		v1.setOnClickListener(clickListener);
		v2.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ll_view1:
				listener.man();
				break;
			case R.id.ll_view2:
				listener.woman();
				break;
			}
		}
	};
	
	public interface OnSexDialogListener{
		void man();
		void woman();
	}
}
