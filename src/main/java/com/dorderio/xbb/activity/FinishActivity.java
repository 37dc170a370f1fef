/*
 * Shows a finished order's agent and lets the user rate the service with stars, then sends the
 * rating to the server through client.updateEva. Below 5 stars the user must either pick one of
 * three preset reasons or type a reason; at 5 stars any typed text goes out as comments. The
 * rating listener, the text watcher and onCheckedChanged each recompute whether the submit view is
 * clickable, using the shared fields hasChecked, etText and the current star count. A successful
 * submit, or a launch with orderStatus 2, swaps the form for a read-only panel showing the grade.
 * Presses outside the focused EditText hide the soft keyboard.
 */
package com.dorderio.xbb.activity;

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
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.CancelOrderHandler;
import com.dorderio.xbb.model.Order;
import com.dorderio.xbb.model.Reason;
import com.dorderio.xbb.util.StoreUtils;
import com.dorderio.xbb.widget.MyRatingBar;
import com.dorderio.xbb.widget.SmallRatingBar;

public class FinishActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	private MyRatingBar ratingBar;
	private TextView topTitle;	//标题
	private View back;	//返回按钮
	private TextView agentName;
	private TextView orderNumberTv;
	private TextView tvContent;
	private ImageView personImage;
	private RadioButton rb1, rb2, rb3;
	private TextView tvFinish1, tvFinish2, tvFinish3;
	private TextView tvFinishCommit;
	private View llFinishBefore, llFinishAfter;
	private EditText etFinish;
	private SmallRatingBar smallRatingBar;
	private Order order;
	/**
	 * Set true when any preset reason radio is checked; goneRb clears it when the text field gains
	 * focus, so a preset and typed text never both count.
	 */
	private boolean hasChecked;
	private ImageView ivBackLaucher;
	/**
	 * Last text seen by the watcher; the rating listener reads it to decide whether a rating below
	 * 5 may be submitted.
	 */
	private String etText;
	private View llNoStar;
	private Reason reason;
	/**
	 * True once the read-only panel is shown; from then on onTouchEvent stops hiding the keyboard.
	 */
	private boolean ifAfter;
	private int orderStatus;	//如果是2表示已经评价过了
	/**
	 * Grade drawn in the read-only panel when the screen opens on an already rated order; defaults
	 * to 5 if the extra is missing.
	 */
	private int sGrade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finish_info);
		
		Intent i = getIntent();
		order = (Order) i.getSerializableExtra("order");
		reason = StoreUtils.getReason(prefs);
		// Defaults to 1 when the extra is absent, so the rating form is shown.
		orderStatus = i.getIntExtra("orderStatus", 1);
		sGrade = i.getIntExtra("grade", 5);
		init();
		
		// Must run after init, because it uses the panels and small rating bar that init looks up.
		up();
	}

	private void up() {
		if(orderStatus == 2){	//表示已经评价过了
			llFinishBefore.setVisibility(View.GONE);
			llFinishAfter.setVisibility(View.VISIBLE);
			smallRatingBar.setRating(sGrade);
			ifAfter = true;
		}
		
	}

	private void init() {
		personImage = (ImageView) findViewById(R.id.person_head_info);
		agentName = (TextView) findViewById(R.id.agent_name);
		orderNumberTv = (TextView) findViewById(R.id.tv_order_number);
		
		agentName.setText(order.getAgentName() + " " + "医疗服务师");
		orderNumberTv.setText("服务了" + order.getAgentNumber() + "名患者");
		
		// The avatar request is made only for a non-empty URL; ico_headpic is shown both while
		// loading and on error.
		if(order.getAgentImageUrl() != null && !order.getAgentImageUrl().equals("")){
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(personImage, R.drawable.ico_headpic, R.drawable.ico_headpic);
			mImageLoader.get(order.getAgentImageUrl(), listener);
		}
		
		tvContent = (TextView) findViewById(R.id.tv_content);
		if(order != null && order.getContent() != null){
			tvContent.setText(Html.fromHtml(order.getContent()));
		}
		back = findViewById(R.id.common_btn_left);
		back.setOnClickListener(this); // back
		
		topTitle = (TextView) findViewById(R.id.top_title);
		topTitle.setText("评价");
		
		ivBackLaucher = (ImageView) findViewById(R.id.iv_back_laucher);
		ivBackLaucher.setOnClickListener(this);
		
		rb1 = (RadioButton) findViewById(R.id.finish_rb1);
		rb2 = (RadioButton) findViewById(R.id.finish_rb2);
		rb3 = (RadioButton) findViewById(R.id.finish_rb3);
		
		rb1.setOnCheckedChangeListener(this);
		rb2.setOnCheckedChangeListener(this);
		rb3.setOnCheckedChangeListener(this);
		
		tvFinish1 = (TextView) findViewById(R.id.tv_finish1);
		tvFinish2 = (TextView) findViewById(R.id.tv_finish2);
		tvFinish3 = (TextView) findViewById(R.id.tv_finish3);
		
		tvFinishCommit = (TextView) findViewById(R.id.tv_finish_commit);
		tvFinishCommit.setOnClickListener(this);
		// Submit starts disabled; only the rating, text and radio handlers below enable it.
		tvFinishCommit.setClickable(false);
		
		llFinishBefore = findViewById(R.id.ll_finish_before);
		llFinishAfter = findViewById(R.id.ll_finish_after);
		
		smallRatingBar = (SmallRatingBar) findViewById(R.id.smallRatingBar);
		ratingBar = (MyRatingBar) findViewById(R.id.ratingBar);
		
		llNoStar = findViewById(R.id.ll_no_star);
		
		etFinish = (EditText) findViewById(R.id.et_finish);
		// Without stored reasons the preset section stays hidden, and the rating listener never
		// shows it, so a low rating then needs typed text.
		if(reason == null){
			llNoStar.setVisibility(View.GONE);
		}else{
			tvFinish1.setText(reason.getFinishReason1());
			tvFinish2.setText(reason.getFinishReason2());
			tvFinish3.setText(reason.getFinishReason3());
		}
		
		etFinish.addTextChangedListener(watcher);
		etFinish.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the field unchecks every preset reason and darkens the text; losing
				// focus turns it pale again.
				if (hasFocus) {
					if(hasChecked){
						etFinish.setTextColor(Color.parseColor("#212121"));
						goneRb();
					}
				}else{
					etFinish.setTextColor(Color.parseColor("#e0e0e0"));
				}
			}
		});
		
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				//收起键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				View focus = getCurrentFocus();
				if (focus != null) {
					imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				// Five stars need no reason, so submit is enabled at once and the preset section
				// is hidden.
				if(rating >= 5){
					llNoStar.setVisibility(View.GONE);
					etFinish.setHint("其它意见和建议");
					tvFinishCommit.setBackgroundResource(R.drawable.set_back_gray);
					tvFinishCommit.setClickable(true);
				}else{
					if(reason != null){
						llNoStar.setVisibility(View.VISIBLE);
					}

					etFinish.setHint("其它原因");
					
					// Below 5 stars, submit needs a checked preset or typed text; e.g. 3 stars, no
					// radio and empty text leaves it disabled.
					if(hasChecked || (etText != null && !etText.equals(""))){
						tvFinishCommit.setBackgroundResource(R.drawable.set_back_gray);
						tvFinishCommit.setClickable(true);
					}else{
						tvFinishCommit.setBackgroundResource(R.drawable.back_gray);
						tvFinishCommit.setClickable(false);
					}
				}
				
				// Zero stars overrides the branch above, which could have enabled submit from a
				// checked preset or typed text.
				if(rating == 0){
					tvFinishCommit.setBackgroundResource(R.drawable.back_gray);
					tvFinishCommit.setClickable(false);
				}
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("xbb_tag", "onTouchEvent ifAfter : " + ifAfter);
		// Reached only for touches that no view consumed, since dispatchTouchEvent falls back
		// here.
		if(!ifAfter){
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if (imm != null && focus != null) {
		        imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On press, the keyboard is hidden when the touch lies outside the focused EditText, then
        // the event is dispatched as usual; other actions go to the window first and come to
        // onTouchEvent only if unconsumed.
        if (ev.getAction()==MotionEvent.ACTION_DOWN){

            View v = getCurrentFocus();

            if (isShouldHideInput(v, ev)){

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                if (imm != null){

                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent( ev );
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)){
            return true;
        }
        return onTouchEvent(ev);
    }


    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * on-screen box. E.g. a field at left 40, top 300, 600 wide and 100 high covers x 40 to 640
     * and y 300 to 400; a touch at (50, 450) returns true. A point exactly on an edge counts as
     * outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {

        if (v != null && (v instanceof EditText)) {

            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            Log.i("xbb_tag", "left : " + left);
            Log.i("xbb_tag", "top : " + top);
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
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
	
	/**
	 * Keeps etText in sync. Non-empty text enables submit only when the rating is above zero.
	 * Empty text disables it unless a preset is checked or the rating is 5.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			etText = etFinish.getText().toString();
			if(etText != null && etText.length() > 0){
				// Non-empty text enables submit only with at least one star; otherwise the current
				// state is left as it is.
				if(ratingBar.getRating() > 0){
					tvFinishCommit.setBackgroundResource(R.drawable.set_back_gray);
					tvFinishCommit.setClickable(true);
				}
			}else{
				// Empty text disables submit only if neither a checked preset nor 5 stars still
				// makes the form valid.
				if(!hasChecked && ratingBar.getRating() < 5){
					tvFinishCommit.setBackgroundResource(R.drawable.back_gray);
					tvFinishCommit.setClickable(false);
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private void finishOrder() {
		RequestParams params = new RequestParams();
		params.add("order_id", ""+order.getOrderId());
		// Fractional ratings are truncated, e.g. 4.5 is sent as "4".
		params.add("grade", ""+(int)ratingBar.getRating());
		
		// Five stars send the typed text as comments, even when empty; otherwise the first checked
		// radio sends type 1 to 3, and with none checked the typed text is sent as the reason.
		if(ratingBar.getRating() >= 5){
			etText = etFinish.getText().toString();
			params.add("comments", etText);
		}else{
			if(rb1.isChecked()){
				params.add("agent_bad_review_type", "1");
			}else if(rb2.isChecked()){
				params.add("agent_bad_review_type", "2");
			}else if(rb3.isChecked()){
				params.add("agent_bad_review_type", "3");
			}else{
				etText = etFinish.getText().toString();
				params.add("agent_bad_review_reason", etText);
			}
		}
		
		// The grade is captured now, so the read-only bar shows the value that was submitted.
		client.updateEva(params, getCancelOrderHandler(ratingBar.getRating()));
	}
	
	private CancelOrderHandler getCancelOrderHandler(final float grade) {
		// The progress dialog opens in onStart and closes in onFinish; on errors only a toast is
		// shown and the form stays, so the user can submit again.
		return new CancelOrderHandler() {
			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}

			@Override
			public void onSuccess() {
				Toast.makeText(FinishActivity.this, "评价完成", Toast.LENGTH_SHORT).show();
				
				smallRatingBar.setRating(grade);
				llFinishBefore.setVisibility(View.GONE);
				llFinishAfter.setVisibility(View.VISIBLE);
				ifAfter = true;
			}

			@Override
			public void onNetError() {
				Toast.makeText(FinishActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				Toast.makeText(FinishActivity.this, "评价失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}
		};
	}
	
	private void goneRb() {
		// Each setChecked(false) calls back into onCheckedChanged with false, which does nothing.
		rb1.setChecked(false);
		rb2.setChecked(false);
		rb3.setChecked(false);
		
		hasChecked = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.i("ymkd", "isChecked : " + isChecked);
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.finish_rb1:
				Log.i("ymkd", "finish_rb1 isChecked : " + isChecked);
				rb2.setChecked(false);
				rb3.setChecked(false);
				break;
			case R.id.finish_rb2:
				Log.i("ymkd", "finish_rb2 isChecked : " + isChecked);
				rb1.setChecked(false);
				rb3.setChecked(false);
				break;
			case R.id.finish_rb3:
				Log.i("ymkd", "finish_rb3 isChecked : " + isChecked);
				rb1.setChecked(false);
				rb2.setChecked(false);
				break;
			default:
				break;
			}
			
			hasChecked = true;
			// A preset makes the form valid only once at least one star is set.
			if(ratingBar.getRating() > 0){
				tvFinishCommit.setBackgroundResource(R.drawable.set_back_gray);
				tvFinishCommit.setClickable(true);
			}
			
			// Clearing focus runs the focus listener's pale-text branch before the keyboard is
			// hidden.
			etFinish.clearFocus();
			//收起键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if (imm != null && focus != null) {
		        imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The launcher icon opens MainActivity and closes this screen; the back button only closes
		// it.
		case R.id.iv_back_laucher:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case R.id.tv_finish_commit:
			finishOrder();
			break;
		case R.id.common_btn_left:
			finish();
			break;
		default:
			break;
		}
	}
}
