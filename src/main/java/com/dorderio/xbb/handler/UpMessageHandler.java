package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.parser.DataParser;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a single-message reply into onSuccess(message), onFailure or onNetError.
 */
public abstract class UpMessageHandler extends JsonHttpResponseHandler {


    public UpMessageHandler() {
        super("UTF-8");
    }

    public UpMessageHandler(String encoding) {
        super(encoding);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
        Log.i("ymkd", "order response : " + response.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.has("success")) {
                                String status = response.getString("success");
                                // Read before the status check; a reply without error_code throws,
                                // so no callback runs even on success.
                                String error_code = response.getString("error_code");
                                if (status.equals("true")) {
                                    onSuccess(DataParser.parserSingleMessages(response));
                                } else {
                                    onFailure(error_code);
                                }
                            } else {
                                onFailure(null);
                            }
                        } catch (JSONException e) {
                            // Only printed, parser JSONExceptions included; the caller hears
                            // nothing.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    public abstract void onSuccess(ConsultMessage consultMessage);

    /**
     * Gets the server's error_code, or null when success was absent.
     */
    public abstract void onFailure(String errorr_code);

    /**
     * An error body parsed as a JSON array is dropped with no callback.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Only status 0 is reported; other HTTP failures give no callback.
        if(statusCode==0){
            onNetError();
        }
    }

    public abstract void onNetError();

}
