/*
 * Reports whether a request that the server acknowledges with a success flag went through:
 * onSuccess gets no data, onFailure gets a code string, and onNetError marks a reply that never
 * arrived. Only the success and error_code fields of a JSON object body are read. Each failure
 * overload from the base class ends in the JSONObject one, which turns the HTTP status into
 * onNetError or onFailure.
 */
package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatusHandler extends JsonHttpResponseHandler {


    public StatusHandler() {
        super("UTF-8");
    }

    public StatusHandler(String encoding) {
        super(encoding);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
        // Logs the complete body before any check, so even a reply without success is written to
        // the log first.
        Log.i("ymkd", "order response : " + response.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.has("success")) {
                                // Compared as text: a boolean true or the string "true" both give
                                // onSuccess, while "True", "1" or false give onFailure with
                                // error_code.
                                String status = response.getString("success");
                                String error_code = response.optString("error_code");
                                if (status.equals("true")) {
                                    // No other field is read, so any extra content in a successful
                                    // body is ignored.
                                    onSuccess();
                                } else {
                                    onFailure(error_code);
                                }
                            }else {
                                onFailure(null);
                            }
                        } catch (JSONException e) {
                            // A reply that can't be read is reported as a plain failure.
                            e.printStackTrace();
                            onFailure("");
                        }
                    }
                });
            }
        }).start();
    }

    public abstract void onSuccess();

    /**
     * Gets the server's error_code ("" if it has none or the reply can't be read), the HTTP error
     * status, or null when success was absent.
     */
    public abstract void onFailure(String errorCode);

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        // The array body is discarded and only the status travels on, e.g. 404 with an array body
        // becomes onFailure("404").
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Status 0 (no response) reaches onNetError; an HTTP error status reaches onFailure as
        // its number, e.g. "500".
        if(statusCode==0){
            onNetError();
        }else{
            onFailure(String.valueOf(statusCode));
        }
    }

    public abstract void onNetError();

}
