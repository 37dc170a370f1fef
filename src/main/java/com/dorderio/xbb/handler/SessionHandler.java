package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a session reply into onSuccess(sess_id, verify_url), onFailure or onNetError.
 */
public abstract class SessionHandler extends JsonHttpResponseHandler {


    public SessionHandler() {
        super("UTF-8");
    }

    public SessionHandler(String encoding) {
        super(encoding);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
        // The response carries the session id, so its body is not logged
        Log.i("ymkd", "data received");
        new Thread(new Runnable() {
            @Override
            public void run() {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.has("success")) {
                                String status = response.getString("success");
                                String error_code = response.optString("error_code");
                                if (status.equals("true")) {
                                    // Both sess_id and verify_url must be present; missing either
                                    // throws, so onFailure("") runs.
                                    onSuccess(response.getString("sess_id"),response.getString("verify_url"));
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

    public abstract void onSuccess(String sess_id,String verify_url);

    /**
     * Gets the server's error_code ("" if it has none or the reply can't be read), the HTTP error
     * status, or null when success was absent.
     */
    public abstract void onFailure(String errorCode);

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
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
