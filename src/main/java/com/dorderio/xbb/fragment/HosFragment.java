/*
 * Lists hospitals from the server, sorted by pinyin initial, with a letter side bar for jumping,
 * and a tap opens DepartActivity for that hospital. The first load is posted 100 ms after the
 * activity is created; pull-down runs it again, and a network error or failure reposts the same
 * runnable after 5 s, repeating until success or onDestroy removes it. On success each hospital is
 * tagged with its initial, the list is sorted, a new adapter is set, and the old side bar is
 * replaced by one built from the initials present.
 */
package com.dorderio.xbb.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.lib.http.RequestParams;
import com.example.refreashtabview.refreash.PullToRefreshBase;
import com.example.refreashtabview.refreash.PullToRefreshListView;
import com.dorderio.xbb.R;
import com.dorderio.xbb.activity.DepartActivity;
import com.dorderio.xbb.adapter.HosAdapter;
import com.dorderio.xbb.handler.HospitalHandler;
import com.dorderio.xbb.model.Hospital;
import com.dorderio.xbb.widget.CharacterParser;
import com.dorderio.xbb.widget.PinyinComparator;
import com.dorderio.xbb.widget.SideBar;

import java.util.Collections;
import java.util.List;

public class HosFragment extends BaseFragment {
	private View baseView;
	//汉字转换成拼音的类
	private CharacterParser characterParser;
	/**
	 * Holds the last successful response; this same list object is tagged, sorted in place and
	 * handed to the adapter.
	 */
	private List<Hospital> sourceDataList;

	//根据拼音来排列ListView里面的数据类
	private PinyinComparator pinyinComparator;
	private PullToRefreshListView sortListView;
	/**
	 * Main-thread handler shared by the first delayed load and every retry.
	 */
	private Handler handler = new Handler();
	private SideBar sideBar;
	private TextView dialog;
	private HosAdapter adapter;
	private TextView tvMidTitle;
	private FrameLayout frameLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.hos, container, false);
		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("xbb_tag","HosFragment onActivityCreated");
		initViews();
		// The first request takes the same handler path as retries, so one removeCallbacks cancels
		// either.
		handler.postDelayed(runnable, 100);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the load and its 5 s retries once the tab is gone.
		handler.removeCallbacks(runnable);
	}
	
	private void initViews() {
		tvMidTitle = (TextView) baseView.findViewById(R.id.tv_mid_title);
		tvMidTitle.setText("选择医院");
        //实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		
		pinyinComparator = new PinyinComparator();
		frameLayout = (FrameLayout) baseView.findViewById(R.id.fl_layout);
		dialog = (TextView) baseView.findViewById(R.id.dialog);
        
		sortListView = (PullToRefreshListView)baseView.findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows with a negative id, such as list headers, are skipped; otherwise id is used
				// as the index into adapter.
				if(id>=0){
					Hospital hospital=(Hospital) adapter.getItem((int)id);
					Intent intent=new Intent(getActivity(),DepartActivity.class);
					intent.putExtra("hospitalId", hospital.getHospitalId());
					startActivity(intent);
				}
			}
		});
		sortListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getHospitals();
			}
			
			// Pull-up does nothing; only page 1 is ever fetched.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
			
		});
	}
	
	private void getHospitals() {
		Log.i("xbb_tag","getHospitals");
		RequestParams params = new RequestParams();
		params.add("p", "1");
		client.getHospitals(params, getHospitalHandler());
	}
	
	private HospitalHandler getHospitalHandler() {
		return new HospitalHandler() {

			@Override
			public void onFinish() {
				// Stops the pull-to-refresh indicator.
				sortListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(List<Hospital> hospitals) {
				Log.i("xbb_tag","getHospitals onSuccess");
				// Drops the previous bar so repeated refreshes do not stack bars in frameLayout.
				if(sideBar!=null){
					frameLayout.removeView(sideBar);
				}
				// 根据a-z进行排序源数据
				sourceDataList=hospitals;
				// The list is sorted in place, so addData below receives the same list already in
				// sorted order.
				filledData(sourceDataList);
				Collections.sort(sourceDataList, pinyinComparator);
				adapter = new HosAdapter(getActivity(),sourceDataList,mImageLoader);
				sortListView.setAdapter(adapter);
				addData(hospitals);
			}

			@Override
			public void onNetError() {
				// Retries every 5 s with no limit; the runnable checks isAdded before each
				// request.
				handler.postDelayed(runnable, 5000);
			}

			@Override
			public void onFailure(String error) {
				handler.postDelayed(runnable, 5000);
			}
		};
	}
	
	@SuppressLint("DefaultLocale")
	private void addData(List<Hospital> hospitals) {
		if(hospitals!=null){
		    StringBuffer stringBuffer = new StringBuffer();
		    for(int i = 0; i<hospitals.size();i ++ )
		    {
		    	String pinyin = characterParser.getSpelling(hospitals.get(i).getName());
		    	String sortString = pinyin.substring(0, 1).toUpperCase();
		    	if (!sortString.matches("[A-Z]")) {
					sortString="#";
				}
		        if(!stringBuffer.toString().contains( sortString))
		        	stringBuffer.append(sortString);
		    }
		    String indexString = stringBuffer.toString();
			// Splits the collected initials into one-character strings for SideBar.setLetters.
			String[] indexes=new String[indexString.length()];
		    for(int i=0;i<indexString.length();i++){
		    	indexes[i]=indexString.charAt(i) + "";
		    	Log.i("xbb_tag",indexes[i]);
		    }
		    sideBar = new SideBar(getActivity());
		    sideBar.setLetters(indexes);
		    // Fixed width from slide_width, full height, pinned to the right edge of frameLayout.
		    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.getResources().getDimensionPixelSize(R.dimen.slide_width),
		    		FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		    sideBar.setLayoutParams(lp);
		    sideBar.setTextView(dialog);
			sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					//该字母首次出现的位置
					if(adapter!=null){
						// -1 means no row starts with this letter; setSelection on the inner
						// ListView counts header rows, hence the added header count.
						int position = adapter.getPositionForSection(s.charAt(0));
						if(position != -1){
							sortListView.getRefreshableView().setSelection(position + sortListView.getRefreshableView().getHeaderViewsCount());
						}
					}
				}
			});
			frameLayout.addView(sideBar);
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void filledData(List<Hospital> hospitals){
		if(hospitals!=null){
			for(int i = 0; i<hospitals.size();i ++ )
		    {
				String pinyin = characterParser.getSpelling(hospitals.get(i).getName());
				String sortString = pinyin.substring(0, 1).toUpperCase();
				// 正则表达式，判断首字母是否是英文字母
				if(sortString.matches("[A-Z]")){
					hospitals.get(i).setSortLetters(sortString.toUpperCase());
				}else{
					hospitals.get(i).setSortLetters("#");
				}
		    }
		}
	}
	
    /**
     * A single instance serves the first load and all retries, so the handler never holds two
     * different load tasks.
     */
    private Runnable runnable = new Runnable() {
		public void run() {
			// A request still in flight when the tab closed may post this once more.
			if (isAdded()) {
				getHospitals();
			}
    	}
    };
  
}
