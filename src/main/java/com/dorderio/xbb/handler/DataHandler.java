/*
 * Unpacks one JSON reply into five lists for the subclass, or into a failure.
 * DataParser.getDataStatus pulls the flag and error code into a DataStatus. When the flag is
 * "true", five DataParser calls build the lists passed to onSuccess. The check runs in a runnable
 * that a new thread hands to postRunnable. The array and text failure overloads forward a null
 * body to the JSONObject one.
 */
package com.dorderio.xbb.handler;

import android.util.Log;

import com.android.common.lib.http.JsonHttpResponseHandler;
import com.dorderio.xbb.model.DataStatus;
import com.dorderio.xbb.model.Depart;
import com.dorderio.xbb.model.FirstLevel;
import com.dorderio.xbb.model.Hospital;
import com.dorderio.xbb.model.ImageUrl;
import com.dorderio.xbb.model.Strategy;
import com.dorderio.xbb.parser.DataParser;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataHandler extends JsonHttpResponseHandler {
	
	public DataHandler() {
		super("UTF-8");
	}	
	
	public DataHandler(String encoding) {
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
							// A JSONException from getDataStatus is caught below and reported as
							// onFailure("").
							DataStatus status=DataParser.getDataStatus(response);
							// A null success value gives the fixed text "unknown" rather than
							// null.
							if(status.getSuccess()==null){
								onFailure("unknown");
							}else if(status.getSuccess().equals("true")){	
								// The five lists are parsed in this order before onSuccess. A
								// JSONException in any one skips the call for onFailure(""), so a
								// partial result is never delivered.
								onSuccess(DataParser.getSymptoms(response),//一级症状
										DataParser.getImgs(response),//轮播图片地址
										DataParser.getStrategies(response),//用药指导
										DataParser.getDeparts(response),//科室
										DataParser.parserHoss(response));//医院
							}else{
								// Any flag other than exactly "true", such as "false", passes the
								// DataStatus error code through.
								onFailure(status.getErrorCode());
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
		 * The lists arrive in the order they were parsed above, and all five come from the same
		 * reply.
		 */
		public abstract void onSuccess(List<FirstLevel> symptoms,List<ImageUrl> imgs,List<Strategy> stras,List<Depart> deps,List<Hospital> hoss);
		
		/**
		 * errorMsg is "unknown", the DataStatus error code, "" after a parse error, or an HTTP
		 * status as text.
		 */
		public abstract void onFailure(String errorMsg);
		
		public abstract void onNetError();
}
