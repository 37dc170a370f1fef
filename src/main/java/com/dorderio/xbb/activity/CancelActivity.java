/*
 * Shows an order's cancellation screen. It offers a form where the user picks one of three stored
 * preset reasons or types their own, and a summary once the order is canceled. onCreate reads the
 * order and status from the launching intent and the presets from prefs. init then binds the
 * views, and up switches to the summary when the status is already 2. The radio listener, focus
 * listener and text watcher share hasChecked to switch between a preset and a typed reason and to
 * enable the commit button. Submitting sends the choice through client.cancelOrder, and the
 * handler shows the summary on success.
 */
package com.dorderio.xbb.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.CancelOrderHandler;
import com.dorderio.xbb.model.Order;
import com.dorderio.xbb.model.Reason;
import com.dorderio.xbb.util.StoreUtils;

/** 
 * 订单取消界面
 */
public class CancelActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private View back;
	private View quxiaoyuanyin ;
	private TextView topTitle;
	/** 
	 * tvContent ：Order type content
	 */  
	private TextView tvContent;
	private TextView tvUserCancel;
	private TextView tvCancel1;
	private TextView tvCancel2;
	private TextView tvCancel3;
	private TextView tvCancelCommit;
	private EditText etCancel;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	private View llCancelBefore;
	private View llCancelAfter;
	private LinearLayout llTvRb;
	private ImageView ivBackLaucher;
	private ImageView personImage;
	private LinearLayout rlFirst;
	/**
	 * Text of the reason last submitted, kept so onSuccess can show it in the summary.
	 */
	private Reason reason;
	private String reasonText;
	/** 
	 * hasChecked：用户点中的RadioButton的状态
	 */  
	private boolean hasChecked;
	/**
	 * True once the summary is shown, either on entry with status 2 or after a successful cancel;
	 * it stops onTouchEvent from hiding the keyboard.
	 */
	private boolean ifAfter;
	private Order order;
	private int orderStatus;
	/**
	 * Latest typed reason, refreshed by the watcher on each edit and again at submit time.
	 */
	private String etText;
	private TextView agentName;
	private TextView orderNumberTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancel_info);
		Intent intent = getIntent();
		order = (Order) intent.getSerializableExtra("order");
		// Defaults to 1 when absent; up treats only 2 as already canceled.
		orderStatus = intent.getIntExtra("orderStatus", 1);
		reason = StoreUtils.getReason(prefs);
		// init must run before up, since up uses views that init looks up.
		init();
		up();
		
	}

	/** 
	 * 配置各个view
	 */  
	private void init() {
		personImage = (ImageView) findViewById(R.id.person_head_info);
		agentName = (TextView) findViewById(R.id.agent_name);
		orderNumberTv = (TextView) findViewById(R.id.tv_order_number);
		agentName.setText(order.getAgentName()  + " " +"医疗服务师");
		orderNumberTv.setText("服务了" + order.getAgentNumber() + "名患者");
		// Only a non-empty URL starts a load; the head icon is used both while loading and on
		// error.
		if (order.getAgentImageUrl() != null && !order.getAgentImageUrl().equals("")) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(personImage, R.drawable.ico_headpic, R.drawable.ico_headpic);
			mImageLoader.get(order.getAgentImageUrl(), listener);
		}
		back = findViewById(R.id.common_btn_left);
		back.setOnClickListener(this);
		quxiaoyuanyin = findViewById(R.id.tv_quxiaoyuanyin);
		topTitle = (TextView) findViewById(R.id.top_title);
		topTitle.setText("取消订单");
		tvContent = (TextView) findViewById(R.id.tv_content);
		
		if (order != null && order.getContent() != null) {
			tvContent.setText(Html.fromHtml(order.getContent()));
		}
		llCancelBefore = findViewById(R.id.ll_cancel_before);
		llCancelAfter = findViewById(R.id.ll_cancel_after);
		llTvRb = (LinearLayout)findViewById(R.id.ll_tv_rb);
		ivBackLaucher = (ImageView)findViewById(R.id.iv_back_laucher);
		rlFirst = (LinearLayout)findViewById(R.id.rl_first);
		tvUserCancel = (TextView)findViewById(R.id.user_cancel_tv);
		tvCancel1 = (TextView)findViewById(R.id.cancel_tv1);
		tvCancel2 = (TextView)findViewById(R.id.cancel_tv2);
		tvCancel3 = (TextView)findViewById(R.id.cancel_tv3);
		tvCancelCommit = (TextView)findViewById(R.id.tv_cancel_commit);
		etCancel = (EditText)findViewById(R.id.et_cancel);
		rb1 = (RadioButton)findViewById(R.id.cancel_rb1);
		rb2 = (RadioButton)findViewById(R.id.cancel_rb2);
		rb3 = (RadioButton)findViewById(R.id.cancel_rb3);
		tvCancelCommit.setOnClickListener(this);
		// The button stays disabled until a preset is checked or text is typed.
		tvCancelCommit.setClickable(false);
		rb1.setOnCheckedChangeListener(this);
		rb2.setOnCheckedChangeListener(this);
		rb3.setOnCheckedChangeListener(this);
		ivBackLaucher.setOnClickListener(this);
		
		// With no stored reasons the preset rows are hidden, leaving only the text field.
		if (reason == null) {
			llTvRb.setVisibility(View.GONE);
		} else {
			tvCancel1.setText(reason.getCancelReason1());
			tvCancel2.setText(reason.getCancelReason2());
			tvCancel3.setText(reason.getCancelReason3());
		}

		etCancel.addTextChangedListener(watcher);
		etCancel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the text field after picking a preset unchecks the preset and darkens
				// the text, so the typed reason becomes the one submitted; losing focus greys the
				// text.
				if (hasFocus) {
					if(hasChecked) {
						etCancel.setTextColor(Color.parseColor("#212121"));
						goneRb();
					}
				} else {
					etCancel.setTextColor(Color.parseColor("#e0e0e0"));
				}
			}
		});
	}

	/** 
	 * 订单已取消时显示取消后的界面
	 */  
	private void up() {
		// Status 2 shows the canceled summary instead of the form; the agent's reason label
		// appears only when that reason is non-empty.
		if (orderStatus == 2) {
			llCancelBefore.setVisibility(View.GONE);
			llCancelAfter.setVisibility(View.VISIBLE);
			agentCancelReason = order.getCancelReason();
			if ((agentCancelReason != null) && (!agentCancelReason.equals(""))) {
				quxiaoyuanyin.setVisibility(View.VISIBLE);
				tvUserCancel.setText(agentCancelReason);
			}
			
			ifAfter = true;
		}
		
	}

	private String agentCancelReason;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("xbb_tag", "onTouchEvent ifAfter : " + ifAfter);
		// Hides the keyboard for whichever view has focus, but only while the form is shown.
		if (!ifAfter) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if (imm != null && focus != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the keyboard is hidden if the focused EditText was not touched, then the
		// event is dispatched normally. Other actions go to the window first and reach
		// onTouchEvent only when no view handles them.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	
	/**
	 * 判断点击位置是否在输入框之外，以决定是否隐藏软键盘
	 * @param view
	 * @param event
	 * @return
	 */
	public  boolean isShouldHideInput(View view, MotionEvent event) {
		// Compares the touch point with the EditText's box in window coordinates. For example, a
		// field at left 40, top 300, sized 600 by 100 spans x 40 to 640 and y 300 to 400. A touch
		// at (100, 350) returns false and one at (100, 500) returns true. Points on the edges
		// count as outside, and a null or non-EditText focus returns false.
		if ((view != null) && (view instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			view.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			Log.i("xbb_tag","left : " + left);
			Log.i("xbb_tag","top : " + top);
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void goneRb() {
		rb1.setChecked(false);
		rb2.setChecked(false);
		rb3.setChecked(false);
		// Unchecking fires onCheckedChanged with false, which does nothing, so hasChecked must be
		// reset here.
		hasChecked = false;
	}
	

	/** 
	 * 取消订单
	 */  
	private void cancelRegisterOrder() {
		RequestParams params = new RequestParams();
		// Checks run rb1, rb2, rb3, then the text field, so a checked preset wins over any typed
		// text. A preset sends only cancel_type, and typed text sends only reason.
		if (rb1.isChecked()) {
			params.add("cancel_type", "1");
			reasonText = tvCancel1.getText().toString();
		} else if (rb2.isChecked()){
			params.add("cancel_type", "2");
			reasonText = tvCancel2.getText().toString();
		} else if (rb3.isChecked()){
			params.add("cancel_type", "3");
			reasonText = tvCancel3.getText().toString();
		} else {
			etText = etCancel.getText().toString();
			reasonText = etText;
			params.add("reason", etText);
		}
		// The order id is sent as a string.
		params.add("order_id", "" + order.getOrderId());
		client.cancelOrder(params, getCancelOrderHandler());
	}
	
	private CancelOrderHandler getCancelOrderHandler() {
		return new CancelOrderHandler() {
			// The progress dialog opens on start and is closed in onFinish, whatever the outcome.
			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}
			
			@Override
			public void onSuccess() {
				// Switches to the summary with the submitted reason. Net errors and failures only
				// show a toast and leave the form in place for another try.
				Toast.makeText(CancelActivity.this, "取消订单成功", Toast.LENGTH_SHORT).show();
				llCancelBefore.setVisibility(View.GONE);
				llCancelAfter.setVisibility(View.VISIBLE);
				quxiaoyuanyin.setVisibility(View.VISIBLE);
				tvUserCancel.setText(reasonText);
				rlFirst.setVisibility(View.VISIBLE);
				ifAfter = true;
			}
			
			@Override
			public void onNetError() {
				Toast.makeText(CancelActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String code) {
				Toast.makeText(CancelActivity.this, "取消订单失败", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.tv_cancel_commit :
			cancelRegisterOrder();
			break;
			case R.id.iv_back_laucher:
				// Returns to MainActivity with tag 1 and closes this screen.
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent);
				finish();
				break;
			case R.id.common_btn_left:
				finish();
				break;
			default:
				break;
		}
	}
	
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.i("ymkd", "isChecked : " + isChecked);
		// Only a newly checked button acts here. The other two are unchecked by hand, which
		// re-enters this method with false, and that call is ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.cancel_rb1:
				Log.i("ymkd", "cancel_rb1 isChecked : " + isChecked);
				rb2.setChecked(false);
				rb3.setChecked(false);

				break;
			case R.id.cancel_rb2:
				Log.i("ymkd", "cancel_rb2 isChecked : " + isChecked);
				rb1.setChecked(false);
				rb3.setChecked(false);
				break;
			case R.id.cancel_rb3:
				Log.i("ymkd", "cancel_rb3 isChecked : " + isChecked);
				rb1.setChecked(false);
				rb2.setChecked(false);
				break;
			}

			hasChecked = true;
			tvCancelCommit.setBackgroundResource(R.drawable.set_back_gray);
			tvCancelCommit.setClickable(true);
			// Clearing focus from the text field fires its focus listener, which greys the typed
			// text, and then the keyboard is hidden.
			etCancel.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if (imm != null && focus != null) {
				imm.hideSoftInputFromWindow(focus
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}
	}
	
	/**
	 * On each edit the whole text is reread. Any text enables commit, while empty text disables it
	 * only when no preset is checked; for example, deleting the last character after picking rb2
	 * keeps commit enabled.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			etText = etCancel.getText().toString();
			if (etText != null && etText.length() > 0) {
				tvCancelCommit.setBackgroundResource(R.drawable.set_back_gray);
				tvCancelCommit.setClickable(true);
			} else {
				if (!hasChecked) {
					tvCancelCommit.setBackgroundResource(R.drawable.back_gray);
					tvCancelCommit.setClickable(false);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

}
