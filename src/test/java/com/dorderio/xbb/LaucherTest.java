/*
 * Tests LaucherActivity's start sequence: 2 s after setup it opens LoadActivity and asks the
 * server for the current version. What follows depends on the answer: opening MainActivity one
 * second later, an optional or forced update dialog, a download with a progress dialog, or a
 * network error toast. server.publish offers a version with a note, and setLeastVersion makes that
 * version mandatory. The first-run flag in default SharedPreferences decides whether the channel
 * is sent.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dorderio.xbb.activity.LaucherActivity;
import com.dorderio.xbb.activity.LoadActivity;
import com.dorderio.xbb.activity.MainActivity;
import com.dorderio.xbb.util.StoreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** The start: LaucherActivity opens LoadActivity, checks the version with the server and goes on by its answer. */
public class LaucherTest extends AppTestBase {

	/** Runs the launcher as the app does, up to its version check (2 s in). */
	private LaucherActivity start() throws Exception {
		// Nothing is started during setup itself. LoadActivity follows only after 2 s of looper
		// time.
		LaucherActivity launcher = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		assertNull(nextStarted());
		idleFor(2000);
		waitStarted(LoadActivity.class);
		return launcher;
	}

	/**
	 * Waits until any AlertDialog has been shown and returns the latest one.
	 */
	private AlertDialog waitDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String first() {
		return StoreUtils.getFirst(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void upToDateOpensMainAfterOneSecondAndSendsChannelOnlyOnFirstRun() throws Exception {
		LaucherActivity launcher = start();
		// The flag becomes "1" once the first run has been recorded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first().equals("1");
			}
		});
		assertEquals(CustomApplication.CHANNEL, server.lastChannel());
		// At 900 ms after the reply nothing has started yet. The next 100 ms bring MainActivity,
		// so it starts one second after the reply.
		idleFor(900);
		assertNull(nextStarted());
		idleFor(100);
		waitStarted(MainActivity.class);
		assertTrue(launcher.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// second run: no channel
		server.stop();
		server = apiserver.ApiServer.start(0);
		System.setProperty("xbb.api", server.base());
		LaucherActivity again = start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll advances the looper by 1 s until some activity has been started.
				idleFor(1000);
				return nextStarted() != null;
			}
		});
		assertTrue(again.isFinishing());
		assertNull(server.lastChannel());
	}

	@Test
	public void optionalUpdateMissedOpensMain() throws Exception {
		server.publish("1.1", "新的就医攻略");
		LaucherActivity launcher = start();
		AlertDialog d = waitDialog();
		// The dialog message holds "V" plus the version, a colon and the published note.
		assertTrue(shadowOf(d).getMessage().toString().contains("V1.1：新的就医攻略"));
		assertEquals("遗憾错过", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button skips the update and goes on to MainActivity.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		waitStarted(MainActivity.class);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void optionalUpdateDownloadIsRefusedThenMain() throws Exception {
		LaucherActivity launcher = startWithUpdate();
		AlertDialog d = waitDialog();
		assertEquals("立即更新", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The positive button starts the download and shows a ProgressDialog.
		assertTrue(progress instanceof ProgressDialog);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "安装包校验失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The download reaches 100 but fails the package check. Afterwards the bar is closed, the
		// file at APK_PATH is removed and MainActivity opens.
		assertEquals(100, ((ProgressDialog) progress).getProgress());
		assertFalse(progress.isShowing());
		assertFalse(new File(Constant.APK_PATH).exists());
		idleFor(0);
		waitStarted(MainActivity.class);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void forcedUpdateExitClosesTheApp() throws Exception {
		server.publish("1.1", "必须更新");
		// With least version 1.1, the update is mandatory and the negative button becomes exit.
		server.setLeastVersion("1.1");
		LaucherActivity launcher = start();
		AlertDialog d = waitDialog();
		assertEquals("退出应用", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		assertTrue(launcher.isFinishing());
		// After 5 s of looper time, none of the started activities may be MainActivity.
		idleFor(5000);
		for (android.content.Intent i; (i = nextStarted()) != null;) {
			assertFalse(i.getComponent().getClassName().equals(MainActivity.class.getName()));
		}
	}

	@Test
	public void serverDownShowsNetErrorRetriesOnceThenOpensMainOnce() throws Exception {
		server.stop();
		LaucherActivity launcher = start();
		final String netError = launcher.getString(R.string.net_error);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return netError.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Each poll advances the looper 1 s until the launcher finishes after the failed version
		// check.
		waitFor(() -> {
			idleFor(1000);
			return launcher.isFinishing();
		});
		waitStarted(MainActivity.class);
		// A real half second and 2 s of looper time give any late second start a chance to show up
		// before the check below.
		Thread.sleep(500);
		idleFor(2000);
		assertNull(nextStarted());
	}

	@Test
	public void aFailedUpdateDownloadClosesItsBarAndOpensMain() throws Exception {
		LaucherActivity launcher = startWithUpdate();
		AlertDialog d = waitDialog();
		// The server stops after the dialog appears, so the download requested by the positive
		// button fails.
		server.stop();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitStarted(MainActivity.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(launcher.isFinishing());
	}

	/** Starts the launcher with version 1.1 on offer and room to download it. */
	private LaucherActivity startWithUpdate() throws Exception {
		// Mounted storage registered with 100000 total, free and available blocks lets the
		// download pass its storage checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		server.publish("1.1", "新的就医攻略");
		return start();
	}
}
