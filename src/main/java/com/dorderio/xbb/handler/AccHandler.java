package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for replies carrying "success" and "error_code". Subclasses receive exactly one of the
 * three abstract callbacks, or none if parsing throws.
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
								String status=response.getString("success");
								// Read before the status test, so error_code must be present even
								// on success; otherwise no callback fires.
								String error_code=response.getString("error_code");
								// getString also turns a JSON boolean true into "true".
								if(status.equals("true")){
									onSuccess();
								}else{
									onFailure(error_code);
								}
							}else{
								// A body without "success" gives onFailure(null).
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
			// Only status 0 reaches onNetError; other failure codes call nothing.
			if(statusCode==0){
				onNetError();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
		}
		
		public abstract void onSuccess();
		
		public abstract void onFailure(String errorMsg);
		
		public abstract void onNetError();
}
