package com.dorderio.xbb;

import android.app.Activity;
import android.content.Intent;

import com.dorderio.xbb.activity.LaucherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app (README: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false): the API
 * server stand-in runs on 127.0.0.1 (AppTestBase), LaucherActivity runs as on a device, every activity the
 * app starts is built as the system would, and each screen reached is printed with the texts it shows.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("API server stand-in at " + server.base());
		List<Activity> screens = new ArrayList<Activity>();
		screens.add(show(Robolectric.buildActivity(LaucherActivity.class).setup().get()));
		long simulated = 0, end = System.currentTimeMillis() + 30000;
		// 12 s of app time, with real time for the HTTP replies
		while (simulated < 12000 && System.currentTimeMillis() < end) {
			idleFor(100);
			simulated += 100;
			Thread.sleep(30);
			for (Intent i; (i = nextStarted()) != null;) {
				if (i.getComponent() != null && Activity.class.isAssignableFrom(Class.forName(i.getComponent().getClassName()))) {
					screens.add(show(Robolectric.buildActivity(
							Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get()));
				}
			}
			for (Activity a : new ArrayList<Activity>(screens)) {
				if (a.isFinishing()) {
					System.out.println("[" + simulated + " ms] " + a.getClass().getSimpleName() + " closed");
					screens.remove(a);
				}
			}
		}
		for (Activity a : screens) {
			System.out.println("Now showing " + a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()));
		}
	}

	private static Activity show(Activity a) {
		System.out.println("Screen " + a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()));
		return a;
	}
}
