/*
 * Maps a JSON reply onto a list of Disease objects, onFailure(String) or onNetError(). The
 * library's onSuccess logs the reply and starts a thread that only calls postRunnable. The posted
 * runnable checks "success" and parses with DataParser.parserDisease. The array and text failure
 * overloads forward a null body to the JSONObject one, which reads only the status code.
 */
package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;
import com.dorderio.xbb.model.Disease;
import com.dorderio.xbb.parser.DataParser;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DiseaseHandler extends JsonHttpResponseHandler {

	public DiseaseHandler() {
		super("UTF-8");
	}	
	
	public DiseaseHandler(String encoding) {
		super(encoding);
	}
	
	
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			final JSONObject response) {
		Log.i("ymkd", "order response : " + response.toString());
		// Because the callback is posted from another thread, it may run after this method has
		// returned.
		new Thread(new Runnable() {
			@Override
			public void run() {
				postRunnable(new Runnable() {
					
					@Override
					public void run() {
						try {
							if(response.has("success")){
								String status=response.getString("success");
								// A missing error_code becomes "" through optString, not an
								// exception.
								String error_code=response.optString("error_code");
								if(status.equals("true")){
									// If parserDisease throws, onFailure("") runs instead.
									onSuccess(DataParser.parserDisease(response));
								}else{
									onFailure(error_code);
								}
							}else{
								// No "success" key means onFailure(null).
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
		
		/**
		 * Called only after the flag equals "true" and parserDisease has returned without
		 * throwing.
		 */
		public abstract void onSuccess(List<Disease> diseases);
		
		public abstract void onFailure(String errorMsg);
		
		public abstract void onNetError();
}
