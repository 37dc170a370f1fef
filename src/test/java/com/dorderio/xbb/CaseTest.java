/*
 * Drives the case-record screens end to end under Robolectric: editing personal details, writing a
 * new case with a picture and a voice clip, paging the case list, leaving an unsent form, deleting
 * and limiting pictures, dropping short clips, and letting the microphone go. Each test logs in a
 * mobile number and launches screens with the base class's launch. Robolectric does not pass
 * activity results between screens, so the tests take each started intent with nextStarted, launch
 * the child with it, and hand its result back with receiveResult. Server work finishes
 * asynchronously, so tests poll with waitFor and then check views, toasts and the shared server
 * object.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorderio.xbb.activity.BQActivity;
import com.dorderio.xbb.activity.BQHActivity;
import com.dorderio.xbb.activity.BitImageActivity;
import com.dorderio.xbb.activity.CaseDetailActivity;
import com.dorderio.xbb.activity.CaseOnlyActivity;
import com.dorderio.xbb.activity.ExitFromSettings;
import com.dorderio.xbb.activity.MyCaseActivity;
import com.dorderio.xbb.activity.UpCheckActivity;
import com.dorderio.xbb.activity.UpMeActivity;
import com.dorderio.xbb.activity.UpReActivity;
import com.dorderio.xbb.activity.WheelHeightActivity;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import com.example.refreashtabview.refreash.PullToRefreshListView;

import kankan.wheel.widget.WheelView;

/**
 * login, launch, nextStarted, waitFor, idleFor, text, texts, record, touch, post and server are
 * not declared here or statically imported, so they come from AppTestBase.
 */
public class CaseTest extends AppTestBase {

	@Test
	public void personalInfoIsSavedToServerAndStore() throws Exception {
		// The returned user's mobile is the key for reading the stored record back from the server
		// after saving.
		User user = login("13900000001");
		MyCaseActivity a = launch(MyCaseActivity.class, null);
		// The same tv_modify view toggles between edit and save: it is clicked again to save, and
		// afterwards its label reads 修改 again.
		a.findViewById(R.id.tv_modify).performClick(); // edit mode
		a.findViewById(R.id.tv_sex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view1).performClick(); // man
		a.findViewById(R.id.tv_age).performClick();
		// getLatestDialog is the dialog opened by the tap just above, so each pick must follow its
		// own tap.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 shows as 5月 and reaches the server as
		// 1990-5-3.
		date.updateDate(1990, 4, 3);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		a.findViewById(R.id.tv_height).performClick();
		// The same intent is later passed to receiveResult, so the result matches the request the
		// screen made.
		Intent toWheel = nextStarted();
		WheelHeightActivity wheel = launch(WheelHeightActivity.class, toWheel);
		((WheelView) wheel.findViewById(R.id.id_province)).setCurrentItem(120); // 170cm
		wheel.findViewById(R.id.commit_view).performClick();
		shadowOf(a).receiveResult(toWheel, shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
		a.findViewById(R.id.tv_marry).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view1).performClick(); // unmarried
		// The four labels are joined into one string so a failure shows every field at once.
		assertEquals("男 | 1990年5月3日 | 170cm | 未婚", text(a, R.id.tv_sex) + " | " + text(a, R.id.tv_age) + " | "
				+ text(a, R.id.tv_height) + " | " + text(a, R.id.tv_marry));

		a.findViewById(R.id.tv_modify).performClick(); // save
		// Saving is asynchronous; the success toast marks the server's reply.
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject stored = server.user(user.getMobile());
		// The server keeps codes rather than labels: 男 is stored as sex 1, 未婚 as marriage 2, 170cm
		// as 170, and the birthday has no zero padding.
		assertEquals("1|1990-5-3|170|2", stored.getString("sex") + "|" + stored.getString("birthday") + "|"
				+ stored.getString("height") + "|" + stored.getString("marriage"));
		assertEquals("修改", text(a, R.id.tv_modify));
		MyCaseActivity again = launch(MyCaseActivity.class, null); // page 0 shows the stored user
		assertEquals("男 | 1990年5月3日 | 170cm | 未婚", text(again, R.id.tv_sex) + " | " + text(again, R.id.tv_age) + " | "
				+ text(again, R.id.tv_height) + " | " + text(again, R.id.tv_marry));
	}

