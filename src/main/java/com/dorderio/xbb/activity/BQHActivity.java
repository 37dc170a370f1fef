/*
 * Edits the disease and treatment part of a Case passed in as the "case" extra, and returns it
 * with result code 100 when the user saves. onCreate runs init, initData, initTalk and initGrid in
 * that order: views are bound first, then filled from the case, then the hold-to-record button and
 * the picture grid are wired up. A press on the button starts an AMR recording (flag 2); the
 * release, seen in onTouchEvent, either cancels it, drops it when under one second, or uploads it
 * and keeps the returned URL, local path and length. Pictures come back through onActivityResult,
 * are uploaded, and are appended to two parallel lists whose index 0 is a null placeholder for the
 * add tile.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.AddImageGridAdapter;
import com.dorderio.xbb.handler.UpPicHandler;
import com.dorderio.xbb.handler.UpVoiceHandler;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.util.FileUtil;
import com.dorderio.xbb.widget.MyScrollView;
import com.dorderio.xbb.widget.SodukuGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BQHActivity extends BaseActivity implements SensorEventListener,
		OnClickListener {
	private View back, tvSave;
	private TextView tvMidTitle;

	private EditText etDis, etDes, etHos, etDepart;
	private Case mCase;
	private SodukuGridView gridView;

	private LinearLayout popWindow;
	private ImageView talkButton;
	private ImageView indicateIV;
	/**
	 * Recording state: 1 means idle, 2 means a recorder is running. The press handler acts only on
	 * 1, and the release handler acts only on 2.
	 */
	private int flag = 1;
	private MediaRecorder recorder;
	private Handler mHandler = new Handler();
	private MyScrollView scrollView;
	private TextView noticeTV;
	/**
	 * Set when a release comes under one second, and cleared 2 s later. A new press in that window
	 * gets the too-short notice after 300 ms.
	 */
	private boolean isShort = false;

	/**
	 * Wall-clock milliseconds at press and release. Their difference decides whether the clip is
	 * kept.
	 */
	private long startVoiceT, endVoiceT;
	public static final String RECORD_CACHE_DIR = "records";

	private MediaPlayer mediaPlayer;

	private SensorManager mSensorManager;
	private Sensor mSensor;

	private AudioManager audioManager;
	/**
	 * 保存开启免提前的转态
	 */
	private int mode;
	/* 录音文件 */
	private File voiceFile;

	/* 录音文件上传url */
	private String mVoiceUrl;
	/* 本地路径 */
	private String mFileDir;
	/* 语音长度 */
	private String voiceLength;
	/* 语音播放图标 */
	private ImageView ivVoice;
	private TextView tvVoiceTime;

	/**
	 * Parallel lists of uploaded picture URLs and local paths. The upload handler appends to both
	 * together so that one index names the same picture in each.
	 */
	private List<String> picList;
	private List<String> picDirs;
	private AddImageGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bqh_zhiliao);
		// initData calls methods on mCase without a null check, so the starting Intent must carry
		// this extra.
		mCase = (Case) getIntent().getSerializableExtra("case");
		init();
		// This must run before initGrid, which adds its placeholder to the lists loaded here.
		initData();
		initTalk();
		initGrid();
	}

	private void init() {
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BQHActivity.this.finish();
			}
		});
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText("病情及治疗情况");

		/* 录音 */
		talkButton = (ImageView) findViewById(R.id.iv_speak);
		popWindow = (LinearLayout) findViewById(R.id.rc_popup);
		noticeTV = (TextView) findViewById(R.id.notice);
		indicateIV = (ImageView) findViewById(R.id.image_indicate);
		scrollView = (MyScrollView) findViewById(R.id.view_scroll);
		gridView = (SodukuGridView) findViewById(R.id.gview);

		etDis = (EditText) findViewById(R.id.et_dis);
		etDes = (EditText) findViewById(R.id.et_des);
		etHos = (EditText) findViewById(R.id.et_hos);
		etDepart = (EditText) findViewById(R.id.et_depart);
		tvSave = findViewById(R.id.tv_save);
		tvSave.setOnClickListener(this);

		ivVoice = (ImageView) findViewById(R.id.view_voice);
		tvVoiceTime = (TextView) findViewById(R.id.tv_voice_time);
		ivVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickVoice(ivVoice);

			}
		});
	}

	private void initData() {
		// Each field is copied only when non-empty, so a blank case value leaves the view's
		// default text in place.
		if ((mCase.getDisease() != null)
				&& !mCase.getDisease().equals(""))
			etDis.setText(mCase.getDisease());
		if ((mCase.getDisDes() != null)
				&& !mCase.getDisDes().equals(""))
			etDes.setText(mCase.getDisDes());
		if ((mCase.getHos() != null)
				&& !mCase.getHos().equals(""))
			etHos.setText(mCase.getHos());
		if ((mCase.getDepart() != null)
				&& !mCase.getDepart().equals(""))
			etDepart.setText(mCase.getDepart());

		// The local file and the URL are loaded separately; either one switches the icons to the
		// has-recording state.
		if ((mCase.getDisDesVoiceFile() != null)
				&& !mCase.getDisDesVoiceFile().equals("")) {
			mFileDir = mCase.getDisDesVoiceFile();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		if ((mCase.getDisDesVoiceUrl() != null)
				&& !mCase.getDisDesVoiceUrl().equals("")) {
			mVoiceUrl = mCase.getDisDesVoiceUrl();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		if ((mCase.getDisDesVoiceLength() != null)
				&& !mCase.getDisDesVoiceLength().equals("")) {
			voiceLength = mCase.getDisDesVoiceLength();
			// The length is stored in whole seconds and shown with a double-prime mark, so "12"
			// displays as 12″.
			tvVoiceTime.setText(new StringBuilder(voiceLength).append("″")
					.toString());
		}
		picList = mCase.getBqImgUrls();
		picDirs = mCase.getBqImageDirs();
	}

	private void initGrid() {
		// Index 0 becomes a null slot for the add tile. For example, a case holding two URLs gives
		// [null, u1, u2], and grid position 1 is u1.
		if (picList == null) {
			picList = new ArrayList<String>();
			picList.add(null);
		} else {
			picList.add(0, null);
		}
		if (picDirs == null) {
			picDirs = new ArrayList<String>();
			picDirs.add(null);
		} else {
			picDirs.add(0, null);
		}
		adapter = new AddImageGridAdapter(picList, picDirs, context, mQueue,
				mImageLoader);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 opens the picture source with request code 1. Any other position
				// opens the viewer with its own position as the request code, which
				// onActivityResult later uses to delete that item.
				if (position == 0) {
					startActivityForResult(new Intent(BQHActivity.this,
							ExitFromSettings.class),
							1);
				} else {
					String url = adapter.getUrl(position);
					String dir = adapter.getDir(position);
					if (url != null) {
						Intent intent = new Intent(
								BQHActivity.this,
								BitImageActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("dir", dir);
						startActivityForResult(intent, position);
					}
				}
			}
		});
	}

	private void initTalk() {
		// Handles only the press. It returns false so the event is not consumed here, and the
		// release and moves are handled in the activity's onTouchEvent.
		talkButton.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("InlinedApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("xbb_tag", "talkButton event.getAction() : "
						+ event.getAction());
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& flag == 1) {
					// The scroll view flag is set back to 0 wherever recording ends: on cancel, on
					// release and in onPause.
					scrollView.setFlag(1);
					talkButton.setImageResource(R.drawable.speek_p);
					popWindow.setVisibility(View.VISIBLE);
					noticeTV.setText(getResources().getString(
							R.string.cancel_middle_record));
					noticeTV.setTextColor(Color.WHITE);
					indicateIV.setImageDrawable(getResources().getDrawable(
							R.drawable.popup_recording0));
					// isShort is only true inside the 2 s window after a too-short clip, so this
					// check changes the notice only for a quick re-press.
					mHandler.postDelayed(new Runnable() {// 等待300ms判断按下操作
								@Override
								public void run() {
									if (isShort) {
										noticeTV.setText(getResources()
												.getString(
														R.string.voice_is_short));
										indicateIV.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.voice_to_short));
									}
								}
							}, 300);

					startVoiceT = System.currentTimeMillis();
					// The clip is named by the current time down to the millisecond plus ".amr",
					// so two presses get different files.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyyMMddHHmmssSSS", Locale.CHINA);
					String fileName = new StringBuilder(format.format(new Date(
							System.currentTimeMillis()))).append(".amr")
							.toString();
					voiceFile = FileUtil.getDiskCacheDir(BQHActivity.this,
							RECORD_CACHE_DIR, fileName);
					Log.i("ymkd", "dir : " + voiceFile.getAbsolutePath());
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(voiceFile.getAbsolutePath());
					try {
						// The cache folder and the empty file are created before prepare() opens
						// the output path.
						if (!voiceFile.exists()) {
							if (!voiceFile.getParentFile().exists()) {
								Log.i("ymkd", "mkdirs");
								voiceFile.getParentFile().mkdirs();
							}
							voiceFile.createNewFile();
							Log.i("ymkd", "createNewFile");
						}
						recorder.prepare();
						recorder.start(); // 录音开始
						// Level polling starts only once start() has succeeded. flag is set to 2
						// after that, so a failed start leaves flag at 1 and the later release is
						// ignored.
						mHandler.postDelayed(mPollTask, POLL_INTERVAL);
						flag = 2;
					} catch (IOException | RuntimeException e) {
						// prepare() or start() failed (e.g. the microphone is busy): let the recorder go.
						e.printStackTrace();
						recorder.release();
						recorder = null;
					}
				}
				return false;
			}
		});
	}

	/**
	 * 触屏事件处理
	 */
	@SuppressLint("UseValueOf")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Log.i("xbb_tag", "event.getAction() : " + event.getAction());
		// The button and pop-up positions are taken in window coordinates and compared with the
		// touch point to see where the finger is.
		int[] location = new int[2];
		talkButton.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
		int btn_rc_Y = location[1];
		int btn_rc_X = location[0];
		int[] popwindow_location = new int[2];
		popWindow.getLocationInWindow(popwindow_location);
		int popwindow_Y = popwindow_location[1];
		int popwindow_x = popwindow_location[0];

		if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
			Log.i("xbb_tag", "event.getY() : " + event.getY());
			Log.i("xbb_tag", "btn_rc_Y : " + btn_rc_Y);
			Log.i("xbb_tag", "event.getX() : " + event.getX());
			Log.i("xbb_tag", "btn_rc_X : " + btn_rc_X);
			Log.i("xbb_tag", "talkButton.getHeight() : " + talkButton.getHeight());
			Log.i("xbb_tag", "talkButton.getWidth() : " + talkButton.getWidth());
			if (event.getY() > btn_rc_Y
					&& event.getY() <= (talkButton.getHeight() + btn_rc_Y)
					&& event.getX() > btn_rc_X
					&& event.getX() <= (talkButton.getWidth() + btn_rc_X)) {
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
			talkButton.setImageResource(R.drawable.speak_n);
			// Releasing over the pop-up cancels the clip: the recorder stops and the file is
			// deleted, and nothing is uploaded.
			if (event.getY() >= popwindow_Y
					&& event.getY() <= popwindow_Y + popWindow.getHeight()
					&& event.getX() >= popwindow_x
					&& event.getX() <= popwindow_x + popWindow.getWidth()) {
				// 放弃录音
				noticeTV.setText(getResources().getString(
						R.string.cancel_to_send));
				noticeTV.setTextColor(Color.RED);
				indicateIV.setImageDrawable(getResources().getDrawable(
						R.drawable.popup_recording0));
				flag = 1;
				scrollView.setFlag(0);
				stop();
				if (voiceFile != null && voiceFile.exists()) {
					voiceFile.delete();
				}
				popWindow.setVisibility(View.GONE);

			} else {
				endVoiceT = System.currentTimeMillis();
				flag = 1;
				scrollView.setFlag(0);
				// Recordings under one second are stopped and their file deleted, and nothing is
				// uploaded. The notice stays for 2 s before the pop-up hides and isShort resets.
				if (endVoiceT - startVoiceT < 1000) {
					isShort = true;
					noticeTV.setText(getResources().getString(
							R.string.voice_is_short));
					noticeTV.setTextColor(Color.RED);
					indicateIV.setImageDrawable(getResources().getDrawable(
							R.drawable.voice_to_short));
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							popWindow.setVisibility(View.GONE);
							isShort = false;
						}
					}, 2000);

					stop();
					if (voiceFile != null && voiceFile.exists()) {
						voiceFile.delete();
					}
					// This path returns without passing the event to super.
					return false;
				} else {
					// 上传录音
					noticeTV.setTextColor(Color.WHITE);
					popWindow.setVisibility(View.GONE);
					stop();
					String fileDir = voiceFile.getAbsolutePath();
					String length = "0";
					if (voiceFile != null) {
						// The length is read by preparing a throwaway player on the file. For
						// example, 2600 ms becomes "2" through integer division, and a failure
						// leaves "0".
						MediaPlayer mp = new MediaPlayer();
						try {
							mp.setDataSource(voiceFile.getAbsolutePath());
							mp.prepare();
							int duration = mp.getDuration();
							length = (duration / 1000) + "";
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (mp != null) {
								mp.release();
							}
						}
					}

					// The clip is sent as the "audio" part with type audio/amr. The fields are
					// updated only when the handler reports success.
					RequestParams params = new RequestParams();
					try {
						params.put("audio", voiceFile, "audio/amr");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					client.upVoice(params, getUpVoiceHandler(fileDir, length));
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Moves are checked without a flag test. The notice turns red while the finger is over
			// the pop-up, as a cue that lifting there cancels the clip.
			if (event.getY() >= popwindow_Y
					&& event.getY() <= popwindow_Y + popWindow.getHeight()
					&& event.getX() >= popwindow_x
					&& event.getX() <= popwindow_x + popWindow.getWidth()) {
				noticeTV.setText(getResources().getString(
						R.string.cancel_to_send));
				noticeTV.setTextColor(Color.RED);

			} else {
				noticeTV.setTextColor(Color.WHITE);
				noticeTV.setText(getResources().getString(
						R.string.cancel_middle_record));
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The path and length are captured here and committed together with the URL only in onSuccess.
	 * A failed upload therefore keeps the previous recording.
	 */
	private UpVoiceHandler getUpVoiceHandler(final String fileDir,
			final String length) {
		return new UpVoiceHandler() {
			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}

			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}

			@Override
			public void onSuccess(String url) {
				mVoiceUrl = url;
				mFileDir = fileDir;
				voiceLength = length;
				ivVoice.setImageResource(R.drawable.voice_p_3);
				tvVoiceTime.setText(new StringBuilder(voiceLength).append("″")
						.toString());
				talkButton.setImageResource(R.drawable.re_speak);
			}

			@Override
			public void onNetError() {
				Toast.makeText(BQHActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				Toast.makeText(BQHActivity.this, "上传语音失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Called from onActivityResult with the file name it returns; the file is sent as the
	 * "picture" part.
	 */
	private void uploadPic(final String filePath) {
		RequestParams params = new RequestParams();
		try {
			params.put("picture", new File(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		client.uploadPic(params, getUpPicHandler(filePath));
	}

	private UpPicHandler getUpPicHandler(final String dir) {
		return new UpPicHandler() {

			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}

			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}

			@Override
			public void onSuccess(String url) {
				// The URL and local path are appended at the same index. The adapter is handed
				// both lists before it redraws.
				picList.add(url);
				picDirs.add(dir);
				adapter.setList(picList);
				adapter.setDirs(picDirs);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNetError() {
				Toast.makeText(BQHActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				Toast.makeText(BQHActivity.this, "上传图片失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	private static final int POLL_INTERVAL = 300;
	/**
	 * Reposts itself every POLL_INTERVAL ms until stop() removes it, updating the level image on
	 * each run.
	 */
	private Runnable mPollTask = new Runnable() {

		@Override
		public void run() {
			double amp = getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);

		}
	};

	private Runnable mSleepTask = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	/**
	 * Scales the recorder's peak reading since the last call. For example, 13500 gives 5.0, and
	 * after stop() the null recorder gives 0.
	 */
	public double getAmplitude() {
		if (recorder != null)
			return (recorder.getMaxAmplitude() / 2700.0);
		else
			return 0;

	}

	private void updateDisplay(double signalEMA) {
		// The level is truncated to an int: 0–3, 4–7 and 8–11 pick three images, and anything
		// higher picks popup_recording0. A peak of 32767 gives 12.1, which truncates to 12 and
		// falls to that last image.
		switch ((int) signalEMA) {
		case 0:
		case 1:
		case 2:
		case 3:
			indicateIV.setImageResource(R.drawable.popup_recording1);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			indicateIV.setImageResource(R.drawable.popup_recording2);
			break;
		case 8:
		case 9:
		case 10:
		case 11:
			indicateIV.setImageResource(R.drawable.popup_recording3);
			break;

		default:
			indicateIV.setImageResource(R.drawable.popup_recording0);
			break;
		}
	}

	/**
	 * Removes the polling callbacks before releasing the recorder. Nulling it makes getAmplitude
	 * return 0 and makes a repeat call skip the recorder.
	 */
	private void stop() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		if (recorder != null) {
			// stop() throws when nothing was recorded yet (a very short press); the caller drops the clip.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
		indicateIV.setImageResource(R.drawable.popup_recording0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStop releases the player, so a fresh one is built on every resume.
		initMediaPlayer();
	}

	private void initMediaPlayer() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// Saves the current audio mode for onPause to restore. The proximity listener registered
		// here is removed there too.
		mode = audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_NORMAL);
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);

		// Frees any player still held before a new one is made.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
	}

	private Timer timer;

	/**
	 * Each call replaces the field with a new daemon Timer, so later cancel() calls reach only the
	 * newest one.
	 */
	private Timer createTimer() {

		timer = new Timer(true);
		return timer;

	}
	/**
	 * The playback icon frame, written on the timer thread and read on the UI thread.
	 */
	private int count = 0;

	/**
	 * Frames 0, 1 and 2 map to three icons, and any other value shows the last one.
	 */
	private void updateView(ImageView v, int count) {
		switch (count) {
		case 0:
			v.setImageResource(R.drawable.voice_p_1);
			break;
		case 1:
			v.setImageResource(R.drawable.voice_p_2);
			break;
		case 2:
			v.setImageResource(R.drawable.voice_p_3);
			break;
		default:
			v.setImageResource(R.drawable.voice_p_3);
			break;

		}
	}

	/**
	 * Toggles playback of the local clip at mFileDir, not of the uploaded URL. With no recording,
	 * new File(null) throws NullPointerException, which lands in the catch below.
	 */
	public void clickVoice(final ImageView v) {
		count = 0;
		try {
			File voiceFile = new File(mFileDir);
			if (mediaPlayer != null && !(mediaPlayer.isPlaying())) {

				// The animation starts before the file check. Its first tick comes at 100 ms, then
				// one every 500 ms.
				createTimer().schedule(new TimerTask() {
					@Override
					public void run() {
						// Cycles 1, 2, 0, and so on: the ticks at 100, 600 and 1100 ms show frames
						// 1, 2 and 0.
						if (count < 2)
							++count;
						else
							count = 0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateView(v, count);
							}
						});
					}
				}, 100, 500);
				// The clip file was removed: the user is told, the animation stops and the icon is
				// reset.
				if (!voiceFile.exists()) {
					Toast.makeText(BQHActivity.this, "相关语音文件已经删除，无法播放",
							Toast.LENGTH_SHORT).show();
					timer.cancel();
					v.setImageResource(R.drawable.voice_p_3);
				} else {
					startPlay(voiceFile.getAbsolutePath(), v);
				}
			} else {

				// A second click while playing stops the animation on frame 2 and stops the
				// player.
				if (timer != null) {
					timer.cancel();
					updateView(v, 2);
				}
				stopPlay();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing plays (e.g. the clip cannot be prepared), so the icon animation stops too.
			if (timer != null) {
				timer.cancel();
			}
		}

	}

	private void startPlay(String url, final ImageView v) throws Exception {

		// On completion the animation timer is cancelled and the icon is reset to its resting
		// frame.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
					mediaPlayer.stop();
				}
				if (timer != null) {
					timer.cancel();

					v.setImageResource(R.drawable.voice_p_3);
				}
			}
		});

		// reset() returns a player used before to its idle state so that a new data source can be
		// set.
		mediaPlayer.reset();

		if (url.contains("http")) {

			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();

		} else {

			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
		}
		mediaPlayer.start();
		mediaPlayer.setLooping(false);
	}

	private void stopPlay() {
		if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
			mediaPlayer.stop();
		}
	}

	/**
	 * A reading equal to the sensor's maximum range counts as nothing near and gives normal mode.
	 * Any nearer value switches to in-call mode.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		if (distance == mSensor.getMaximumRange()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// destroyPlay nulls the player, so running it after onStop has already done so does
		// nothing.
		destroyPlay();
	}

	@Override
	protected void onStop() {
		super.onStop();
		destroyPlay();
	}

	private void destroyPlay() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlay();
		// Stops the icon animation that clickVoice started.
		if (timer != null) {
			timer.cancel();
		}
		// A recording still held is dropped; the next press starts a new one.
		if (flag == 2) {
			flag = 1;
			scrollView.setFlag(0);
			talkButton.setImageResource(R.drawable.speak_n);
			stop();
			// flag 2 means a recording was started, so voiceFile was set by that press.
			voiceFile.delete();
			popWindow.setVisibility(View.GONE);
		}

		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}

		if (audioManager != null) {
			// Restores the audio mode saved in initMediaPlayer, undoing any sensor-driven switch.
			audioManager.setMode(mode);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tv_save:
			String sDis = etDis.getText().toString();
			// Only non-empty values overwrite the case, so clearing a field on screen keeps the
			// old value.
			if ((sDis != null) && !sDis.equals("")) {
				mCase.setDisease(sDis);
			}
			String sDes = etDes.getText().toString();
			if ((sDes != null) && !sDes.equals("")) {
				mCase.setDisDes(sDes);
			}
			String sHos = etHos.getText().toString();
			if ((sHos != null) && !sHos.equals("")) {
				mCase.setHos(sHos);
			}
			String sDepart = etDepart.getText().toString();
			if ((sDepart != null) && !sDepart.equals("")) {
				mCase.setDepart(sDepart);
			}
			if ((mFileDir != null) && !mFileDir.equals("")) {
				mCase.setDisDesVoiceFile(mFileDir);
			}
			if ((mVoiceUrl != null) && !mVoiceUrl.equals("")) {
				mCase.setDisDesVoiceUrl(mVoiceUrl);
			}
			if ((voiceLength != null) && !voiceLength.equals("")) {
				mCase.setDisDesVoiceLength(voiceLength);
			}
			// The lists are copied and the placeholder at index 0 is dropped, so [null, u1] is
			// saved as [u1].
			List<String> urls = new ArrayList<String>();
			urls.addAll(picList);
			urls.remove(0);
			mCase.setBqImgUrls(urls);
			List<String> dirs = new ArrayList<String>();
			dirs.addAll(picDirs);
			dirs.remove(0);
			mCase.setBqImageDirs(dirs);
			Intent intent = new Intent();
			intent.putExtra("case", mCase);
			// The caller receives the edited case under "case" with result code 100.
			BQHActivity.this.setResult(100, intent);
			BQHActivity.this.finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This switch tests the result code only. Code 100 brings a picture file name to upload;
		// code 99 deletes the grid item whose position was used as the request code.
		switch (resultCode) {
		case 100:
			Bundle bundle = data.getExtras();
			String filename = (String) bundle.get("filename");
			Log.i("xbb_tag", "fileName : " + filename);
			uploadPic(filename);
			break;
		case 99:
			adapter.delete(requestCode);
			adapter.notifyDataSetChanged();
			break;
		}
	}
}
