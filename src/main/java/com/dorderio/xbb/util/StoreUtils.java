/*
 * Reads and writes app state in SharedPreferences. storeUser and getUser, and storeReason and
 * getReason, turn a bean into one JSON string and back, field by field, with the private opt
 * helper turning an absent key or a JSON null into Java null. The timer, the first-launch flag and
 * the page are kept as single plain values. Every write uses commit, which writes to disk before
 * returning and so blocks the calling thread.
 */
package com.dorderio.xbb.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.dorderio.xbb.model.Reason;
import com.dorderio.xbb.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences 中保存的数据。用户和理由各存为一个 JSON 字符串（键 user / reason），
 * 为 null 的字段不写入，读回时仍为 null。
 */
public class StoreUtils {
	private static final String KEY_USER = "user";
	private static final String KEY_REASON = "reason";
	private static final String KEY_TIMER = "timer";
	private static final String KEY_FIRST = "first";
	private static final String KEY_PAGE = "page";

	/**
	 * 保存登录用户，user 为 null 时清除
	 */
	public static void storeUser(SharedPreferences prefs, User user) {
		// Passing null removes the key, so getUser returns null afterwards.
		if (user == null) {
			prefs.edit().remove(KEY_USER).commit();
			return;
		}
		try {
			// These key names must match the ones read in getUser. A misspelling on either side
			// makes that field read back as null, with no error.
			JSONObject jo = new JSONObject();
			jo.put("userId", user.getUserId());
			jo.put("mobile", user.getMobile());
			jo.put("userName", user.getUserName());
			jo.put("cookie", user.getCookie());
			jo.put("myInviteCode", user.getMyInviteCode());
			jo.put("sex", user.getSex());
			jo.put("birth", user.getBirth());
			jo.put("height", user.getHeight());
			jo.put("weight", user.getWeight());
			jo.put("marry", user.getMarry());
			prefs.edit().putString(KEY_USER, jo.toString()).commit();
		} catch (JSONException e) {
			Log.e("xbb_tag", "StoreUtils--storeUser--JSONException");
		}
	}

	/**
	 * 读取保存的用户，没有时为 null
	 */
	public static User getUser(SharedPreferences prefs) {
		// A missing key gives null here, and so does a key removed by storeUser(null).
		String json = prefs.getString(KEY_USER, null);
		if (json == null) {
			return null;
		}
		try {
			// Stored text that is not valid JSON falls into the catch and gives null, just as if
			// no user had been saved.
			JSONObject jo = new JSONObject(json);
			User user = new User();
			user.setUserId(opt(jo, "userId"));
			user.setMobile(opt(jo, "mobile"));
			user.setUserName(opt(jo, "userName"));
			user.setCookie(opt(jo, "cookie"));
			user.setMyInviteCode(opt(jo, "myInviteCode"));
			user.setSex(opt(jo, "sex"));
			user.setBirth(opt(jo, "birth"));
			user.setHeight(opt(jo, "height"));
			user.setWeight(opt(jo, "weight"));
			user.setMarry(opt(jo, "marry"));
			return user;
		} catch (JSONException e) {
			Log.e("xbb_tag", "StoreUtils--getUser--JSONException");
			return null;
		}
	}

	/**
	 * 保存取消/结束订单的预设理由
	 */
	public static void storeReason(SharedPreferences prefs, Reason reason) {
		// Passing null removes the key, so getReason returns null afterwards.
		if (reason == null) {
			prefs.edit().remove(KEY_REASON).commit();
			return;
		}
		try {
			JSONObject jo = new JSONObject();
			// These seven key names must match the ones read in getReason.
			jo.put("dataType", reason.getDataType());
			jo.put("cancelReason1", reason.getCancelReason1());
			jo.put("cancelReason2", reason.getCancelReason2());
			jo.put("cancelReason3", reason.getCancelReason3());
			jo.put("finishReason1", reason.getFinishReason1());
			jo.put("finishReason2", reason.getFinishReason2());
			jo.put("finishReason3", reason.getFinishReason3());
			prefs.edit().putString(KEY_REASON, jo.toString()).commit();
		} catch (JSONException e) {
			Log.e("xbb_tag", "StoreUtils--storeReason--JSONException");
		}
	}

	/**
	 * 读取预设理由，没有时为 null
	 */
	public static Reason getReason(SharedPreferences prefs) {
		String json = prefs.getString(KEY_REASON, null);
		if (json == null) {
			return null;
		}
		// Text that is not valid JSON falls into the catch and gives null, the same result as no
		// saved reason.
		try {
			JSONObject jo = new JSONObject(json);
			Reason reason = new Reason();
			reason.setDataType(opt(jo, "dataType"));
			reason.setCancelReason1(opt(jo, "cancelReason1"));
			reason.setCancelReason2(opt(jo, "cancelReason2"));
			reason.setCancelReason3(opt(jo, "cancelReason3"));
			reason.setFinishReason1(opt(jo, "finishReason1"));
			reason.setFinishReason2(opt(jo, "finishReason2"));
			reason.setFinishReason3(opt(jo, "finishReason3"));
			return reason;
		} catch (JSONException e) {
			Log.e("xbb_tag", "StoreUtils--getReason--JSONException");
			return null;
		}
	}

	/**
	 * 上次取消息时服务器给的时间戳 t，没有时为 null
	 */
	public static String getTimer(SharedPreferences prefs) {
		// Null when the key was never written or was removed.
		return prefs.getString(KEY_TIMER, null);
	}

	/**
	 * Passing null to putString removes the key, so getTimer returns null afterwards.
	 */
	public static void setTimer(SharedPreferences prefs, String timer) {
		prefs.edit().putString(KEY_TIMER, timer).commit();
	}

	/**
	 * "0" 表示还没有成功检查过版本（首次启动），之后为 "1"
	 */
	public static String getFirst(SharedPreferences prefs) {
		// Defaults to "0" when never written, so a fresh install reads as not yet checked until
		// setFirst runs.
		return prefs.getString(KEY_FIRST, "0");
	}

	/**
	 * This only ever writes "1"; the value returns to "0" only when the preferences are cleared.
	 */
	public static void setFirst(SharedPreferences prefs) {
		prefs.edit().putString(KEY_FIRST, "1").commit();
	}

	/**
	 * 首页攻略列表已加载到的页码
	 */
	public static void setPage(SharedPreferences prefs, int page) {
		// The page is stored as an int, so it must be read with getInt. Calling getString on this
		// key throws ClassCastException.
		prefs.edit().putInt(KEY_PAGE, page).commit();
	}

	private static String opt(JSONObject jo, String key) throws JSONException {
		// isNull is true both for a missing key and for JSON null, so both give null. getString
		// turns a stored number into text, so 170 gives "170".
		return jo.isNull(key) ? null : jo.getString(key);
	}
}
