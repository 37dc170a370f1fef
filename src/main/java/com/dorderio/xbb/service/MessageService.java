/*
 * Polls the server for consultation messages once a user is signed in, and writes each returned
 * message to the local database through DBManager. The timer string from each successful response
 * is saved, and it is sent back as the "t" parameter on the next request. updateDatas runs from
 * onCreate and is re-posted on the Handler every 3 seconds while no user is set or when a request
 * fails. The service stops itself only after a success that carries a non-null message list, and
 * it offers no binding.
 */
package com.dorderio.xbb.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.ApiClient;
import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.db.DBManager;
import com.dorderio.xbb.handler.MessageHandler;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.util.StoreUtils;

import java.util.List;

public class MessageService extends Service {
    /**
     * Handler() attaches to the looper of the thread that builds the service, which is the main
     * thread, so the retry runnable and updateDatas run there.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            updateDatas();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("xbb_tag", "messageService_oncreate");
        updateDatas();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Waits for CustomApplication.user before doing any network work, so starting the service
     * before sign-in just loops on the 3-second delay until a user appears.
     */
    private void updateDatas() {
        Log.i("xbb_tag", "messageService_update_start");
        if (CustomApplication.user == null) {
            handler.postDelayed(runnable, 3000);
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            RequestParams params = new RequestParams();
            // The stored timer comes from the previous successful response, so a first run with
            // nothing stored sends no "t" parameter.
            String timer = StoreUtils.getTimer(prefs);
            if (timer != null) {
                params.add("t", timer);
            }
            Log.i("xbb_tag", "messageService_update");
            ApiClient.getInstance().getMessages(params, new MessageHandler() {
                @Override
                public void onSuccess(List<ConsultMessage> messages, String timer) {
                    Log.i("xbb_tag", "messageService_success");
                    Log.i("xbb_tag", "messages : " + messages);
                    // The timer is saved before the list is checked, so even a response with null
                    // messages moves the stored timer forward.
                    StoreUtils.setTimer(prefs, timer);
                    if (messages != null) {
                        for (ConsultMessage consultMessage : messages) {
                            Log.i("xbb_tag", "service cid : " + consultMessage.getConsultId());
                            // Each message gets its own DBManager built on this service as
                            // context.
                            DBManager dbManager = new DBManager(MessageService.this);
                            dbManager.updateMessage(consultMessage);
                        }
                        // Stopping sits inside the null check, so a success with null messages
                        // neither stops the service nor schedules another poll.
                        stopSelf();
                    }
                }

                @Override
                public void onNetError() {
                    // Network errors and server failures retry without limit, 3 seconds apart.
                    handler.postDelayed(runnable, 3000);
                }

                @Override
                public void onFailure(String code) {
                    handler.postDelayed(runnable, 3000);
                }
            });
        }
    }
}
