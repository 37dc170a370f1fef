/*
 * Turns a reply from the HTTP client into one of three abstract callbacks a subclass supplies:
 * onSuccess with the Reason DataParser builds, onFailure with a code string, or onNetError. A JSON
 * object body is checked for its success field before parsing. The array and text failure
 * overloads drop their body and funnel into the JSONObject overload, which alone picks between
 * onNetError and onFailure.
 */
package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;
import com.dorderio.xbb.model.Reason;
import com.dorderio.xbb.parser.DataParser;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReasonHandler extends JsonHttpResponseHandler {


    public ReasonHandler() {
        // Without an argument the body is decoded as UTF-8; the other constructor hands its
        // charset to the base class.
        super("UTF-8");
    }

    public ReasonHandler(String encoding) {
        super(encoding);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
        Log.i("ymkd", "data : " + response.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The new thread only passes the parse to postRunnable, so the base class's
                // postRunnable decides where the parse and the callback run.
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.has("success")) {
                                // getString turns a JSON boolean into text, so both true and
                                // "true" count as success; any other value, such as "1" or false,
                                // ends with onFailure(error_code).
                                String status = response.getString("success");
                                String error_code = response.optString("error_code");
                                if (status.equals("true")) {
                                    // A JSONException thrown while DataParser.parseReason reads
                                    // the body is caught below and also ends with onFailure("").
                                    onSuccess(DataParser.parseReason(response));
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

    public abstract void onSuccess(Reason reason);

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
