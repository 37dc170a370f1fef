/*
 * Builds a User from one JSON object by copying each known key into its matching setter; absent
 * keys are skipped, so those fields stay as a fresh User leaves them.
 */
package com.dorderio.xbb.parser;

import com.dorderio.xbb.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户的解析Json的类
 * 
 */
public class UserParser {

	/**
	 * Never returns null; an empty JSON object yields a User on which no setter was called. has()
	 * only checks presence, so getString can still throw JSONException, which propagates to the
	 * caller.
	 */
	public static User parse(JSONObject jsonRoot) throws JSONException {
		User user = new User();
		if (jsonRoot.has("uid"))
			user.setUserId(jsonRoot.getString("uid"));
		if (jsonRoot.has("mobile"))
			user.setMobile(jsonRoot.getString("mobile"));
		if (jsonRoot.has("username"))
			user.setUserName(jsonRoot.getString("username"));
		// The session_id value is stored through setCookie.
		if (jsonRoot.has("session_id"))
			user.setCookie(jsonRoot.getString("session_id"));
		if (jsonRoot.has("my_invite_code"))
			user.setMyInviteCode(jsonRoot.getString("my_invite_code"));
		if (jsonRoot.has("sex"))
			user.setSex(jsonRoot.getString("sex"));
		if (jsonRoot.has("birthday"))
			user.setBirth(jsonRoot.getString("birthday"));
		if (jsonRoot.has("height"))
			user.setHeight(jsonRoot.getString("height"));
		if (jsonRoot.has("weight"))
			user.setWeight(jsonRoot.getString("weight"));
		if (jsonRoot.has("marriage"))
			user.setMarry(jsonRoot.getString("marriage"));
		return user;
	}

}
