/*
 * Drives the consultation screens against the test server: the form and its checks, importing a
 * past case, paging my consultations, text and voice in the chat, the background message sync,
 * push broadcasts, the message adapter's head images, and a download cut off midway. Tests log in,
 * create consultations either through post or through the form, then poll with waitFor until
 * asynchronous work has landed, and check views, toasts, the local DBManager store and the
 * server's records. Child screens are launched with the intent their parent started, and their
 * results are handed back with receiveResult. cutOff serves replies that break off mid-body, to
 * prove that broken downloads leave no file behind.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.activity.BQActivity;
import com.dorderio.xbb.activity.CaseChooseActivity;
import com.dorderio.xbb.activity.ConsActivity;
import com.dorderio.xbb.activity.ConsultingActivity;
import com.dorderio.xbb.activity.MessageActivity;
import com.dorderio.xbb.adapter.MessageAdapter;
import com.dorderio.xbb.db.DBManager;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.model.Consult;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.model.User;
import com.dorderio.xbb.service.MessageService;
import com.dorderio.xbb.util.DownLoadTask;
import com.dorderio.xbb.util.FileUtil;
import com.dorderio.xbb.util.StoreUtils;
import com.example.refreashtabview.refreash.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;

/** Free consultation: the form, my consultations, the chat, the message sync and the push messages. */
public class ConsultTest extends AppTestBase {
	/**
	 * Every test that logs in uses this number, so server.pushId and the stored consultations are
	 * looked up under it.
	 */
	static final String MOBILE = "13900000001";
	/** The seed's doctor reply to a consultation asking for help type 1. */
	static final String DOCTOR = "您好，我是李医生，已看过您的病情描述。请补充近一周的检查结果，我再给您治疗建议。";

	@Test
	public void consultationFormSendsAndShowsInMyConsultations() throws Exception {
		login(MOBILE);
		// Each commitExpecting taps commit on an incomplete form and expects the toast for the
		// first missing field, which fixes the order of the checks.
		final ConsultingActivity form = launch(ConsultingActivity.class, new Intent());
		commitExpecting(form, "请选择患病时间");
		form.findViewById(R.id.tv_choose_time).performClick();
		pickInDialog(R.id.ll_view1); // 一周以内
		commitExpecting(form, "请选择是否检查过");
		form.findViewById(R.id.tv_check).performClick();
		pickInDialog(R.id.ll_view2); // 没有检查过
		commitExpecting(form, "请填写所患疾病");
		// The disease is written on the case screen, which hands the case back (result 100).
		form.findViewById(R.id.rl_dis).performClick();
		// The intent the form started is the one the result is later matched against.
		Intent toBq = shadowOf(form).getNextStartedActivity();
		BQActivity bq = launch(BQActivity.class, toBq);
		((EditText) bq.findViewById(R.id.et_dis)).setText("高血压");
		bq.findViewById(R.id.tv_save).performClick();
		shadowOf(form).receiveResult(toBq, shadowOf(bq).getResultCode(), shadowOf(bq).getResultIntent());
		assertEquals("高血压", ((TextView) form.findViewById(R.id.tv_dis)).getText().toString());
		commitExpecting(form, "请选择需要获得的帮助");
		form.findViewById(R.id.rb1).performClick();
		form.findViewById(R.id.tv_commit).performClick();
		// Committing goes to the server, so the test waits for the form to finish before reading
		// the success toast.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		assertEquals("咨询提交成功", ShadowToast.getTextOfLatestToast());

		ConsActivity cons = launch(ConsActivity.class, new Intent());
		// The list shows the disease and the waiting status, wait_cons, for a consultation that
		// has just been sent.
		String rows = texts(waitRows(cons, 1));
		assertTrue(rows, rows.contains("高血压") && rows.contains(cons.getString(R.string.wait_cons)));
	}

