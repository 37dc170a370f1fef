/*
 * Works like the disease picker but over a plain list of strings. It shows the "oneLevels" list,
 * preselects the item at the "index" extra or the middle item when that extra is absent, and
 * returns the chosen string as "value". onCreate reads both extras before setUpData, because the
 * starting position depends on them. Each scroll updates mCurrentOneName through onChanged, and
 * the commit view hands that name back and closes. The title view is cleared on creation.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorderio.xbb.R;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 弹出框滚轮选择器
 */
public class WheelHeightActivity extends BaseActivity  implements OnWheelChangedListener,View.OnClickListener{
	
	private TextView commitView;
	private String[] mOneNames;

	private String mCurrentOneName;

	private List<String> oneLevels;
	private WheelView mViewOne; // 1级滚轮控件
	
	private int mActivityWindowWidth; // Activity 的window宽度
	
	private TextView tvTitle;
	
	/**
	 * Starting wheel position from the caller; -1 is the default when the extra is missing and
	 * means the middle item.
	 */
	private int index;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_hos_wheel);
		
		Intent intent = getIntent();
		oneLevels = (List<String>) intent.getSerializableExtra("oneLevels");
		index = intent.getIntExtra("index", -1);
		
		WindowManager wm = getWindowManager();
		mActivityWindowWidth = wm.getDefaultDisplay().getWidth();
		
		setUpViews();
		setUpListener();
		setUpData();
		commitView = (TextView) findViewById(R.id.commit_view);
		commitView.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_ch_title);
		tvTitle.setText("");
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		lp.width = mActivityWindowWidth; // 动态设置window的宽度
		getWindowManager().updateViewLayout(view, lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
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
		initOneDatas();
		mViewOne.setViewAdapter(new ArrayWheelAdapter<String>(this, mOneNames));
		// 设置可见条目数量
		mViewOne.setVisibleItems(7);
		// 未指定位置时默认选中中间项
		if(index == -1)
			mViewOne.setCurrentItem(oneLevels.size()/2);
		else
			mViewOne.setCurrentItem(index);
		// Reads back the position just set, so mCurrentOneName matches the visible item even
		// without a scroll; for example, a 5-item list with no index starts on item 2 (5/2).
		updateOneLevels();
		
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewOne) {
			updateOneLevels();
		}
	}

	/**
	 * 根据当前1级滚轮的位置，更新当前选中的值
	 */
	private void updateOneLevels() {
		int pCurrent = mViewOne.getCurrentItem();
		// The wheel's items are built from this same array, so a wheel position maps one-to-one to
		// a name.
		mCurrentOneName = mOneNames[pCurrent];		
	}

	
	
	/**
	 * 初始化1级滚轮数据
	 */

	protected void initOneDatas() {
		try {
			List<String> oneList = oneLevels;
			if(oneList!=null && !oneList.isEmpty()){
				// A provisional default; updateOneLevels in setUpData replaces it with the
				// preselected item.
				mCurrentOneName = oneList.get(0);
			}
			
			mOneNames = new String[oneList.size()];
			
			for (int i = 0; i < oneList.size(); i++) {
				mOneNames[i] = oneList.get(i);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.commit_view:
			Intent i = new Intent();
			// Returns the name last stored by updateOneLevels, so unlike the disease picker no
			// lookup is needed.
			i.putExtra("value", mCurrentOneName);
			setResult(RESULT_OK, i);
			this.finish();
			break;
		}
		
	}

}