	@Test
	public void newCaseWithPictureAndVoiceShowsInListAndDetail() throws Exception {
		login("13900000002");
		MyCaseActivity list = launch(MyCaseActivity.class, null);
		list.findViewById(R.id.rl_right).performClick();
		list.findViewById(R.id.tv_add_case).performClick();
		// The form's tv_add_case is reached only after rl_right is tapped.
		CaseOnlyActivity form = launch(CaseOnlyActivity.class, nextStarted());
		// the checks, in order: time, examined, disease
		form.findViewById(R.id.tv_commit).performClick();
		assertEquals("请选择患病时间", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.tv_choose_time).performClick();
		// The one-month choice reappears in the list row as 一个月以内.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view2).performClick(); // one month
		form.findViewById(R.id.tv_commit).performClick();
		assertEquals("请选择是否检查过", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.tv_check).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view1).performClick(); // examined
		form.findViewById(R.id.tv_commit).performClick();
		assertEquals("请填写所患疾病", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.rl_dis).performClick();
		Intent toBqh = nextStarted();
		BQHActivity bqh = launch(BQHActivity.class, toBqh);
		((EditText) bqh.findViewById(R.id.et_dis)).setText("胃炎");
		((EditText) bqh.findViewById(R.id.et_hos)).setText("协和医院");
		bqh.findViewById(R.id.tv_save).performClick();
		shadowOf(form).receiveResult(toBqh, shadowOf(bqh).getResultCode(), shadowOf(bqh).getResultIntent());

