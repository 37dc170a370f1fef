/*
 * Shows the hospitals passed in the "oneLevels" extra on a single wheel and returns the chosen one
 * as "hos" with RESULT_OK. onCreate fills the name and id arrays from that list and binds the
 * names to the wheel; each wheel change updates mCurrentOneId. The commit view looks up the
 * hospital with that id and returns it. The window is centered at full display width, and touches
 * no child view consumes close the screen without a result.
 */
package com.dorderio.xbb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.model.Hospital;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class HosWheelActivity extends BaseActivity implements OnWheelChangedListener, View.OnClickListener{
	/**
	 * 所有医院名称
	 */
	private String[] mOneNames;
	/**
	 * 所有医院ID
	 */
	private String[] mOneIds;

	/**
	 * 按一级ID存放的二级名称
	 */
	private Map<String, String[]> mTwoNames = new HashMap<String, String[]>();

	/**
	 * 滚轮控件
	 */
	private WheelView mViewOne;

	/**
	 * Id of the hospital under the wheel, or null when the wheel index is past the end of the id
	 * array.
	 */
	private String mCurrentOneId;
	
	private String mCurrentTwoId;

	private List<Hospital> oneLevels;
	private TextView commitView;
	/**
	 * Read in onCreate and applied once the window is attached.
	 */
	private int mActivityWindowWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_hos_wheel);
		oneLevels = (List<Hospital>) getIntent().getSerializableExtra("oneLevels");
		
		WindowManager wm = this.getWindowManager();  
		mActivityWindowWidth = wm.getDefaultDisplay().getWidth();

		setUpViews();
		setUpListener();
		// Must run after setUpListener and setUpViews, because it needs the wheel and fills the id
		// array that updateOneLevels reads.
		setUpData();
		
		commitView = (TextView) findViewById(R.id.commit_view);
		commitView.setOnClickListener(this);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View window = getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams)window.getLayoutParams();
		
		lp.gravity = Gravity.CENTER;
		// The window spans the whole display width.
		lp.width = mActivityWindowWidth;
		getWindowManager().updateViewLayout(window, lp);
	}
	
	@Override  
	public boolean onTouchEvent(MotionEvent event){  
		finish(); 
	    return true;  
	} 
	
	private void setUpViews() {
		mViewOne = (WheelView) findViewById(R.id.id_province);
	}
	
	private void setUpListener() {
		mViewOne.addChangingListener(this);
	}
	private void setUpData() {
		initOneDatas(); // 初始绑定一级滚轮
		mViewOne.setViewAdapter(new ArrayWheelAdapter<String>(this,
				mOneNames));
		// 设置可见条目数量
		mViewOne.setVisibleItems(7);
		// 更新当前选中的一级ID
		updateOneLevels();
	}
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewOne) {
			updateOneLevels();
		}
	}
	
	/**
	 * 根据滚轮当前选中项更新当前一级ID
	 */
	private void updateOneLevels() {
		int pCurrent = mViewOne.getCurrentItem();
		// Guards against an index past the end of the array, e.g. an empty list gives null.
		mCurrentOneId = pCurrent < mOneIds.length ? mOneIds[pCurrent] : null;

		String[] areas = mTwoNames.get(mCurrentOneId);
		if (areas == null) {
			areas = new String[] { "" };
		}
	}

	/**
	 * 由传入的医院列表填充名称和ID数组
	 */
	protected void initOneDatas() {
		// Names and ids are stored at the same index, so wheel position i maps to hospital i; any
		// exception is printed and swallowed.
		try {
			List<Hospital> oneList = oneLevels;
			if (oneList != null && !oneList.isEmpty()) {
				mCurrentOneId = oneList.get(0).getHospitalId();
			}
			
			
			mOneNames = new String[oneList.size()];
			mOneIds = new String[oneList.size()];
			for (int i = 0; i < oneList.size(); i++) {
				mOneIds[i] = oneList.get(i).getHospitalId();
				mOneNames[i] = oneList.get(i).getName();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit_view:
			// Returns the first hospital, in list order, whose id equals mCurrentOneId; if none
			// matches, the screen stays open.
			for(Hospital d : oneLevels){
				Log.i("xbb_tag", "mCurrentOneId" + mCurrentOneId);
				if(d.getHospitalId().equals(mCurrentOneId)){
					Log.i("xbb_tag", "mCurrentTwoId" + mCurrentTwoId);
					Intent i = new Intent();
					i.putExtra("hos", d);
					setResult(Activity.RESULT_OK, i);
					
					finish();
					return;
				}
			}
			break;
		}
	}
}
