/*
 * A one-wheel picker window that shows the department names passed in the "oneLevels" extra and
 * returns the chosen department. onCreate reads the list and the screen width, then initOneDatas
 * fills parallel id and name arrays, the wheel shows the names, and updateOneLevels keeps
 * mCurrentOneId in step with the wheel on every change. The window is centred at full screen
 * width, a stray touch closes it, and the commit view returns the matching department with
 * RESULT_OK.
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
import com.dorderio.xbb.model.Depart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DepartWheelActivity extends BaseActivity implements OnWheelChangedListener, View.OnClickListener {
	/**
	 * 当前一级科室id
	 */
	private String mCurrentOneId;
	/**
	 * 当前二级科室
	 */
	private String mCurrentTwoId;
	/**
	 * 科室id数组
	 */
	private String[] mOneIds;
	/**
	 * 科室名称数组
	 */
	private String[] mOneNames;
	/**
	 * key - 一级科室id value - 二级科室名称数组
	 */
	private Map<String, String[]> mTwoNames = new HashMap<String, String[]>();
	/**
	 * Screen width
	 */
	private int mActivityWindowWidth;

	private WheelView mViewOne;

	private TextView commitView;
	
	/**
	 * Read from the "oneLevels" extra; it is both the source of the wheel data and the list
	 * searched on commit.
	 */
	private List<Depart> oneLevels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_hos_wheel);
		oneLevels = (List<Depart>) getIntent().getSerializableExtra("oneLevels");
		WindowManager wm = this.getWindowManager();
		mActivityWindowWidth = wm.getDefaultDisplay().getWidth();
		// Views must be found before the listener and the data are set, since both use mViewOne;
		// oneLevels is already read at this point.
		setUpViews();
		setUpListener();
		setUpData();
		commitView = (TextView) findViewById(R.id.commit_view);
		commitView.setOnClickListener(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		// The decor view's layout params are edited and reapplied, so the window is centred and as
		// wide as the display width measured in onCreate.
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		lp.width = mActivityWindowWidth;
		getWindowManager().updateViewLayout(view, lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch not consumed by a view in the window closes the picker without setting a
		// result, so the caller receives RESULT_CANCELED.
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
		// Records the id under the wheel's initial position before the user scrolls.
		updateOneLevels();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewOne) {
			updateOneLevels();
		}
	}

	private void updateOneLevels() {
		int pCurrent = mViewOne.getCurrentItem();
		// A position past the end of mOneIds, such as position 0 on an empty list, gives a null
		// id.
		mCurrentOneId = pCurrent < mOneIds.length ? mOneIds[pCurrent] : null;
		String[] twoNames = mTwoNames.get(mCurrentOneId);
		if (twoNames == null) {
			twoNames = new String[] {
					"",
			};
		}
	}

	/**
	 * 初始化一级科室
	 */
	protected void initOneDatas() {
		// A null list makes oneList.size() throw; the catch logs it and leaves mOneNames and
		// mOneIds null.
		try {
			List<Depart> oneList = oneLevels;
			if (oneList != null && !oneList.isEmpty()) {
				mCurrentOneId = oneList.get(0).getDiseaseId();
			}

			mOneNames = new String[oneList.size()];
			mOneIds = new String[oneList.size()];
			// Parallel arrays: index i in both refers to the same department, and the wheel
			// position indexes them.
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
		switch (v.getId()) {
		case R.id.commit_view:
			// Linear search by id; the first match is returned. If nothing matches, such as when
			// mCurrentOneId is null, the window stays open and no result is set.
			for (Depart oneLevel : oneLevels) {
				Log.i("xbb_tag", "mCurrentOneId" + mCurrentOneId);
				if (oneLevel.getDiseaseId().equals(mCurrentOneId)) {
					Log.i("xbb_tag", "mCurrentTwoId" + mCurrentTwoId);
					Intent intent = new Intent();
					// The whole Depart is returned under "depart", so it must be storable as an
					// intent extra.
					intent.putExtra("depart", oneLevel);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}
			}
			break;

		default:
			break;
		}
	}

}
