/*
 * Checks that each JSON reply handler reaches the right callback when its request goes through the
 * app's AsyncHttpClient. handlers() builds one anonymous subclass per handler, and each of its
 * callbacks records "ok", the failure code or "net" into got. The key is the handler's superclass
 * simple name. check posts every handler to url plus that name, waits until every handler has
 * reported, and compares got with the expected map in one assertion. The second test serves three
 * reply shapes from a local HttpServer, choosing the shape by the path prefix.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;

import com.android.common.lib.http.AsyncHttpClient;
import com.android.common.lib.http.JsonHttpResponseHandler;
import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.handler.*;
import com.dorderio.xbb.model.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Every reply handler, through the app's HTTP client: which callback each reply reaches. */
public class HandlerTest extends AppTestBase {
	/**
	 * Callbacks write to this map and check reads it. A TreeMap sorts by handler name, so its
	 * toString matches exp's no matter which reply arrives first.
	 */
	private final Map<String, String> got = new TreeMap<String, String>();

	/**
	 * getClass() is the anonymous subclass, so its superclass gives the name to record, e.g.
	 * "LoginHandler". A second callback for the same handler overwrites the first, so only the
	 * last one is kept.
	 */
	private void r(Object h, String v) {
		got.put(h.getClass().getSuperclass().getSimpleName(), v);
	}

	@SuppressWarnings("rawtypes")
	private JsonHttpResponseHandler[] handlers() {
		// All 26 names are distinct, so each handler owns exactly one key in got and exp. The raw
		// List parameters need the rawtypes suppression above.
		return new JsonHttpResponseHandler[] {
			new AccHandler() { public void onSuccess() { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new CancelOrderHandler() { public void onSuccess() { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new CaseHandler() { public void onSuccess(List l) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new CheckHandler() { public void onSuccess(int n) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new ComplainHandler() { public void onSuccess() { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new ConsultHandler() { public void onSuccess(List l) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new DataHandler() { public void onSuccess(List a, List b, List c, List d, List e) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new DepartHandler() { public void onSuccess(List l) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new DiseaseHandler() { public void onSuccess(List l) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new FeedbackHandler() { public void onSuccess() { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new HospitalHandler() { public void onSuccess(List l) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new InviteHandler() { public void onSuccess(Share s) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new KeyGetHandler() { public void onSuccess() { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new LoginHandler() { public void onSuccess(User u) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new MessageHandler() { public void onSuccess(List l, String t) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new OrderHandler() { public void onSuccess(List l) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new ReasonHandler() { public void onSuccess(Reason x) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new SessionHandler() { public void onSuccess(String s, String u) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new ShareHandler() { public void onSuccess(String id) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new StatusHandler() { public void onSuccess() { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new StraHandler() { public void onSuccess(List l) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new UpCaseHandler() { public void onSuccess() { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new UpMessageHandler() { public void onSuccess(ConsultMessage m) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new UpPicHandler() { public void onSuccess(String url) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new UpVoiceHandler() { public void onSuccess(String url) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
			new VersionHandler() { public void onSuccess(Version v) { r(this, "ok"); } public void onFailure(String c) { r(this, c); } public void onNetError() { r(this, "net"); } },
		};
	}

	/** Posts with each handler to url + its name; each must report want, or the value given after its name in odd. */
	private void check(String url, String want, String... odd) throws Exception {
		// Cleared first so that replies from an earlier check in the same test are not counted
		// again.
		got.clear();
		final Map<String, String> exp = new TreeMap<String, String>();
		for (JsonHttpResponseHandler h : handlers()) {
			String name = h.getClass().getSuperclass().getSimpleName();
			exp.put(name, want);
			// The handler name ends the path, e.g. base + "/ok/LoginHandler". The local server in
			// the second test matches on that path.
			AsyncHttpClient.getInstance().post(url + name, new RequestParams(), h);
		}
		// odd is read as name, value pairs that override want. An odd-length array throws on odd[i
		// + 1].
		for (int i = 0; i < odd.length; i += 2) {
			exp.put(odd[i], odd[i + 1]);
		}
		try {
			// Each handler can add only its own key, so equal sizes mean every handler has
			// reported at least once.
			waitFor(() -> got.size() == exp.size());
		} catch (AssertionError e) {
			// compared below, naming the handlers that stayed silent
		}
		// Comparing the two TreeMap strings makes a failure list every name with its value, e.g.
		// "{AccHandler=404, ...}".
		assertEquals(exp.toString(), got.toString());
	}

	@Test
	public void anHttpErrorStatusReachesOnFailure() throws Exception {
		// No method exists at base plus a handler name, so every handler's onFailure gets the HTTP
		// status "404" as its code.
		check(server.base(), "404"); // the stand-in's text/plain "no such method"
	}

	@Test
	public void repliesWithoutErrorCodeOrWithUnreadableDataReachACallback() throws Exception {
		// Port 0 lets the system choose a free port. A backlog of 0 uses the default.
		HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context on "/" receives every path, so a single exchange handler decides each reply.
		hs.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			// /no/ answers success false with no code, and /bad/ answers success true with a
			// string where data is expected. Every other path gets success true plus t, id,
			// sess_id and verify_url. UpPicHandler and UpVoiceHandler also get data.url.
			byte[] b = (p.startsWith("/no/") ? "{\"success\":false}" : p.startsWith("/bad/") ? "{\"success\":true,\"data\":\"x\"}"
					: "{\"success\":true,\"t\":\"1\",\"id\":\"1\",\"sess_id\":\"s\",\"verify_url\":\"v\""
							+ (p.matches(".*/Up(Pic|Voice)Handler") ? ",\"data\":{\"url\":\"u\"}}" : "}")).getBytes("UTF-8");
			// The length is the byte count of the UTF-8 body, so the client reads exactly that
			// body.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		hs.start();
		try {
			String base = "http://127.0.0.1:" + hs.getAddress().getPort();
			// With the full reply, every handler reaches onSuccess.
			check(base + "/ok/", "ok");
			// Without a code, handlers call onFailure with "" (not onNetError, which would record
			// "net").
			check(base + "/no/", "", "DataHandler", "null"); // DataHandler passes on the absent code as it is
			// Handlers whose onSuccess takes no parsed data still succeed on the unreadable data.
			// The others fall to onFailure("").
			check(base + "/bad/", "", "AccHandler", "ok", "CancelOrderHandler", "ok", "ComplainHandler", "ok", "DataHandler", "ok",
					"FeedbackHandler", "ok", "KeyGetHandler", "ok", "LoginHandler", "ok", "StatusHandler", "ok", "UpCaseHandler", "ok");
		} finally {
			// Stopping in finally, with no delay, frees the port even if a check fails.
			hs.stop(0);
		}
	}
}
