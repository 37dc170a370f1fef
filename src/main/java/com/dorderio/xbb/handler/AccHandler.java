/*
 * Turns each JSON reply into onSuccess(), onFailure(String) or onNetError() for a subclass. A
 * parsed reply is logged. A new thread then does nothing but hand a runnable to postRunnable. That
 * runnable reads "success" and "error_code" and picks the callback, so the callback may run after
 * the library's onSuccess has returned. The failure overloads for array and text bodies pass a
 * null body to the JSONObject one.
 */
package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for replies carrying "success" and "error_code". Subclasses receive exactly one of the
 * three abstract callbacks; a reply that can't be read gives onFailure("").
 */
public abstract class AccHandler extends JsonHttpResponseHandler{
	
	
	
	public AccHandler() {
		super("UTF-8");
	}	
	
	public AccHandler(String encoding) {
		super(encoding);
	}
	
	
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			final JSONObject response) {
		Log.i("ymkd", "order response : " + response.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				postRunnable(new Runnable() {
					
					@Override
					public void run() {
						try {
							if(response.has("success")){
								// getString also gives "true" for a JSON boolean true. Any other
								// text, such as "false", leads to onFailure with error_code, which
								// optString leaves as "" when the key is absent.
								String status=response.getString("success");
								String error_code=response.optString("error_code");
								if(status.equals("true")){
									onSuccess();
								}else{
									onFailure(error_code);
								}
							}else{
								// A reply with no flag yields null, unlike the "" used when
								// reading the reply throws.
								onFailure(null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure("");
						}
					}
				});
			}}).start();
		
	}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// Status 0 (no response) reaches onNetError; an HTTP error status reaches onFailure as
			// its number, e.g. "500".
			if(statusCode==0){
				onNetError();
			}else{
				onFailure(String.valueOf(statusCode));
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			onFailure(statusCode, headers, throwable, (JSONObject) null);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			onFailure(statusCode, headers, throwable, (JSONObject) null);
		}
		
		public abstract void onSuccess();
		
		public abstract void onFailure(String errorMsg);
		
		public abstract void onNetError();
}
