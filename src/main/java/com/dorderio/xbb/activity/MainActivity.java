/*
 * Hosts a four-tab home screen and swaps each tab's icon between an unselected row and a selected
 * row of drawables as the selection moves. On creation it also reads the JPush registration id and
 * sends it to the server, ignoring the reply. Back has to be pressed twice within two seconds to
 * exit. If the launching intent's "tag" extra is 1, the screen returns to the first tab on resume.
 */
package com.dorderio.xbb.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.StatusHandler;

public class MainActivity extends BaseActivity {
	private TabHost tabHost;
	/**
	 * Index of the tab whose icon is currently highlighted. It starts at 0 because initViews
	 * highlights the first tab.
	 */
	private int iTabIndex = 0;
	/**
	 * Row 0 holds unselected icons and row 1 holds selected ones. The columns follow the order in
	 * which initViews adds the tabs, so a tab's index selects its icons.
	 */
	private int[][] iTab;
	private final int baseLength = 4;

	public MainActivity() {
		this.iTab = new int[][] {
				{ R.drawable.home_np, R.drawable.hos_np,R.drawable.acc_np, R.drawable.mine_np },
				{ R.drawable.home_p,R.drawable.hos_p, R.drawable.acc_p, R.drawable.mine_p }, };

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		initViews();
        initRegistrationID();
	}

    private void initRegistrationID(){
        registrationId = JPushInterface.getRegistrationID(this);
        Log.i("xbb_tag", "main registrationId : "+registrationId);
        setRegistrationID();
    }

    private void setRegistrationID(){
        RequestParams params = new RequestParams();
        params.add("push_id",registrationId);
        client.setJpushId(params,getStatusHandler());
    }

    private StatusHandler getStatusHandler(){

        return new StatusHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
            }

            @Override
            public void onNetError() {
            }
        };
    }

	private void initViews() {
		RelativeLayout[] rl = new RelativeLayout[baseLength];

		for (int i = 0; i < baseLength; i++) {

			rl[i] = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.bottom_tab, null);
			((ImageView) rl[i].findViewById(R.id.iv_bottom_tab))
					.setImageResource(iTab[0][i]);
			// Tab 0 is the one shown first, so it gets its selected icon; the other tabs start
			// unselected.
			switch (i) {
				case 0:
					rl[i] = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.bottom_tab, null);
					((ImageView) rl[i].findViewById(R.id.iv_bottom_tab)).setBackgroundResource(iTab[1][i]);
					break;
				default:
					rl[i] = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.bottom_tab, null);
					((ImageView) rl[i].findViewById(R.id.iv_bottom_tab)).setBackgroundResource(iTab[0][i]);
					break;
			}
		}

		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator(rl[0])
				.setContent(R.id.fm_home));	
		tabHost.addTab(tabHost.newTabSpec("hos").setIndicator(rl[1])
				.setContent(R.id.fm_hos));
		tabHost.addTab(tabHost.newTabSpec("acc").setIndicator(rl[2])
				.setContent(R.id.fm_acc));
		tabHost.addTab(tabHost.newTabSpec("mine").setIndicator(rl[3])
				.setContent(R.id.fm_mine));	
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Resets the previously selected tab before recording the new one. Moving from tab
				// 0 to tab 2 sets child 0 to iTab[0][0], then iTabIndex becomes 2 and the new
				// tab's view gets iTab[1][2].
				View v = tabHost.getTabWidget().getChildAt(iTabIndex);
				((ImageView) v.findViewById(R.id.iv_bottom_tab))
						.setBackgroundResource(iTab[0][iTabIndex]);
				v = tabHost.getCurrentTabView();
				iTabIndex = tabHost.getCurrentTab();
				((ImageView) v.findViewById(R.id.iv_bottom_tab))
						.setBackgroundResource(iTab[1][iTabIndex]);
			}
		});

	}
	
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press always shows the prompt. After a press at
			// 10000 ms, a second press at 11500 ms exits, while one at 12500 ms only shows the
			// prompt again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
	    super.onResume();
		// Any other value, including the default 0 when the extra is missing, leaves the current
		// tab as it is.
		int tag = getIntent().getIntExtra("tag", 0);
		if(tag == 1) {
			tabHost.setCurrentTab(0);
		}

	}
}
