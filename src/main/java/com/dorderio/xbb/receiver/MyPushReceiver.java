/*
 * Handles three push actions from the JPush SDK. A new registration id is sent to the server
 * through setJpushId, and a network error schedules the same send again after five seconds. A
 * received notification yields an id from its extras JSON, then triggers a message fetch that
 * sends the stored timer, saves the returned timer, writes each message to the database and
 * broadcasts the id. An opened notification starts ConsActivity.
 */
package com.dorderio.xbb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.ApiClient;
import com.dorderio.xbb.activity.ConsActivity;
import com.dorderio.xbb.db.DBManager;
import com.dorderio.xbb.handler.MessageHandler;
import com.dorderio.xbb.handler.StatusHandler;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.util.StoreUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息的广播接收者
 * 
 */
public class MyPushReceiver extends BroadcastReceiver {

	/**
	 * prefs and dbManager are reassigned at the start of every onReceive, and the asynchronous
	 * callbacks below read these fields, so they must be set before any request is made.
	 */
	private SharedPreferences prefs;
	/**
	 * Kept in a field so the retry runnable can send the same id again after onReceive has
	 * returned.
	 */
	private String registrationID;
	private DBManager dbManager;
	/**
	 * Bound to the thread that constructs the receiver; used only to schedule the registration
	 * retry.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			setRegistrationID();
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		dbManager = new DBManager(context);
		Bundle bundle = intent.getExtras();
		// The three action checks are separate ifs, but each action string matches at most one of
		// them.
		if (intent.getAction().equals(JPushInterface.ACTION_REGISTRATION_ID)) {//接收注册id
			registrationID = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.i("xbb_tag", "registrationID : " + registrationID);
			setRegistrationID();
		}
		if (intent.getAction().equals(JPushInterface.ACTION_NOTIFICATION_RECEIVED)) {//接收推送消息
			String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			Log.i("xbb_tag", "title : " + title);
			String json = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Log.i("xbb_tag", "json : " + json);
			try {
				// Expects an "ids" key in the extras JSON; malformed JSON or a missing key throws,
				// is only logged, and no fetch happens.
				String id = new JSONObject(json).getString("ids");
				Log.i("xbb_tag", "id : " + id);
				updateDatas(context, id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (intent.getAction().equals(JPushInterface.ACTION_NOTIFICATION_OPENED)) {//点击推送消息
			Intent consIntent = new Intent(context, ConsActivity.class);
			// 从广播中启动Activity需要新的任务栈
			consIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(consIntent);
		}
	}

	/**
	 * 更新消息
	 */
	private void updateDatas(final Context ctx, final String id) {
		ApiClient client = ApiClient.getInstance();
		RequestParams params = new RequestParams();
		// A stored timer is sent as parameter t; when none has been stored, the request goes out
		// without it.
		String timer = StoreUtils.getTimer(prefs);
		if (timer != null)
			params.add("t", timer);
		client.getMessages(params, new MessageHandler() {

			@Override
			public void onSuccess(List<ConsultMessage> messages, String t) {
				// The new timer is saved before messages are checked, so the next fetch sends it
				// even when messages is null.
				StoreUtils.setTimer(prefs, t);
				if (messages != null) {
					for (ConsultMessage message : messages) {
						dbManager.updateMessage(message);
					}
					// Sent only when messages is non-null, carrying the notification's id as
					// consultId.
					Intent intent = new Intent("com.dorderio.xbb.action.msg");
					intent.putExtra("consultId", id);
					ctx.sendBroadcast(intent);
				}
			}

			@Override
			public void onNetError() {
			}

			@Override
			public void onFailure(String errorNo) {
			}

		});
	}

	/**
	 * 设置注册id
	 * 
	 */
	private void setRegistrationID() {
		// Skips null or empty ids, so neither the first call nor a retry sends an empty push_id.
		if (registrationID != null && !registrationID.equals("")) {
			ApiClient client = ApiClient.getInstance();
			RequestParams params = new RequestParams();
			params.add("push_id", registrationID);
			client.setJpushId(params, new StatusHandler() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onNetError() {
					// Only network errors retry, once every 5000 ms until a request completes
					// without one; onFailure ends the attempts.
					handler.postDelayed(runnable, 5000);
				}

				@Override
				public void onFailure(String errorNo) {
				}

			});

		}
	}

}