		// The listener has to be set before UpCheckActivity is launched, so that it collects every
		// player the editor makes, including the one made on resume.
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		form.findViewById(R.id.rl_case).performClick();
		Intent toCheck = nextStarted();
		UpCheckActivity check = launch(UpCheckActivity.class, toCheck);
		// the picture through the picker's gallery choice
		GridView checkGrid = (GridView) check.findViewById(R.id.gview);
		// Position 0 is the add cell, which opens the picture picker.
		checkGrid.performItemClick(null, 0, 0);
		Intent toPicker = nextStarted();
		ExitFromSettings picker = launch(ExitFromSettings.class, toPicker);
		picker.findViewById(R.id.tv_pick_album).performClick();
		Intent toGallery = nextStarted();
		// The album choice starts a GET_CONTENT request, which the test answers with a file Uri,
		// as a gallery would.
		assertEquals(Intent.ACTION_GET_CONTENT, toGallery.getAction());
		File picture = picture("scan");
		shadowOf(picker).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The picker returns the picked picture with result code 100, the same code addPicture
		// sends directly.
		assertEquals(100, shadowOf(picker).getResultCode());
		shadowOf(check).receiveResult(toPicker, 100, shadowOf(picker).getResultIntent());
		// Two cells means the add cell plus the new picture, shown only once its upload has
		// finished.
		waitFor(() -> checkGrid.getAdapter().getCount() == 2);
		// The recorded bytes are kept so they can be compared with what the server serves at the
		// case's voice URL.
		byte[] voice = Files.readAllBytes(record(check, R.id.iv_speak, 1500).toPath());
		// A 1500 ms hold shows as 1″, and the case later carries the length as "1".
		waitFor(() -> text(check, R.id.tv_voice_time).equals("1″"));
		check.findViewById(R.id.view_voice).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState()); // the player made on resume
		// The player is given the recorded clip's path as its data source.
		assertEquals(DataSource.toDataSource(voiceClip(check).getAbsolutePath()), players.get(0).getDataSource());
		((EditText) check.findViewById(R.id.et_des)).setText("胃镜");
		check.findViewById(R.id.tv_save).performClick();
		// The check screen's result carries the picture, the voice and the description back into
		// the form.
		shadowOf(form).receiveResult(toCheck, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());

		form.findViewById(R.id.tv_commit).performClick();
		waitFor(() -> "病例提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.isFinishing());
		// the broadcast reloads the list: header row, the case, footer row
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.page_tab_listview)).getRefreshableView();
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		// Row 1 is the first case, after the header; its last field is empty.
		assertEquals("胃炎 | 一个月以内 | 协和医院 | ", texts(rows.getAdapter().getView(1, null, rows)));
		rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
		Intent toDetail = nextStarted();
		Case sent = (Case) toDetail.getSerializableExtra("case");
		// Reading the case's voice URL back from the server yields exactly the recorded bytes,
		// which shows the clip was uploaded unchanged.
		assertArrayEquals(voice, get(sent.getCheckVoiceUrl()));
		assertEquals("1", sent.getCheckVoiceLength());
		CaseDetailActivity detail = launch(CaseDetailActivity.class, toDetail);
		assertEquals("胃炎 | 协和医院 | 胃镜", text(detail, R.id.tv_dis) + " | " + text(detail, R.id.tv_hos_de) + " | "
				+ text(detail, R.id.tv_check));
		GridView grid = (GridView) detail.findViewById(R.id.check_grid);
		// The detail grid holds only the uploaded picture, with no add cell.
		assertEquals(1, grid.getAdapter().getCount());
		assertArrayEquals(Files.readAllBytes(picture.toPath()), get((String) grid.getAdapter().getItem(0)));
		waitFor(() -> { // loaded through Volley from the server's url
			idleFor(100); // Volley's image loader hands results on in batches, 100 ms apart
			Drawable d = ((ImageView) grid.getChildAt(0).findViewById(R.id.iv_add)).getDrawable();
			// Width 40 matches the 40×30 PNG made by picture, so the view shows the uploaded image
			// and not a placeholder.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 40;
		});
	}

	@Test
	public void theCaseListLoadsTheNextPageOnPullUp() throws Exception {
		User user = login("13900000004");
		// Eleven cases, one more than the ten shown on the first page, are posted straight to the
		// server.
		for (int i = 1; i <= 11; i++) {
			post("uploadCase", "stime=1&check=2&disease_id=case" + i + "&sess_id=" + user.getCookie());
		}
		MyCaseActivity list = launch(MyCaseActivity.class, null);
		PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.page_tab_listview);
		ListView rows = pull.getRefreshableView();
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 12); // header, 10 cases, footer
		// Position 0 is the header, so the newest case, case11, is at 1.
		assertEquals("case11", ((Case) rows.getAdapter().getItem(1)).getDisease()); // newest first
		list.findViewById(R.id.rl_right).performClick();
		// The last loaded case must be on screen before a pull-up can ask for the next page; the
		// idle lets the list settle.
		rows.setSelection(10); // scrolled to the last case
		idleFor(1000);
		long t = SystemClock.uptimeMillis();
		// An upward drag from y 400 to y 100 within 100 ms, sent as down, move and up, is the
		// pull-up gesture.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 250, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100, 0));
		// Thirteen rows are the header, all eleven cases and the footer, with the oldest case,
		// case1, at 11.
		waitFor(() -> rows.getAdapter().getCount() == 13);
		assertEquals("case1", ((Case) rows.getAdapter().getItem(11)).getDisease());
	}

	@Test
	public void leavingAnUnsentFormAsksFirst() throws Exception {
		CaseOnlyActivity form = launch(CaseOnlyActivity.class, null);
		form.findViewById(R.id.feedback_left_btn).performClick();
		// Cancel in the notice keeps the form open; the back key then raises the same notice, and
		// confirming finishes the form.
		ShadowDialog.getLatestDialog().findViewById(R.id.notice_cancel).performClick();
		assertFalse(form.isFinishing());
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.notice_commit).performClick();
		assertTrue(form.isFinishing());
	}

	@Test
	public void deletingAPictureInAnEditorRemovesIt() throws Exception {
		UpMeActivity me = openMeEditor();
		addPicture(me, picture("a"));
		addPicture(me, picture("b"));
		GridView grid = (GridView) me.findViewById(R.id.gview);
		// Position 0 is the add cell, so position 1 is picture a and 2 is picture b; tapping 1
		// opens a's full view.
		grid.performItemClick(null, 1, 1);
		Intent toBig = nextStarted();
		BitImageActivity big = launch(BitImageActivity.class, toBig);
		big.findViewById(R.id.iv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_commit).performClick();
		// The full view reports a deletion with result code 99.
		assertEquals(99, shadowOf(big).getResultCode());
		shadowOf(me).receiveResult(toBig, shadowOf(big).getResultCode(), shadowOf(big).getResultIntent());
		// The add cell plus picture b remain.
		assertEquals(2, grid.getAdapter().getCount());
		me.findViewById(R.id.tv_save).performClick();
		// Saving puts the edited case into the result intent, where only b's image is left.
		Case saved = (Case) shadowOf(me).getResultIntent().getSerializableExtra("case");
		assertEquals(1, saved.getMeImgUrls().size());
		assertTrue(saved.getMeImageDirs().get(0).endsWith("b.png"));
	}

	@Test
	public void theEleventhPictureIsRefused() throws Exception {
		UpMeActivity me = openMeEditor();
		for (int i = 0; i < 10; i++) {
			addPicture(me, picture("p" + i));
		}
		GridView grid = (GridView) me.findViewById(R.id.gview);
		// With ten pictures the add cell refuses: a toast, no picker started, and no eleventh
		// upload.
		grid.performItemClick(null, 0, 0);
		assertEquals("最多支持上传10张图片,请点击删除部分图片后再上传", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		assertEquals(10, server.uploadCount());
	}

	@Test
	public void aClipUnderOneSecondIsDiscarded() throws Exception {
		UpMeActivity me = openMeEditor();
		// A 100 ms hold is under a second: the clip file is deleted, the notice says it is too
		// short, and nothing is uploaded.
		File clip = record(me, R.id.iv_speak, 100);
		assertEquals(me.getString(R.string.voice_is_short), text(me, R.id.notice));
		assertFalse(clip.exists());
		// The popup is checked only after 2000 ms of idle time, and by then it is hidden.
		idleFor(2000);
		assertEquals(View.GONE, me.findViewById(R.id.rc_popup).getVisibility());
		assertEquals("", text(me, R.id.tv_voice_time));
		assertEquals(0, server.uploadCount());
	}

	@Test
	@Config(shadows = SilentRecorder.class, qualifiers = "h800dp") // tall enough to show each talk button
	public void editorsDropATapOnTalkAndLetMicAndPlaybackGoWhenLeft() throws Exception {
		login("13900000003");
		// Each of the five editors gets the same checks.
		for (Class<? extends Activity> type : Arrays.asList(BQActivity.class, BQHActivity.class, UpCheckActivity.class,
				UpMeActivity.class, UpReActivity.class)) {
			// The controller is kept so the test can pause, resume and stop the editor.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent().putExtra("case", new Case())).setup();
			Activity editor = c.get();
			// SilentRecorder.held counts the recorders in use, so a press while the microphone is
			// busy must leave it at 0.
			SilentRecorder.busy = true; // another app has the microphone
			touch(editor, R.id.iv_speak, MotionEvent.ACTION_DOWN);
			assertEquals(0, SilentRecorder.held);
			SilentRecorder.busy = false;
			File clip = record(editor, R.id.iv_speak, 100); // nothing recorded yet, so stop() throws
			// type + "" names the editor in a failure message.
			assertEquals(type + "", editor.getString(R.string.voice_is_short), text(editor, R.id.notice));
			assertFalse(clip.exists());
			touch(editor, R.id.iv_speak, MotionEvent.ACTION_DOWN); // still held when the screen pauses
			assertEquals(1, SilentRecorder.held);
			// Pausing must give the microphone back and hide the recording popup.
			c.pause().resume();
			assertEquals(0, SilentRecorder.held);
			assertEquals(View.GONE, editor.findViewById(R.id.rc_popup).getVisibility());
			record(editor, R.id.iv_speak, 1100); // a new press records anew
			waitFor(() -> text(editor, R.id.tv_voice_time).equals("1″"));
			ImageView voice = (ImageView) editor.findViewById(R.id.view_voice);
			voice.performClick();
			c.pause().stop(); // the playing icon stops with the playback
			assertStill(type + "", voice);
		}
	}

	// ---------------------------------------------------------------- helpers

	private UpMeActivity openMeEditor() throws Exception {
		// The editor uploads pictures as this user, so login comes first.
		login("13900000003");
		CaseOnlyActivity form = launch(CaseOnlyActivity.class, null);
		// rl_me opens the editor that addPicture and the picture tests use.
		form.findViewById(R.id.rl_me).performClick();
		return launch(UpMeActivity.class, nextStarted());
	}

	/** A small real PNG in the app's cache, as the picker leaves it. */
	private File picture(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		// The 40-pixel width is what the detail test checks on the decoded bitmap.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 4, 0xff8800);
		ImageIO.write(img, "png", f);
		return f;
	}

	/** Taps the add cell and hands the editor the picker's result, as the system would; waits for the upload. */
	private void addPicture(Activity editor, File picture) throws Exception {
		GridView grid = (GridView) editor.findViewById(R.id.gview);
		// The count before the pick is taken so the wait can check for exactly one new cell.
		int before = grid.getAdapter().getCount();
		grid.performItemClick(null, 0, 0);
		Intent toPicker = nextStarted();
		// The add cell must open ExitFromSettings, the picture picker.
		assertEquals(ExitFromSettings.class.getName(), toPicker.getComponent().getClassName());
		// The picker's reply is sent directly, with code 100 and the file path under "filename",
		// without going through the gallery step.
		shadowOf(editor).receiveResult(toPicker, 100, new Intent().putExtra("filename", picture.getPath()));
		waitFor(() -> grid.getAdapter().getCount() == before + 1);
	}

	private static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// read returns -1 at the end of the stream, which ends the loop; each byte is copied as it
		// comes.
		for (int n; (n = in.read()) >= 0;) {
			bytes.write(n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
