/*
 * Shows a centered popup with one wheel listing the Disease entries passed in the "oneLevels"
 * extra, and returns the chosen entry's id. onCreate reads the extras, then runs setUpViews,
 * setUpListener and setUpData in that order, because the listener and the adapter both need the
 * wheel found first. Each scroll calls onChanged, which refreshes mCurrentOneId from the wheel
 * position. Tapping the commit view looks that id up in oneLevels and returns it with the incoming
 * "departId"; a touch no child view consumes closes the popup without setting a result.
 */
package com.dorderio.xbb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorderio.xbb.R;
import com.dorderio.xbb.model.Disease;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 弹出框滚轮选择器
 */
public class WheelActivity extends BaseActivity  implements OnWheelChangedListener,View.OnClickListener{
	
	private TextView commitView;
	/**
	 * Display names, parallel by index to mOneIds; initOneDatas fills both from oneLevels.
	 */
	private String[] mOneNames;

	private String[] mOneIds; // 所有1级ID
	private String mCurrentOneId;
	private String mCurrentTwoId;

	private List<Disease> oneLevels;
	private WheelView mViewOne; // 1级滚轮控件
	
	/**
	 * Read from the default display in onCreate and applied in onAttachedToWindow, so the popup
	 * spans the screen width.
	 */
	private int mActivityWindowWidth; // Activity 的window宽度
	private Map<String, String[]> mTwoNames = new HashMap<String, String[]>();
	
	/**
	 * Passed from the launching intent into the result unchanged.
	 */
	private String departId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_hos_wheel);
		
		Intent intent = getIntent();
		oneLevels = (List<Disease>) intent.getSerializableExtra("oneLevels");
		departId = intent.getStringExtra("departId");
		
		WindowManager wm = getWindowManager();
		mActivityWindowWidth = wm.getDefaultDisplay().getWidth();
		
		setUpViews();
		setUpListener();
		setUpData();
		commitView = (TextView) findViewById(R.id.commit_view);
		commitView.setOnClickListener(this);
	}

	/**
	 * The decor view's layout params exist only once the window is attached, so centering and
	 * width are overridden here rather than in onCreate.
	 */
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		lp.width = mActivityWindowWidth; // 动态设置window的宽度
		getWindowManager().updateViewLayout(view, lp);
	}

	/**
	 * Touches the wheel and the commit view don't consume end up here and close the picker;
	 * returning true marks the event handled.
	 */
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
		// Sets mCurrentOneId from the wheel's starting position, so committing without scrolling
		// still returns an entry.
		updateOneLevels();
		
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewOne) {
			updateOneLevels();
		}
	}

	/**
	 * 根据当前1级滚轮的位置，更新当前1级ID
	 */
	private void updateOneLevels() {
		int pCurrent = mViewOne.getCurrentItem();
		// If the wheel reports a position past the id array, the id becomes null, and commit then
		// finds no match.
		mCurrentOneId = pCurrent < mOneIds.length ? mOneIds[pCurrent] : null;
		String[] m2Names = mTwoNames.get(mCurrentOneId);
		if (m2Names == null) {
			m2Names = new String[] { "" };
		}
	}

	
	
	/**
	 * 初始化1级滚轮数据
	 */

	protected void initOneDatas() {
		try {
			List<Disease> oneList = oneLevels;
			if(oneList!=null && !oneList.isEmpty()){
				// Preselects the first entry's id before the wheel is attached.
				mCurrentOneId = oneList.get(0).getDiseaseId();
			}
			
			mOneNames = new String[oneList.size()];
			mOneIds = new String[oneList.size()];
			
			for (int i = 0; i < oneList.size(); i++) {
				mOneIds[i] = oneList.get(i).getDiseaseId();
				mOneNames[i] = oneList.get(i).getName();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.commit_view:
			Disease result = null;
			// Linear search by id; the first Disease whose id equals mCurrentOneId wins, so
			// duplicate ids resolve to the earliest one.
			for(Disease one : oneLevels){
				Log.i("xbb_tag", "mCurrentOneId" + mCurrentOneId);
				if(one.getDiseaseId().equals(mCurrentOneId)){
					result = one;
					break;
				}
			}
			// When no entry matches, the popup stays open and nothing is returned.
			if(result != null){
					Log.i("xbb_tag", "mCurrentTwoId" + mCurrentTwoId);
			
					Intent i = new Intent();
					i.putExtra("disId", result.getDiseaseId());
					i.putExtra("departId", departId);
					setResult(RESULT_OK, i);
					this.finish();
					
			}
		}
		
	}

}
