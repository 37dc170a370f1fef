package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an upload reply into onSuccess(url), onFailure or onNetError.
 */
public abstract class UpVoiceHandler extends JsonHttpResponseHandler {


    public UpVoiceHandler() {
        super("UTF-8");
    }

    public UpVoiceHandler(String encoding) {
        super(encoding);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
        Log.i("ymkd", "response : " + response.toString());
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
                                    if (response.has("data")) {
                                        // Throws if data is not a JSON object, which ends with no
                                        // callback.
                                        JSONObject data = response.getJSONObject("data");
                                        if (data.has("url")) {
                                            onSuccess(data.getString("url"));
                                        } else {
                                            // An empty code marks a success reply without a url,
                                            // apart from null and the server's own codes.
                                            onFailure("");
                                        }
                                    } else {
                                        onFailure("");
                                    }
                                } else {
                                    onFailure(error_code);
                                }
                            } else {
                                onFailure(null);
                            }
                        } catch (JSONException e) {
                            // Only printed; the caller gets no callback.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    public abstract void onSuccess(String url);

    /**
     * Gets the server's code, "" when data or url is missing, or null when success was absent.
     */
    public abstract void onFailure(String errorr_code);

    public abstract void onNetError();

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Only status 0 is reported; other HTTP failures give no callback.
        if (statusCode == 0) {
            onNetError();
        }
    }
}
