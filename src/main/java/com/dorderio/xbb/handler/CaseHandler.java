package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.parser.DataParser;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CaseHandler extends JsonHttpResponseHandler {

	public CaseHandler() {
		super("UTF-8");
	}	
	
	public CaseHandler(String encoding) {
		super(encoding);
	}
	
	
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			final JSONObject response) {
		// Logs the whole reply body at info level.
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
								// error_code must be present even on success, or the JSONException
								// skips every callback.
								String error_code=response.getString("error_code");
								if(status.equals("true")){
									// A JSONException from parserCase is caught below, so
									// onSuccess is skipped and no callback fires.
									onSuccess(DataParser.parserCase(response));
								}else{
									onFailure(error_code);
								}
							}else{
								// Unlike most handlers, a missing "success" reports an empty
								// string, not null.
								onFailure("");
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
			// Only status 0 leads to onNetError.
			if(statusCode==0){
				onNetError();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
		}
		
		public abstract void onSuccess(List<Case> cases);
		
		public abstract void onFailure(String errorMsg);
		
		public abstract void onNetError();
}
