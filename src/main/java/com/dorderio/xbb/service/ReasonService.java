/*
 * Fetches a Reason from the server once and stores it in the default SharedPreferences through
 * StoreUtils, then stops. Each failed, errored or empty response schedules checkData again after 5
 * seconds on the Handler. The index counter, raised in onFinish, is compared against 3 in the
 * other callbacks to decide between retrying and giving up with stopSelf. No binding is offered.
 */
package com.dorderio.xbb.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.ApiClient;
import com.dorderio.xbb.handler.ReasonHandler;
import com.dorderio.xbb.model.Reason;
import com.dorderio.xbb.util.StoreUtils;

public class ReasonService extends Service{
    /**
     * Counts requests that reached onFinish across every handler this service creates, and it is
     * never reset while the service lives.
     */
    private int index = 0;

    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkData();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        checkData();
    }

    private void checkData() {
        RequestParams params = new RequestParams();
        // A new ReasonHandler is built for each attempt, but all of them share this service's
        // index field.
        ApiClient.getInstance().updateData(params, getReasonHandler());
    }

    private ReasonHandler getReasonHandler (){
        return new ReasonHandler() {
            @Override
            public void onNetError() {
                if(index>=3){
                    stopSelf();
                }else{
                    handler.postDelayed(runnable,5000);
                }
            }

            @Override
            public void onFailure(String code) {
                if(index>=3){
                    stopSelf();
                }else{
                    handler.postDelayed(runnable,5000);
                }
            }

            @Override
            public void onFinish() {
                index++;
            }

            @Override
            public void onSuccess(Reason reason) {
                // A null reason is treated the same as a failure, so it also retries until the
                // attempt limit is reached.
                if(reason != null){
                    StoreUtils.storeReason(PreferenceManager.getDefaultSharedPreferences(ReasonService.this), reason);
                    stopSelf();
                }else{
                    if(index>=3){
                        stopSelf();
                    }else{
                        handler.postDelayed(runnable,5000);
                    }
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
