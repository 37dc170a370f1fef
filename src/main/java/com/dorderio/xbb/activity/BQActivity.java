/*
 * Edits the illness and treatment part of a Case passed in the "case" extra: two text fields, one
 * hold-to-talk voice note, and a grid of up to ten pictures. initData copies the Case into the
 * views. initGrid puts a null placeholder at index 0 of both picture lists so that grid position 0
 * is the add tile. A recording starts in the talkButton touch listener and ends in onTouchEvent,
 * where it is cancelled, dropped as too short, or uploaded; the upload handler then stores the
 * URL, local path and length. Saving writes everything back into the Case without the placeholders
 * and returns it with result code 100.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class BQActivity extends BaseActivity implements
		SensorEventListener, OnClickListener {

	/**
	 * Recording state shared by the touch listener, onTouchEvent and onPause: 1 means idle and
	 * ready for a new press, 2 means the recorder is running and waiting for release.
	 */
	private int flag = 1;
	private ImageView talkButton, ivVoice;
	private TextView noticeTV, tvMidTitle, tvVoiceTime;
	private ImageView indicateIV;
	private LinearLayout popWindow;
	private MediaRecorder recorder;
	/**
	 * Delay in milliseconds between amplitude samples while recording, and the delay before the
	 * too-short check that runs after a press.
	 */
	private static final int POLL_INTERVAL = 300;
	private Handler mHandler = new Handler();
	/**
	 * Press and release times in milliseconds, used to decide whether a clip reached the
	 * one-second minimum.
	 */
	private long startVoiceT, endVoiceT;
	/** 是否空录音 */
	private boolean isShort = false;
	private View back, tvSave;
	private EditText etDis, etDes;
	private SodukuGridView gridView;
	private AddImageGridAdapter adapter;
	/**
	 * Samples the recorder level, updates the level image and reposts itself, so it runs every
	 * POLL_INTERVAL ms until stop() removes it from mHandler.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};
	private File voiceFile;
	private Case mCase;
	/**
	 * picList and picDirs are parallel lists: the same index holds a picture's uploaded URL and
	 * its local path, and index 0 of each is the null add-tile placeholder.
	 */
	private List<String> picList, picDirs;
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	/**
	 * Audio mode in effect before initMediaPlayer forced MODE_NORMAL; onPause puts it back.
	 */
	private int mode;
	public static final String RECORD_CACHE_DIR = "records";
	/**
	 * Voice note state: mFileDir is the local path played by clickVoice, mVoiceUrl the uploaded
	 * URL, and voiceLength the whole seconds shown next to the icon and saved into the Case.
	 */
	private String mVoiceUrl, mFileDir, voiceLength;
	private MyScrollView scrollView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bq_zhiliao);
		// Later steps call mCase getters directly, so this screen needs a Case in its starting
		// intent.
		mCase = (Case) getIntent().getSerializableExtra("case");
		init();
		initData();
		initTalk();
		initGrid();
	}

	private void init() {
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		talkButton = (ImageView) findViewById(R.id.iv_speak);
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText("病情及治疗情况");
		popWindow = (LinearLayout) findViewById(R.id.rc_popup);
		noticeTV = (TextView) findViewById(R.id.notice);
		indicateIV = (ImageView) findViewById(R.id.image_indicate);
		scrollView = (MyScrollView) findViewById(R.id.view_scroll);
		gridView = (SodukuGridView) findViewById(R.id.gview);
		etDis = (EditText) findViewById(R.id.et_dis);
		etDes = (EditText) findViewById(R.id.et_des);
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
		// Each Case value is copied only when it is non-null and non-empty, so a blank field keeps
		// the layout's default.
		if (mCase.getDisease() != null && !mCase.getDisease().equals("")) {
			etDis.setText(mCase.getDisease());
		}
		if (mCase.getDisDes() != null && !mCase.getDisDes().equals("")) {
			etDes.setText(mCase.getDisDes());
		}
		if (mCase.getDisDesVoiceFile() != null
				&& !mCase.getDisDesVoiceFile().equals("")) {
			// A stored voice file or URL switches the icon to the played state and the talk button
			// to the re-record image, as after a fresh upload.
			mFileDir = mCase.getDisDesVoiceFile();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		Log.i("xbb_tag", "mFileDir : " + mFileDir);
		if (mCase.getDisDesVoiceUrl() != null
				&& !mCase.getDisDesVoiceUrl().equals("")) {
			mVoiceUrl = mCase.getDisDesVoiceUrl();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		if (mCase.getDisDesVoiceLength() != null
				&& !mCase.getDisDesVoiceLength().equals("")) {
			voiceLength = mCase.getDisDesVoiceLength();
			tvVoiceTime.setText(voiceLength + "″");
		}

		picList = mCase.getBqImgUrls();
		picDirs = mCase.getBqImageDirs();
	}

	private void initGrid() {
		// Index 0 is reserved for the add tile. Inserting it here means onClick must remove it
		// before saving, and grid positions map directly to list indexes.
		if (picList == null) {
			picList = new ArrayList<String>();
			picList.add(null);
		} else {
			picList.add(0, null);
		}
		if (picDirs == null){
			picDirs = new ArrayList<String>();
			picDirs.add(null);
		} else {
			picDirs.add(0,null);
		}
		adapter = new AddImageGridAdapter(picList,picDirs, context, mQueue, mImageLoader);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position == 0) {
					// picList keeps the placeholder at index 0, so a count of 11 leaves room for
					// 10 real pictures, which matches the limit in the toast.
					if (adapter.getCount() >= 11) {
						Toast.makeText(BQActivity.this,
								"最多支持上传10张图片,请点击删除部分图片后再上传",
								Toast.LENGTH_SHORT).show();
					} else {
						startActivityForResult(new Intent(BQActivity.this,
								ExitFromSettings.class), 1);
					}
				} else {
					String url = adapter.getUrl(position);
					String dir = adapter.getDir(position);
					if (url != null) {
						Intent intent = new Intent(BQActivity.this,
								BitImageActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("dir", dir);
						// The grid position is used as the request code, so onActivityResult can
						// use it to find the tile to delete.
						startActivityForResult(intent, position);
					}
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private void initTalk() {
		talkButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				Log.i("xbb_tag", "talkButton event.getAction() : "+event.getAction());
				// Only a press while idle (flag 1) starts a recording, so a second touch during a
				// recording cannot create another recorder.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& flag == 1) {
					scrollView.setFlag(1);
					talkButton.setImageResource(R.drawable.speek_p);
					popWindow.setVisibility(View.VISIBLE);
					noticeTV.setText(getResources().getString(
							R.string.cancel_middle_record));
					noticeTV.setTextColor(Color.WHITE);
					indicateIV.setImageDrawable(getResources().getDrawable(
							R.drawable.popup_recording0));

					// isShort is still true if the previous recording was too short and its
					// 2-second reset has not run yet. Pressing again within that window shows the
					// too-short notice.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (isShort) {
								noticeTV.setText(getResources().getString(
										R.string.voice_is_short));
								indicateIV.setImageDrawable(getResources()
										.getDrawable(R.drawable.voice_to_short));
							}
						}
					}, 300);
					startVoiceT = System.currentTimeMillis();
					// The file name is the current time to the millisecond plus ".amr", so each
					// recording gets its own file in the records cache directory.
					String format = new SimpleDateFormat("yyyyMMddHHmmssSSS",
							Locale.CHINA).format(new Date(System
							.currentTimeMillis()));
					String fileName = format + ".amr";
					voiceFile = FileUtil
							.getDiskCacheDir(BQActivity.this,
									RECORD_CACHE_DIR, fileName);
					Log.i("ymkd", "dir : " + voiceFile.getAbsolutePath());
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(voiceFile.getAbsolutePath());
					try {
						// The parent directory is created and the file made before prepare(), so
						// the recorder has an existing path to write to.
						if (!voiceFile.exists()) {
							if (!voiceFile.getParentFile().exists()) {
								Log.i("ymkd", "mkdirs");
								voiceFile.getParentFile().mkdirs();
							}
							voiceFile.createNewFile();
							Log.i("ymkd", "createNewFile");
						}
						recorder.prepare();
						recorder.start();
						mHandler.postDelayed(mPollTask, POLL_INTERVAL);
						// flag changes to 2 only after start() succeeds. If start fails, flag
						// stays 1 and the later ACTION_UP is ignored.
						flag = 2;
					} catch (IOException | RuntimeException e) {
						// prepare() or start() failed (e.g. the microphone is busy): let the recorder go.
						e.printStackTrace();
						recorder.release();
						recorder = null;
					}
				}
				// Returning false leaves the event unconsumed, so other handlers still see it.
				return false;
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Log.i("xbb_tag", "event.getAction() : "+event.getAction());
		// Window coordinates of the talk button and the popup are compared with the event
		// coordinates below.
		int[] location = new int[2];
		talkButton.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
		int btn_rc_Y = location[1];
		int btn_rc_X = location[0];
		int[] popwindow_location = new int[2];
		popWindow.getLocationInWindow(popwindow_location);
		int popwindow_Y = popwindow_location[1];
		int popwindow_x = popwindow_location[0];
		if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
			Log.i("xbb_tag", "event.getY() : "+event.getY());
			Log.i("xbb_tag", "btn_rc_Y : "+btn_rc_Y);
			
			Log.i("xbb_tag", "event.getX() : "+event.getX());
			Log.i("xbb_tag", "btn_rc_X : "+btn_rc_X);
			Log.i("xbb_tag", "talkButton.getHeight() : "+talkButton.getHeight());
			Log.i("xbb_tag", "talkButton.getWidth() : "+talkButton.getWidth());
			if (event.getY() > btn_rc_Y
					&& event.getY() <= btn_rc_Y + talkButton.getHeight()
					&& event.getX() > btn_rc_X
					&& event.getX() <= btn_rc_X
							+ talkButton.getWidth()) {
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
			talkButton.setImageResource(R.drawable.speak_n);
			// Letting go inside the popup's bounds cancels the recording: the recorder stops, the
			// partial file is deleted and nothing is uploaded.
			if (event.getY() >= popwindow_Y
					&& event.getY() <= popwindow_Y
							+ popWindow.getHeight()
					&& event.getX() >= popwindow_x
					&& event.getX() <= popwindow_x
							+ popWindow.getWidth()) {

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
				// Anything under one second is discarded. The popup stays up for 2 seconds with
				// the too-short notice before isShort is cleared.
				if (endVoiceT - startVoiceT < 1000) {
					isShort = true;
					noticeTV.setText(getResources().getString(
							R.string.voice_is_short));
					noticeTV.setTextColor(Color.RED);
					indicateIV.setImageDrawable(getResources().getDrawable(
							R.drawable.voice_to_short));
					mHandler.postDelayed(new Runnable() {
						public void run() {

							popWindow.setVisibility(View.GONE);
							isShort = false;
						}
					}, 2000);
					stop();
					if (voiceFile != null && voiceFile.exists()) {
						voiceFile.delete();
					}
					// This returns early, so the too-short release never reaches
					// super.onTouchEvent.
					return false;
				}
				noticeTV.setTextColor(Color.WHITE);
				popWindow.setVisibility(View.GONE);
				// 发送语音
				stop();
				String length = "0";
				// The path is captured as a final local variable so the upload handler stores the
				// path of this clip, even if voiceFile is later replaced by a new recording.
				final String fileDir = voiceFile.getAbsolutePath();
				if (voiceFile != null) {
					MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(voiceFile.getAbsolutePath());
						mp.prepare();

						int duration = mp.getDuration();
						// Integer division truncates: a duration of 3450 ms gives "3". If prepare
						// fails, length stays "0".
						length = duration / 1000 + "";
						// 时长换算成秒
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (mp != null) {
							mp.release();
						}

					}

				}
				RequestParams params = new RequestParams();
				try {
					params.put("audio", voiceFile, "audio/amr");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// The audio is sent with the AMR content type. mFileDir, mVoiceUrl and voiceLength
				// change only when the upload succeeds, in the handler below.
				client.upVoice(params, getUpVoiceHandler(fileDir,length));

			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// While the finger moves, the notice switches between the cancel warning (inside the
			// popup) and the normal hint (outside it), matching what a release at that point would
			// do.
			if (event.getY() >= popwindow_Y
					&& event.getY() <= popwindow_Y
							+ popWindow.getHeight()
					&& event.getX() >= popwindow_x
					&& event.getX() <= popwindow_x
							+ popWindow.getWidth()) {
				noticeTV.setText(getResources()
						.getString(R.string.cancel_to_send));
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
	 * Builds the callback for a voice upload. On success it stores the server URL together with
	 * the local path and length captured at upload time, and shows the played icon and the
	 * re-record button. onStart and onFinish show and hide the shared progress dialog.
	 */
	private UpVoiceHandler getUpVoiceHandler(final String fileDir,final String length){
		return new UpVoiceHandler() {
			
			@Override
			public void onSuccess(String url) {
				mVoiceUrl = url;
				mFileDir = fileDir;
				voiceLength = length;
				ivVoice.setImageResource(R.drawable.voice_p_3);
				tvVoiceTime.setText(voiceLength + "″");
				talkButton.setImageResource(R.drawable.re_speak);
			}
			
			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}
			
			@Override
			public void onNetError() {
				Toast.makeText(BQActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}
			
			@Override
			public void onFailure(String code) {
				Toast.makeText(BQActivity.this, "上传语音失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		};
	}

	private void uploadPic(final String filePath){
		RequestParams params = new RequestParams();
		try {
			// A missing file only logs here; the request is still sent with whatever params holds.
			params.put("picture", new File(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		client.uploadPic(params, getUpPicHandler(filePath));
	}
	
	/**
	 * On success the URL and the local path are appended to the two lists in the same step,
	 * keeping their indexes aligned, and the adapter gets both lists and redraws.
	 */
	private UpPicHandler getUpPicHandler(final String dir){
		return new UpPicHandler() {
			
			@Override
			public void onSuccess(String url) {
				Log.i("xbb_tag", "dir : "+dir);
				picList.add(url);
				picDirs.add(dir);
				adapter.setList(picList);
				adapter.setDirs(picDirs);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}
			
			@Override
			public void onNetError() {
				Toast.makeText(BQActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}
			
			@Override
			public void onFailure(String code) {
				Toast.makeText(BQActivity.this, "上传图片失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	public double getAmplitude() {
		// Scales MediaRecorder's peak amplitude (0 to 32767) by 2700 into buckets. Example: 16000
		// / 2700 ≈ 5.93. With no recorder the result is 0.
		return (recorder != null) ? (recorder.getMaxAmplitude() / 2700.0) : 0;
	}

	private void updateDisplay(double signalEMA) {

		// The double is truncated to a bucket. Example: 5.93 becomes 5 and shows popup_recording2.
		// Values of 12 and above, reached near the 32767 peak (≈12.1), fall to the default
		// popup_recording0.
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

	private void stop() {
		// Both posted tasks are removed first. mPollTask reposts itself, so without this removal
		// it would keep polling after the recorder is gone.
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		if (recorder != null) {
			// stop() throws when nothing was recorded yet (a very short press); the caller drops the clip.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// The recorder is released and set to null even when stop() threw, so getAmplitude
			// returns 0 and a later press builds a new recorder.
			recorder.release();
			recorder = null;
		}
		indicateIV.setImageResource(R.drawable.popup_recording0);
	}

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// onStop releases the player in destroyPlay, so it is rebuilt here every time the activity
		// comes back to the foreground.
		initMediaPlayer();
	}

	/** 注册距离传感器并重新创建播放器 */
	private void initMediaPlayer() {
		audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// The current audio mode is saved before forcing MODE_NORMAL, so onPause can restore it
		// after the sensor callbacks have changed it.
		mode = audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_NORMAL);
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
	}

	/** 定时器 */
	private Timer createTimer() {
		// Each call replaces the timer field with a new daemon Timer. The cancel calls elsewhere
		// act on the most recent one.
		return timer = new Timer(true);
	}

	/** 根据计数器修改图片的值 */
	private void updateView(ImageView view, int count) {
		// Maps an animation step to one of three voice icons. Any value from 2 up shows voice_p_3,
		// the icon of the idle state.
		switch (count) {
		case 0:
			view.setImageResource(R.drawable.voice_p_1);
			break;
		case 1:
			view.setImageResource(R.drawable.voice_p_2);
			break;
		case 2:
			view.setImageResource(R.drawable.voice_p_3);
			break;
		default:
			view.setImageResource(R.drawable.voice_p_3);
			break;
		}
	}

	private Timer timer;
	/**
	 * Animation step written by the timer thread and read on the UI thread. It cycles 1, 2, 0, 1,
	 * … on each tick.
	 */
	private int count = 0;

	/** 点击播放语音 */
	public void clickVoice(final ImageView v) {
		count = 0;
		try {
			// With no stored path mFileDir is null and this constructor throws; the catch below
			// cancels the timer.
			File voiceFile = new File(mFileDir);
			// A tap while idle starts the icon animation and playback. A tap while playing stops
			// both and resets the icon.
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				createTimer().schedule(new TimerTask() {
					public void run() {
						if (count < 2) {
							count++;
						} else {
							count = 0;
						}
						BQActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								updateView(v, count);
							}
						});
					}
				}, 100, 500);
				Log.i("xbb_tag", "voiceFile : " + voiceFile.getAbsolutePath());
				// If the recorded file is gone, the animation stops at once and the icon returns
				// to its resting image instead of trying playback.
				if (!voiceFile.exists()) {
					Toast.makeText(BQActivity.this,
							"相关语音文件已经删除，无法播放", Toast.LENGTH_SHORT)
							.show();
					timer.cancel();
					v.setImageResource(R.drawable.voice_p_3);
				} else {
					startPlay(voiceFile.getAbsolutePath(), v);
				}
			} else {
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

	/** 开始播放 */
	private void startPlay(String url, final ImageView v) throws Exception {

		// When the clip finishes, the listener stops the player if it is still playing and cancels
		// the animation timer, so the icon rests on voice_p_3.
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						if (timer != null) {
							timer.cancel();
							v.setImageResource(R.drawable.voice_p_3);
						}
					}
				});
		// reset() returns the reused player to its idle state, which setDataSource requires after
		// an earlier playback.
		mediaPlayer.reset();
		if (url.contains("http")) {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
		} else {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
		}
		mediaPlayer.start();
		// Looping is turned off, so the completion listener fires at the end of the clip.
		mediaPlayer.setLooping(false);
	}

	/** 停止播放 */
	private void stopPlay() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the proximity reading. It equals the sensor's maximum range when nothing is
		// near, which keeps normal mode; any closer reading switches to in-call mode.
		float range = event.values[0];
		if (range == mSensor.getMaximumRange()) {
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
		destroyPlay();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both onStop and onDestroy call this. The null check lets the second call do nothing
		// after the first has released the player.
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
		// The animation timer is cancelled along with playback so its ticks do not keep posting
		// icon updates while paused.
		if (timer != null) {
			timer.cancel();
		}
		// A recording still held is dropped; the next press starts a new one.
		if (flag == 2) {
			flag = 1;
			scrollView.setFlag(0);
			talkButton.setImageResource(R.drawable.speak_n);
			stop();
			// voiceFile is set whenever flag is 2, because flag only becomes 2 after a file was
			// created for the current press.
			voiceFile.delete();
			popWindow.setVisibility(View.GONE);
		}
		/** 不让listerner监测sensor的状态 */
		if (mSensorManager != null) {
			// The listener registered in initMediaPlayer is removed here, and it is registered
			// again on the next onResume.
			mSensorManager.unregisterListener(this);
		}
		if (audioManager != null) {
			audioManager.setMode(mode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on the result code. 99 deletes the tile whose grid position was used as
		// the request code. 100 brings back a picture path in the "filename" extra, which is then
		// uploaded.
		switch (resultCode) {
		case 99:
			adapter.delete(requestCode);
			adapter.notifyDataSetChanged();
			break;

		case 100:
			String filename = (String) data.getExtras().get("filename");
			Log.i("xbb_tag", "fileName : "+filename);
			uploadPic(filename);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_save:
			String sDis = etDis.getText().toString();
			// Blank text does not overwrite a value that is already in the Case, so clearing a
			// field and saving keeps the old text.
			if (sDis != null && !sDis.equals("")) {
				mCase.setDisease(sDis);
			}
			String sDes = etDes.getText().toString();
			if (sDes != null && !sDes.equals("")) {
				mCase.setDisDes(sDes);
			}
			if (mFileDir != null && !mFileDir.equals("")) {
				mCase.setDisDesVoiceFile(mFileDir);
			}
			if (mVoiceUrl != null && !mVoiceUrl.equals("")) {
				mCase.setDisDesVoiceUrl(mVoiceUrl);
			}
			if (voiceLength != null && !voiceLength.equals("")) {
				mCase.setDisDesVoiceLength(voiceLength);
			}
			// The copies drop the placeholder at index 0, so the Case gets only real picture URLs
			// and paths and the adapter's lists stay as they are.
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
			// The edited Case goes back to the caller with result code 100 in the "case" extra.
			setResult(100, intent);
			finish();
			break;

		default:
			break;
		}
	}

}
