package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of these handlers, only this one also maps status 0 on a JSON array error body to onNetError.
 */
public abstract class ComplainHandler extends JsonHttpResponseHandler {

	public ComplainHandler() {
		super("UTF-8");
	}	
	
	public ComplainHandler(String encoding) {
		super(encoding);
	}
	
	
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			final JSONObject response) {
		Log.i("ymkd", "response : " + response.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				postRunnable(new Runnable() {
					
					@Override
					public void run() {
						try {
							if(response.has("success")){
								String status=response.getString("success");
								// A missing error_code throws here even when success is true, and
								// then no callback runs.
								String error_code=response.getString("error_code");
								if(status.equals("true")){
									onSuccess();
								}else{
									onFailure(error_code);
								}
							}else{
								// Missing "success" reports null to onFailure.
								onFailure(null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}}).start();
		
	}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			if(statusCode==0){
				onNetError();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			// Array-shaped failure bodies get the same status-0 check as object ones.
			if(statusCode==0){
				onNetError();
			}
		}
		
		public abstract void onSuccess();
		
		public abstract void onFailure(String errorMsg);
		
		public abstract void onNetError();
}
