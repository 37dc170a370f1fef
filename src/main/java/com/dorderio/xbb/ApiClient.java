/*
 * Sends every server request of the app. Callers get the single instance and call one method per
 * endpoint with their RequestParams and a handler of the matching type. Each method funnels into
 * post, which builds the URL from the current base and the endpoint name and hands everything to
 * the shared AsyncHttpClient. The only state it reads is CustomApplication.user, whose cookie
 * becomes sess_id unless the params already carry one. That rule lets login send the session from
 * getSession instead, so getSession has to run before login.
 */
package com.dorderio.xbb;

import com.android.common.lib.http.AsyncHttpClient;
import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.handler.AccHandler;
import com.dorderio.xbb.handler.CancelOrderHandler;
import com.dorderio.xbb.handler.CaseHandler;
import com.dorderio.xbb.handler.CheckHandler;
import com.dorderio.xbb.handler.ComplainHandler;
import com.dorderio.xbb.handler.ConsultHandler;
import com.dorderio.xbb.handler.DataHandler;
import com.dorderio.xbb.handler.DepartHandler;
import com.dorderio.xbb.handler.DiseaseHandler;
import com.dorderio.xbb.handler.FeedbackHandler;
import com.dorderio.xbb.handler.HospitalHandler;
import com.dorderio.xbb.handler.InviteHandler;
import com.dorderio.xbb.handler.KeyGetHandler;
import com.dorderio.xbb.handler.LoginHandler;
import com.dorderio.xbb.handler.MessageHandler;
import com.dorderio.xbb.handler.OrderHandler;
import com.dorderio.xbb.handler.ReasonHandler;
import com.dorderio.xbb.handler.SessionHandler;
import com.dorderio.xbb.handler.ShareHandler;
import com.dorderio.xbb.handler.StatusHandler;
import com.dorderio.xbb.handler.StraHandler;
import com.dorderio.xbb.handler.UpCaseHandler;
import com.dorderio.xbb.handler.UpMessageHandler;
import com.dorderio.xbb.handler.UpPicHandler;
import com.dorderio.xbb.handler.UpVoiceHandler;
import com.dorderio.xbb.handler.VersionHandler;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * 接口调用。每个方法都是 POST 到 基地址 + 方法名，参数原样发送（有文件时为 multipart）。
 * 已登录时自动附带 sess_id = 用户的 cookie（登录接口用验证码的 session 代替）。
 */
public class ApiClient {
	/**
	 * Fallback when the system property xbb.api is unset; it ends in a slash because endpoint
	 * names are appended with no separator.
	 */
	private static final String DEFAULT_BASE = "http://www.service.example:62000/api/";

	private static ApiClient instance;

	private ApiClient() {
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot each create an instance.
	 */
	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	/**
	 * 基地址，每次调用时读取系统属性 xbb.api，以 "/" 结尾。
	 */
	private static String getBaseUrl() {
		// The base and the endpoint name are joined as is: a base ending in "api/" plus "login"
		// gives ".../api/login", while a base set without the trailing slash would give
		// ".../apilogin".
		return System.getProperty("xbb.api", DEFAULT_BASE);
	}

	private void post(String method, RequestParams params, ResponseHandlerInterface handler) {
		// A null params becomes an empty set so that sess_id can still be added; a caller's own
		// params object is changed in place, so reusing it later carries the sess_id put here.
		if (params == null) {
			params = new RequestParams();
		}
		// An existing sess_id is never overwritten, which is how login's captcha session wins over
		// a stored cookie; with no user or a null cookie the request goes out without sess_id.
		if (!params.has("sess_id") && CustomApplication.user != null
				&& CustomApplication.user.getCookie() != null) {
			params.put("sess_id", CustomApplication.user.getCookie());
		}
		// The caller's handler is passed through untouched; this class reads nothing from the
		// response.
		AsyncHttpClient.getInstance().post(getBaseUrl() + method, params, handler);
	}

	/**
	 * Adds one key to params, creating them when null. A null value adds nothing, so login with a
	 * null sessionId falls back to the user's cookie in post.
	 */
	private RequestParams with(RequestParams params, String key, String value) {
		if (params == null) {
			params = new RequestParams();
		}
		if (value != null) {
			params.put(key, value);
		}
		return params;
	}

	public void getSession(RequestParams params, SessionHandler handler) { post("getSession", params, handler); }

	public void getKey(RequestParams params, KeyGetHandler handler) { post("getKey", params, handler); }

	/** sessionId 为 getSession 得到的验证码 session，作为 sess_id 发送 */
	public void login(RequestParams params, LoginHandler handler, String sessionId) { post("login", with(params, "sess_id", sessionId), handler); }

	public void checkVersion(RequestParams params, VersionHandler handler) { post("checkVersion", params, handler); }

	public void updateData(RequestParams params, ReasonHandler handler) { post("updateData", params, handler); }

	public void setJpushId(RequestParams params, StatusHandler handler) { post("setJpushId", params, handler); }

	public void getMessages(RequestParams params, MessageHandler handler) { post("getMessages", params, handler); }

	public void getHomeList(RequestParams params, DataHandler handler) { post("getHomeList", params, handler); }

	public void getUp(RequestParams params, CheckHandler handler) { post("getUp", params, handler); }

	public void getHospitals(RequestParams params, HospitalHandler handler) { post("getHospitals", params, handler); }

	public void getDeparts(RequestParams params, DepartHandler handler) { post("getDeparts", params, handler); }

	public void getDiseases(RequestParams params, DiseaseHandler handler) { post("getDiseases", params, handler); }

	public void getStra(RequestParams params, StraHandler handler) { post("getStra", params, handler); }

	public void setAcc(RequestParams params, AccHandler handler) { post("setAcc", params, handler); }

	public void getOrders(RequestParams params, OrderHandler handler) { post("getOrders", params, handler); }

	public void cancelOrder(RequestParams params, CancelOrderHandler handler) { post("cancelOrder", params, handler); }

	/**
	 * Shares the handler type of cancelOrder.
	 */
	public void updateEva(RequestParams params, CancelOrderHandler handler) { post("updateEva", params, handler); }

	public void getCaseList(RequestParams params, CaseHandler handler) { post("getCaseList", params, handler); }

	public void uploadCase(RequestParams params, UpCaseHandler handler) { post("uploadCase", params, handler); }

	/**
	 * Shares the handler type of uploadCase.
	 */
	public void addConsulting(RequestParams params, UpCaseHandler handler) { post("addConsulting", params, handler); }

	public void uploadPic(RequestParams params, UpPicHandler handler) { post("uploadPic", params, handler); }

	public void upVoice(RequestParams params, UpVoiceHandler handler) { post("upVoice", params, handler); }

	public void getConsList(RequestParams params, ConsultHandler handler) { post("getConsList", params, handler); }

	public void sendMessage(RequestParams params, UpMessageHandler handler) { post("sendMessage", params, handler); }

	public void setUserInfo(RequestParams params, StatusHandler handler) { post("setUserInfo", params, handler); }

	public void feedback(RequestParams params, FeedbackHandler handler) { post("feedback", params, handler); }

	public void share(RequestParams params, ShareHandler handler) { post("share", params, handler); }

	/** orderId 为 share 返回的 id，作为参数 id 发送 */
	public void addShareContent(RequestParams params, ComplainHandler handler, String orderId) { post("addShareContent", with(params, "id", orderId), handler); }

	public void getInviteContent(RequestParams params, InviteHandler handler) { post("getInviteContent", params, handler); }
}
