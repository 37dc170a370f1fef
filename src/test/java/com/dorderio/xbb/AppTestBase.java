package com.dorderio.xbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.xbb.model.User;
import com.dorderio.xbb.parser.UserParser;
import com.dorderio.xbb.util.FileUtil;
import com.dorderio.xbb.util.StoreUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

/** Runs each test against a fresh API server stand-in on 127.0.0.1, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("xbb.api", server.base());
		// The DAOs are process-wide singletons bound to the first context; each test has a new one.
		for (String dao : new String[] { "Strategy", "ImageUrl", "Depart", "Hospital", "ConsultMessage" }) {
			java.lang.reflect.Field f = Class.forName("com.dorderio.xbb.dao." + dao + "Dao").getDeclaredField("dao");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (and real time, for the HTTP threads) until cond holds; fails after 10 s. */
	protected void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Moves the main looper's clock on, running what falls due. */
	protected void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The next activity the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity that intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the app starts an activity of that type and returns its intent. */
	protected Intent waitStarted(final Class<?> type) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent i; (i = nextStarted()) != null;) {
					if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
						found[0] = i;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Calls the page bridge's method, as the page's JavaScript would, then runs what it posted. */
	protected static void js(WebView web, String name, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("ymbb");
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no bridge method " + name);
	}

	/** A finger drag on a view from y0 to y1. */
	protected static void drag(View v, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y1, 0));
	}

	/** Asserts that the voice icon keeps its picture for 0.7 s, so no play animation runs. */
	protected void assertStill(String message, ImageView voice) throws InterruptedException {
		idleFor(0);
		Drawable icon = voice.getDrawable();
		Thread.sleep(700);
		idleFor(0);
		org.junit.Assert.assertSame(message, icon, voice.getDrawable());
	}

	/** A touch at the middle of a view, as its activity gets it. */
	protected static void touch(Activity a, int id, int action) {
		View v = a.findViewById(id);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
	}

	/**
	 * Holds the talk button for ms. The recorder under Robolectric writes nothing, so while the button is held the
	 * test writes the clip into the file the screen made for the recorder; then it releases.
	 */
	protected File record(Activity a, int talk, long ms) throws Exception {
		touch(a, talk, MotionEvent.ACTION_DOWN);
		File clipFile = voiceClip(a);
		FileOutputStream out = new FileOutputStream(clipFile);
		out.write(("#!AMR\n" + "clip of " + ms + " ms").getBytes("ISO-8859-1"));
		out.close();
		// Nor does its player decode audio: it is told the clip's length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipFile.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
		idleFor(ms);
		Thread.sleep(ms); // the screens measure the hold in wall-clock time
		touch(a, talk, MotionEvent.ACTION_UP);
		return clipFile;
	}

	/** The newest recording (the names are times). */
	protected static File voiceClip(Activity a) {
		File[] clips = new File(FileUtil.getDiskCacheDirPath(a), "records").listFiles();
		Arrays.sort(clips);
		return clips[clips.length - 1];
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Every text a view tree shows, joined by " | ". */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Logs a user in over the server's own protocol and stores it as LoginActivity does. */
	protected User login(String mobile) throws Exception {
		JSONObject session = post("getSession", "");
		String sess = session.getString("sess_id");
		post("getKey", "mobile=" + mobile);
		JSONObject reply = post("login", "mobile=" + mobile + "&password=" + server.smsCode(mobile) + "&verify="
				+ URLEncoder.encode(server.captcha(sess), "UTF-8") + "&sess_id=" + sess);
		User user = UserParser.parse(reply);
		StoreUtils.storeUser(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), user);
		CustomApplication.user = user;
		return user;
	}

	protected JSONObject post(String method, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + method).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int n; (n = in.read()) >= 0;) {
			bytes.write(n);
		}
		return new JSONObject(bytes.toString("UTF-8"));
	}
}
