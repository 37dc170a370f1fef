package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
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
                                String error_code = response.optString("error_code");
                                if (status.equals("true")) {
                                    if (response.has("data")) {
                                        // Throws if data is not a JSON object, which ends with
                                        // onFailure("").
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
                            // A reply that can't be read is reported as a plain failure.
                            e.printStackTrace();
                            onFailure("");
                        }
                    }
                });
            }
        }).start();
    }

    public abstract void onSuccess(String url);

    /**
     * Gets the server's code, "" when data or url is missing or the reply can't be read, the HTTP
     * error status, or null when success was absent.
     */
    public abstract void onFailure(String errorCode);

    public abstract void onNetError();

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Status 0 (no response) reaches onNetError; an HTTP error status reaches onFailure as
        // its number, e.g. "500".
        if (statusCode == 0) {
            onNetError();
        } else {
            onFailure(String.valueOf(statusCode));
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