	@Test
	public void aPastCaseIsImportedAndSentWithTheHelpChosen() throws Exception {
		User user = login(MOBILE);
		// The fields are percent-encoded: the disease comes back as 冠心病, and desc is an empty JSON
		// object.
		assertTrue(post("uploadCase", "sess_id=" + user.getCookie()
				+ "&stime=2&check=2&disease_id=%E5%86%A0%E5%BF%83%E7%97%85&desc=%7B%7D").getBoolean("success"));
		final ConsultingActivity form = launch(ConsultingActivity.class, new Intent());
		// The import offer appears only after the form has learned that this user already has a
		// case, so the test waits for a dialog.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("您已添加过病例，是否导入历史病例", ((TextView) offer.findViewById(R.id.notice_title)).getText().toString());
		offer.findViewById(R.id.notice_commit).performClick(); // 是
		Intent toChoose = shadowOf(form).getNextStartedActivity();
		CaseChooseActivity choose = launch(CaseChooseActivity.class, toChoose);
		ListView cases = (ListView) choose.findViewById(R.id.country_lvcountry);
		// A tap on the first case returns it to the form as a result.
		cases.performItemClick(cases.getChildAt(0), 0, cases.getAdapter().getItemId(0));
		shadowOf(form).receiveResult(toChoose, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("冠心病", ((TextView) form.findViewById(R.id.tv_dis)).getText().toString());
		// The case was posted with stime 2, which the form shows as one_month.
		assertEquals(form.getString(R.string.one_month), ((TextView) form.findViewById(R.id.tv_choose_time)).getText().toString());
		// An imported case only needs the help wanted; its own rows no longer open anything.
		form.findViewById(R.id.tv_choose_time).performClick();
		// Tapping the time row opens no new dialog, so the latest dialog is still the offer.
		assertTrue(ShadowDialog.getLatestDialog() == offer);
		commitExpecting(form, "请选择需要获得的帮助");
		form.findViewById(R.id.rb2).performClick();
		form.findViewById(R.id.tv_commit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		assertEquals("咨询提交成功", ShadowToast.getTextOfLatestToast());
		String rows = texts(waitRows(launch(ConsActivity.class, new Intent()), 1));
		assertTrue(rows, rows.contains("冠心病"));
	}

	@Test
	public void leavingAnUnsentFormAsksFirst() throws Exception {
		login(MOBILE);
		ConsultingActivity form = launch(ConsultingActivity.class, new Intent());
		form.findViewById(R.id.feedback_left_btn).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("表单信息尚未提交，确定要退出当前页面吗？",
				((TextView) notice.findViewById(R.id.notice_title)).getText().toString());
		notice.findViewById(R.id.notice_cancel).performClick();
		assertFalse(form.isFinishing());
		// A second tap on back raises the notice again, and confirming it finishes the form.
		form.findViewById(R.id.feedback_left_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.notice_commit).performClick();
		assertTrue(form.isFinishing());
	}

	@Test
	public void myConsultationsReloadOnPullDownAndSayWhenThereIsNoMore() throws Exception {
		User user = login(MOBILE);
		addConsulting(user);
		ConsActivity cons = launch(ConsActivity.class, new Intent());
		ListView list = waitRows(cons, 1);
		addConsulting(user);
		View pull = cons.findViewById(R.id.page_tab_listview);
		// A drag from y 100 down to y 400 is the pull-down that reloads the list, which now holds
		// the second consultation.
		drag(pull, 100, 400);
		waitRows(cons, 2);
		// An upward drag asks for more; with no further pages the toast says so and the list keeps
		// 4 rows: header, two consultations and footer.
		drag(pull, 400, 100);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "没有更多内容".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void textMessageSentShowsInChatAndIsKept() throws Exception {
		User user = login(MOBILE);
		addConsulting(user);
		final MessageActivity chat = openChat();
		String head = texts(chat.findViewById(R.id.lv_message));
		// The chat opens with the case's disease and, for help type 1, the give_treat_ad line.
		assertTrue(head, head.contains("高血压") && head.contains(chat.getString(R.string.give_treat_ad)));
		chat.findViewById(R.id.btn_text_send).performClick();
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) chat.findViewById(R.id.edit_message)).setText("头晕三天了");
		chat.findViewById(R.id.btn_text_send).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(chat.findViewById(R.id.lv_message)).contains("头晕三天了");
			}
		});
		// A successful send clears the input box.
		assertEquals("", ((EditText) chat.findViewById(R.id.edit_message)).getText().toString());
		// Messages are stored locally under the consultation id "1", and the test expects acc "0"
		// on a message sent from this device.
		List<ConsultMessage> kept = new DBManager(chat).getMessagesById("1");
		assertEquals(1, kept.size());
		assertEquals("头晕三天了", kept.get(0).getText());
		assertEquals("0", kept.get(0).getAcc());
	}

	@Test
	public void voiceHeldUnderASecondIsDroppedAndALongerOneIsSent() throws Exception {
		User user = login(MOBILE);
		addConsulting(user);
		final MessageActivity chat = openChat();
		// On a device the window's first focus goes to the input box; Robolectric's activity reports none.
		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.edit_message));
		// The voice button switches the chat to talk mode; the short idle lets the talk button
		// appear.
		chat.findViewById(R.id.chatting_voice_btn).performClick();
		idleFor(100);
		// A zero-length hold is too short: only the notice shows and nothing is uploaded.
		holdToSpeak(chat, 0);
		assertEquals(chat.getString(R.string.voice_is_short), ((TextView) chat.findViewById(R.id.notice)).getText().toString());
		assertEquals(0, server.uploadCount());
		// A hold of 1100 ms passes the one-second limit, so the clip is uploaded, stored with a
		// server /files/ URL, and shown as a right-hand voice bubble.
		holdToSpeak(chat, 1100);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new DBManager(chat).getMessagesById("1").size() == 1;
			}
		});
		assertEquals(1, server.uploadCount());
		assertTrue(new DBManager(chat).getMessagesById("1").get(0).getVoiceUrl().contains("/files/"));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_voice_right).getVisibility());
	}

	@Test
	@Config(shadows = SilentRecorder.class)
	public void chatSurvivesATapOnTalkLetsTheMicGoAndKeepsNoCutOffVoice() throws Exception {
		login(MOBILE);
		Case c = new Case(); // its voice comes only in part
		// The chunk header announces 0x400, or 1024, bytes, but only six follow before the server
		// hangs up.
		c.setDisDesVoiceUrl("http://127.0.0.1:" + cutOff("400\r\n#!AMR\n") + "/files/v.amr");
		Consult consult = new Consult();
		consult.setConsultId("1");
		consult.setmCase(c);
		ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("consult", consult)).setup();
		MessageActivity chat = controller.get();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the download ends within the tap
		ImageView voice = (ImageView) chat.findViewById(R.id.iv_voice);
		chat.findViewById(R.id.ll_voice).performClick();
		// The cut-off voice leaves no partial file in the records cache.
		assertFalse(new File(FileUtil.getDiskCacheDirPath(chat), "records/v.amr").exists());
		assertStill("", voice); // nothing plays

		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.edit_message));
		chat.findViewById(R.id.chatting_voice_btn).performClick();
		idleFor(100);
		holdToSpeak(chat, 0); // nothing recorded yet, so stop() throws
		assertEquals(chat.getString(R.string.voice_is_short), text(chat, R.id.notice));
		touch(chat, R.id.btn_yuyin, MotionEvent.ACTION_DOWN); // still held when the screen stops
		assertEquals(1, SilentRecorder.held);
		// Stopping the screen while the talk button is held must free the recorder.
		controller.pause().stop();
		assertEquals(0, SilentRecorder.held);
	}

	@Test
	public void messageSyncBringsTheDoctorsReplyIntoTheChat() throws Exception {
		User user = login(MOBILE);
		addConsulting(user);
		// Only create is called; the service syncs messages and then stops itself, which is what
		// the wait checks.
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		});
		// A finished sync leaves its timer in the default preferences.
		assertNotNull(StoreUtils.getTimer(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())));
		MessageActivity chat = openChat();
		assertTrue(texts(chat.findViewById(R.id.lv_message)).contains(DOCTOR));
	}

	@Test
	public void pushNotificationBringsTheDoctorsReplyIntoTheOpenChat() throws Exception {
		User user = login(MOBILE);
		addConsulting(user);
		final MessageActivity chat = openChat();
		// Before the push, the doctor's reply is not yet in the open chat.
		assertFalse(texts(chat.findViewById(R.id.lv_message)).contains(DOCTOR));
		Intent received = push(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
		received.putExtra(JPushInterface.EXTRA_TITLE, "医生回复了您的咨询");
		// The extra's ids value, "1", is the consultation id, and it tells the open chat which
		// consultation to refresh.
		received.putExtra(JPushInterface.EXTRA_EXTRA, "{\"ids\":\"1\"}");
		RuntimeEnvironment.getApplication().sendBroadcast(received);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(chat.findViewById(R.id.lv_message)).contains(DOCTOR);
			}
		});
	}

	@Test
	public void pushRegistrationIsSentAndAnOpenedNotificationShowsMyConsultations() throws Exception {
		login(MOBILE);
		Intent registered = push(JPushInterface.ACTION_REGISTRATION_ID);
		// The registration id must reach the server under this user's mobile.
		registered.putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-42");
		RuntimeEnvironment.getApplication().sendBroadcast(registered);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "reg-42".equals(server.pushId(MOBILE));
			}
		});
		RuntimeEnvironment.getApplication().sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED));
		Intent opened = waitStarted(ConsActivity.class);
		// The consultations screen is started from a broadcast, not from an activity, and Android
		// requires FLAG_ACTIVITY_NEW_TASK for that.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void aRecycledDoctorRowWithNoPhotoShowsTheDefaultHead() {
		ConsultMessage photo = new ConsultMessage(), none = new ConsultMessage();
		photo.setAcc("9001");
		photo.setPhotoUrl(server.base().replace("api/", "files/doctor1.png"));
		none.setAcc("9002");
		// Every head is in the loader's cache, so it shows at once.
		ImageLoader loader = new ImageLoader(null, new ImageLoader.ImageCache() {
			public Bitmap getBitmap(String url) {
				return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			}

			public void putBitmap(String url, Bitmap bitmap) {
			}
		});
		MessageAdapter adapter = new MessageAdapter(Arrays.asList(photo, none), RuntimeEnvironment.getApplication(), null, loader);
		// Two passes: with an empty voice URL the adapter builds text rows, and with one it builds
		// voice rows, each with its own head view.
		for (String voice : new String[] { "", "/files/msg_1.amr" }) { // text row, voice row
			photo.setVoiceUrl(voice);
			none.setVoiceUrl(voice);
			// The row built for the doctor with a photo is reused for the doctor without one; its
			// head must be reset to ico_headpic and must not keep the old photo.
			View row = adapter.getView(0, null, null);
			adapter.getView(1, row, null);
			ImageView head = (ImageView) row.findViewById(voice.isEmpty() ? R.id.iv_text_head : R.id.iv_voice_head_left);
			assertEquals(R.drawable.ico_headpic, shadowOf(head.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void aDownloadCutOffKeepsNoFileSoTheNextRunFetchesItWhole() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice/doctor1.png");
		// The reply holds one complete 4-byte chunk but no closing zero-size chunk, so the body
		// ends early and the task reports false.
		assertFalse(new DownLoadTask(file).execute("http://127.0.0.1:" + cutOff("4\r\nabcd\r\n") + "/doctor1.png").get());
		// A whole download into the same path then succeeds, and the file matches the server's
		// copy byte for byte.
		assertTrue(new DownLoadTask(file).execute(server.base().replace("api/", "files/doctor1.png")).get());
		assertArrayEquals(server.file("doctor1.png"), Files.readAllBytes(file.toPath()));
	}

	// ------------------------------------------------ helpers

	/** The port of a one-time server on 127.0.0.1 that sends the start of a chunked body, then hangs up. */
	private static int cutOff(final String start) throws IOException {
		// Port 0 asks the system for any free port.
		final ServerSocket cut = new ServerSocket(0);
		new Thread(() -> {
			// try-with-resources closes both sockets after the write; that close is the hang-up.
			try (ServerSocket server = cut; Socket s = cut.accept()) {
				// The request is read once, up to 4096 bytes, before the reply is sent.
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + start).getBytes("UTF-8"));
			} catch (IOException e) {
			}
		}).start();
		// The port is returned while the thread is still waiting in accept, so the caller can
		// connect at once.
		return cut.getLocalPort();
	}

	private void commitExpecting(Activity form, String toast) {
		form.findViewById(R.id.tv_commit).performClick();
		// The toast is read straight after the click, so these checks must run without waiting on
		// the server.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private void pickInDialog(int option) {
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
	}

	/** Holds the talk button for ms (the screen times the hold by the wall clock), then lets go. */
	private void holdToSpeak(Activity chat, long ms) throws InterruptedException {
		touch(chat, R.id.btn_yuyin, MotionEvent.ACTION_DOWN);
		// The sleep is real time, since the screen measures the hold by the wall clock and not by
		// Robolectric's clock.
		Thread.sleep(ms);
		touch(chat, R.id.btn_yuyin, MotionEvent.ACTION_UP);
	}

	/** A consultation for help type 1, made by the server as ConsultingActivity sends it. */
	private void addConsulting(User user) throws Exception {
		// The fields match the form's choices: stime 1, check 2, help type 1, and the disease 高血压
		// percent-encoded.
		assertTrue(post("addConsulting", "sess_id=" + user.getCookie()
				+ "&stime=1&check=2&type=1&disease_id=%E9%AB%98%E8%A1%80%E5%8E%8B&desc=%7B%7D&material=%7B%7D")
				.getBoolean("success"));
	}

	/** My consultations, then a tap on the first row opens its chat. */
	private MessageActivity openChat() throws Exception {
		ConsActivity cons = launch(ConsActivity.class, new Intent());
		ListView list = waitRows(cons, 1);
		// Position 1 is the first consultation, after the header.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		Intent toChat = waitStarted(MessageActivity.class);
		return launch(MessageActivity.class, toChat);
	}

	private ListView waitRows(Activity cons, final int n) throws Exception {
		final ListView list = ((PullToRefreshListView) cons.findViewById(R.id.page_tab_listview)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// n + 2 counts the header and footer, and at least n + 1 laid-out children make
				// sure getChildAt(1) in openChat is a real row.
				return list.getAdapter() != null && list.getAdapter().getCount() == n + 2 && list.getChildCount() >= n + 1;
			}
		});
		return list;
	}

	/** A broadcast as the push service sends it to this app. */
	private static Intent push(String action) {
		// setPackage limits delivery to this app's receivers, and the category is the app's
		// package name.
		return new Intent(action).addCategory("com.dorderio.xbb").setPackage("com.dorderio.xbb");
	}
}
