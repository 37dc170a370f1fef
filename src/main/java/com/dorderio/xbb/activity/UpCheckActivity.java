/*
 * Edits the check part of a Case passed in the "case" extra: a text description, one voice clip
 * and a set of pictures, and hands the edited Case back on save. A press on the speak button
 * starts an AMR recording into a cache file. The activity's own onTouchEvent ends the recording on
 * release: it drops the clip if released over the popup or held under one second, and otherwise
 * measures and uploads it. Pictures come back from a picker activity and are uploaded one at a
 * time. Each is then appended to two parallel lists, one of server URLs and one of local paths,
 * whose first entry is a null placeholder for the add cell. A proximity sensor registered in
 * onResume switches the audio mode while a clip plays, and onPause restores the saved mode.
 */
package com.dorderio.xbb.activity;

import android.content.Context;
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

/**
 * Listens to the proximity sensor for audio routing during playback and to clicks for the save
 * button.
 */
public class UpCheckActivity extends BaseActivity implements SensorEventListener, View.OnClickListener {
	private View back;
	private TextView tvMidTitle;
	private ImageView talkButton;
	private LinearLayout popWindow;
	private TextView noticeTV;
	private ImageView indicateIV;
	
	/**
	 * 1 while idle and 2 while a recording runs; both touch handlers test it, so a second press
	 * cannot start another recorder and only a started recording is ended by a release.
	 */
	private int flag = 1;
	/**
	 * Wall-clock times of press and release; their difference decides the one-second minimum.
	 */
	private long startVoiceT, endVoiceT;

	private Handler mHandler = new Handler();

	private MediaRecorder recorder;
	private Sensor mSensor;

	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	private SensorManager mSensorManager;
	/**
	 * Audio mode found in onResume, restored in onPause after the sensor may have changed it.
	 */
	private int mode;
	/**
	 * Cache file of the recording in progress or last made; it is deleted on cancel, on a
	 * too-short press and in onPause during a recording.
	 */
	private File voiceFile;
	
	private Case mCase;
	private MyScrollView scrollView;
	
	private SodukuGridView gridView;
	private AddImageGridAdapter adapter;
	/**
	 * picList and picDirs are parallel: entry i of each describes grid cell i, and index 0 holds
	 * the null placeholder added in initGrid.
	 */
	private List<String> picList;
	private List<String> picDirs;
	
	private ImageView ivVoice; // 播放image
	private TextView tvVoiceTime;
	
	private EditText etDes;
	private View tvSave;
	
	/**
	 * Current clip's local path, server URL and length in seconds; they reach the Case only on
	 * save.
	 */
	private String mFileDir;
	private String mVoiceUrl;
	private String voiceLength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.up_check_data);
		
		mCase = (Case) getIntent().getSerializableExtra("case");
		
		// Order matters: init finds the views that initData fills and that initTalk and initGrid
		// attach listeners to.
		init();
		initData();
		initTalk();
		initGrid();
	}
	
	private void init() {
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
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
		
		etDes = (EditText) findViewById(R.id.et_des);
		tvSave = findViewById(R.id.tv_save);
		tvSave.setOnClickListener(this);
		ivVoice = (ImageView) findViewById(R.id.view_voice);
		tvVoiceTime = (TextView) findViewById(R.id.tv_voice_time);
		ivVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickVoice(ivVoice);
			}
		});
	}
	
	private void initData() {
		// Each stored field is applied only when non-empty, leaving the layout defaults otherwise.
		if (mCase.getCheckDes() != null && !mCase.getCheckDes().equals("")) {
			etDes.setText(mCase.getCheckDes());
		}
		if (mCase.getCheckVoiceFile() != null && !mCase.getCheckVoiceFile().equals("")) {
			// A stored local path or a stored URL alone is enough to show the played-clip icon and
			// the re-record button.
			mFileDir = mCase.getCheckVoiceFile();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		Log.i("xbb_tag", "mFileDir : "+mFileDir);
		if (mCase.getCheckVoiceUrl() != null && !mCase.getCheckVoiceUrl().equals("")) {
			mVoiceUrl = mCase.getCheckVoiceUrl();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		if (mCase.getCheckVoiceLength() != null && !mCase.getCheckVoiceLength().equals("")) {
			voiceLength = mCase.getCheckVoiceLength();
			// Length is kept as whole seconds in a string and shown with a seconds mark, so "7"
			// becomes 7″.
			tvVoiceTime.setText(voiceLength + "″");
		}
		
		// initGrid inserts the placeholder into whatever lists are returned here.
		picList = mCase.getCheckImgUrls();
		picDirs = mCase.getCheckImageDirs();
	}

	private void initGrid() {
		// A null list becomes a list holding only the placeholder; an existing one gets the
		// placeholder shifted in at index 0, so saved pictures start at cell 1.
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
		adapter = new AddImageGridAdapter(picList, picDirs, context, mQueue, mImageLoader);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					// With the placeholder counted, 11 cells means ten pictures, the limit named
					// in the toast.
					if (adapter.getCount() >= 11) {
						Toast.makeText(UpCheckActivity.this, "最多支持上传10张图片,请点击删除部分图片后再上传", Toast.LENGTH_SHORT).show();
					} else {
						// Request code 1 is not inspected on return; onActivityResult picks the
						// branch by result code 100.
						startActivityForResult(new Intent(UpCheckActivity.this, ExitFromSettings.class), 1);
					}
				} else {
					String url = adapter.getUrl(position);
					String dir = adapter.getDir(position);
					// Cells whose URL is null do nothing. The cell position doubles as the request
					// code, so a delete result can tell which cell to remove.
					if (url != null) {
						Intent intent = new Intent(UpCheckActivity.this, BitImageActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("dir", dir);
						startActivityForResult(intent, position);
					}
				}
			}
		});
	}
	
	private void initTalk() {
		talkButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("xbb_tag", "talkButton event.getAction() : "+event.getAction());
				// 按下且未在录音时开始录音
				if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
					scrollView.setFlag(1);
					talkButton.setImageResource(R.drawable.speek_p);
					popWindow.setVisibility(View.VISIBLE);
					noticeTV.setText(getResources().getString(R.string.cancel_middle_record));
					noticeTV.setTextColor(Color.WHITE);
					indicateIV.setImageDrawable(getResources().getDrawable(R.drawable.popup_recording0));
					// isShort is still true for 2 s after a too-short recording. A new press
					// inside that window shows the "too short" hint again after 300 ms.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (isShort) {
								noticeTV.setText(getResources().getString(R.string.voice_is_short));
								indicateIV.setImageDrawable(getResources().getDrawable(R.drawable.voice_to_short));
							}
						}
					}, 300);
					
					// Start time and file name are taken at press time; the name is 17 timestamp
					// digits plus .amr, distinct per millisecond.
					startVoiceT = System.currentTimeMillis();
					String fileName = new StringBuilder(new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(System
							.currentTimeMillis()))).append(".amr").toString();
					voiceFile = FileUtil.getDiskCacheDir(UpCheckActivity.this, RECORD_CACHE_DIR, fileName);
					Log.i("ymkd", "dir : "+voiceFile.getAbsolutePath());

					recorder = new MediaRecorder();
					// Source, format and encoder are set in this order before setOutputFile and
					// prepare, as MediaRecorder's state machine requires.
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(voiceFile.getAbsolutePath());
					try {
						// The parent directory and an empty file are created before prepare so the
						// output path exists.
						if (!voiceFile.exists()) {
							if (!voiceFile.getParentFile().exists()){
								Log.i("ymkd", "mkdirs");
								voiceFile.getParentFile().mkdirs();
							}
							voiceFile.createNewFile();
							Log.i("ymkd", "createNewFile");
						}
						recorder.prepare();
						recorder.start();
						// Polling and flag = 2 happen only once start succeeded; on failure flag
						// stays 1 and the release branch in onTouchEvent stays inactive.
						mHandler.postDelayed(mPollTask, POLL_INTERVAL);
						flag = 2;
					} catch (IOException | RuntimeException e) {
						// prepare() or start() failed (e.g. the microphone is busy): let the recorder go.
						e.printStackTrace();
						recorder.release();
						recorder = null;
					}
				}
				// Returning false does not consume the press here; release and moves are handled
				// in onTouchEvent.
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("xbb_tag", "event.getAction() : "+event.getAction());
		// The popup's window position serves as the cancel area tested on release and on move.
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
			/* 判断手指的点击范围是否在按钮区域内 */
			if (event.getY() > btn_rc_Y && event.getY() <= talkButton.getHeight() + btn_rc_Y
					&& event.getX() > btn_rc_X && event.getX() <= talkButton.getWidth()) {
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
			talkButton.setImageResource(R.drawable.speak_n);
			// Release over the popup cancels: the recorder stops and the file is deleted without
			// upload.
			if (event.getY() >= popwindow_Y && event.getY() <= (popWindow.getHeight() + popwindow_Y)
					&& event.getX() >= popwindow_x && event.getX() <= (popWindow.getWidth() + popwindow_x)) {
				noticeTV.setText(getResources().getString(R.string.cancel_to_send));
				noticeTV.setTextColor(Color.RED);
				indicateIV.setImageDrawable(getResources().getDrawable(R.drawable.popup_recording0));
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
				// Example: a press at t and a release at t+800 ms give 800 < 1000, so the clip is
				// discarded, isShort is set and the popup hides 2 s later.
				if ((endVoiceT - startVoiceT) < 1000) {
					isShort = true;
					noticeTV.setText(getResources().getString(R.string.voice_is_short));
					noticeTV.setTextColor(Color.RED);
					indicateIV.setImageDrawable(getResources().getDrawable(R.drawable.voice_to_short));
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
					// Returns early so nothing is measured or uploaded.
					return false;
				}
				noticeTV.setTextColor(Color.WHITE);
				popWindow.setVisibility(View.GONE);
				
				// The recorder is stopped and released before the file is read back for its length
				// and upload.
				stop();
				
				final String fileDir = voiceFile.getAbsolutePath();
				// Length comes from a throwaway MediaPlayer: duration in ms divided by 1000 with
				// integer division, so 2600 ms gives "2"; if preparing fails it stays "0".
				String length = "0";
				if (voiceFile != null) {
					MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(voiceFile.getAbsolutePath());
						mp.prepare();
						int duration = mp.getDuration();
						length = duration / 1000 + "";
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
					// If the file is missing the put fails, the error is logged, and the upload is
					// still sent with the params as they are.
					params.put("audio", voiceFile, "audio/amr");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// The handler captures this file's path and length, so the clip fields change only
				// if the upload succeeds.
				client.upVoice(params, getUpVoiceHandler(fileDir, length));
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getY() >= popwindow_Y && event.getY() <= (popWindow.getHeight() + popwindow_Y)
					&& event.getX() >= popwindow_x && event.getX() <= (popWindow.getWidth() + popwindow_x)) {
				noticeTV.setText(getResources().getString(R.string.cancel_to_send));
				noticeTV.setTextColor(Color.RED);
			} else {
				noticeTV.setTextColor(Color.WHITE);
				noticeTV.setText(getResources().getString(R.string.cancel_middle_record));
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The progress dialog spans onStart to onFinish, and a failure leaves the previous clip fields
	 * untouched.
	 */
	private UpVoiceHandler getUpVoiceHandler(final String fileDir, final String length) {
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
				tvVoiceTime.setText(voiceLength + "″");
				talkButton.setImageResource(R.drawable.re_speak);
			}
			
			@Override
			public void onNetError() {
				Toast.makeText(UpCheckActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String code) {
				Toast.makeText(UpCheckActivity.this, "上传语音失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * The path is passed on so the local file can be paired with the URL the server returns.
	 */
	private void uploadPic(String filePath) {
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
				Log.i("xbb_tag", "dir : "+dir);
				// Appended after existing entries, keeping the two lists the same length and in
				// step with the grid cells.
				picList.add(url);
				picDirs.add(dir);
				adapter.setList(picList);
				adapter.setDirs(picDirs);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onNetError() {
				Toast.makeText(UpCheckActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String code) {
				Toast.makeText(UpCheckActivity.this, "上传图片失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	/**
	 * Delay in ms between amplitude samples while recording.
	 */
	private static final int POLL_INTERVAL = 300;
	/**
	 * Set for two seconds after a release under one second.
	 */
	private boolean isShort = false;

	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = getAmplitude();
			updateDisplay(amp);
			// Reposts itself, so sampling continues every 300 ms until stop removes it.
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);

		}
	};

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	public double getAmplitude() {
		// getMaxAmplitude gives the peak since the previous call; dividing by 2700 maps it to a
		// level, so 10000 gives 3.7.
		if (recorder != null)
			return (recorder.getMaxAmplitude() / 2700.0);
		else
			return 0;
	}

	private void updateDisplay(double signalEMA) {

		// The truncated level picks the icon: 0–3 the first, 4–7 the second, 8–11 the third; 12 or
		// more, reached from 32400, shows the idle icon.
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
		// Pending tasks are cleared first so no poll touches the recorder after release.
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
			// With the field null, getAmplitude returns 0 and a repeated stop skips the recorder.
			recorder = null;
		}
		indicateIV.setImageResource(R.drawable.popup_recording0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The player is rebuilt on every resume because onStop releases it.
		initMediaPlayer();
	}

	private void initMediaPlayer() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// The current mode is saved before normal mode is forced, so onPause can put it back.
		mode = audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_NORMAL);
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		// 如果是后台进入,需要重新初始化mediaPlayer
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
	}
	
	private Timer timer;
	/**
	 * Animation step shared by the timer thread and the UI runnable that reads it.
	 */
	private int count = 0;
	private Timer createTimer() {
		// A daemon timer; each playback start makes a new one, and only the latest is kept for
		// cancelling.
		timer = new Timer(true);
		return timer;
	}
	
	/**
	 * Steps 0, 1 and 2 show the three voice frames; any other value shows the last, full frame.
	 */
	private void updateView(ImageView view, int count) {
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
	
	/**
	 * Toggles playback of the local clip at mFileDir: a tap while idle starts the frame animation
	 * and then plays, and a tap while playing stops both. With mFileDir null, new File throws and
	 * the catch cancels any timer.
	 */
	public void clickVoice(final ImageView v) {
		count  = 0;
		try {
			final File voiceFile = new File(mFileDir);
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) { // 未在播放,开始播放
				// After 100 ms and then every 500 ms the step goes 1, 2, 0, 1, and so on; view
				// changes are posted to the main thread because TimerTask runs on the timer's own
				// thread.
				createTimer().schedule(new TimerTask() {
					@Override
					public void run() {
						if (count < 2) {
							count++;
						} else {
							count = 0;
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								updateView(v, count);
							}
						});
					}
				}, 100, 500);
				Log.i("xbb_tag", "voiceFile : "+voiceFile.getAbsolutePath());
				// The existence check comes after the timer starts, so a missing file has to
				// cancel it and reset the icon.
				if (!voiceFile.exists()) {
					Toast.makeText(this, "相关语音文件已经删除，无法播放", Toast.LENGTH_SHORT).show();
					timer.cancel();
					v.setImageResource(R.drawable.voice_p_3);
					return;
				}
				startPlay(voiceFile.getAbsolutePath(), v);
			} else { // 正在播放,停止播放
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
		// When the clip ends, the animation stops and the icon returns to the full frame.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
		
		// reset returns the player to the idle state, which setDataSource requires when the player
		// was used before.
		mediaPlayer.reset();
		if (url.contains("http")) {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
		} else {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
		}
		mediaPlayer.start();
		// 是否循环播放
		mediaPlayer.setLooping(false);
	}
	
	private void stopPlay() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		// A reading equal to the sensor's maximum range is taken as nothing near the phone and
		// gives normal mode; anything closer switches to in-call mode.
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
		destroyPlay();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Releasing here pairs with the rebuild in onResume.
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
		// The timer is cancelled so the icon animation stops with playback.
		if (timer != null) {
			timer.cancel();
		}
		// A recording still held is dropped; the next press starts a new one.
		if (flag == 2) {
			flag = 1;
			scrollView.setFlag(0);
			talkButton.setImageResource(R.drawable.speak_n);
			stop();
			// The file is deleted right after stop, the same as for a cancelled recording.
			voiceFile.delete();
			popWindow.setVisibility(View.GONE);
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		if (audioManager != null) {
			// Restores the mode saved in initMediaPlayer, undoing any change made by the proximity
			// sensor.
			audioManager.setMode(mode);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_save: // 保存
			String sDes = etDes.getText().toString();
			// Each field overwrites the Case only when non-empty, so clearing the text does not
			// clear a description saved before.
			if (sDes != null && !sDes.equals("")) {
				mCase.setCheckDes(sDes);
			}
			if (mFileDir != null && !mFileDir.equals("")) {
				mCase.setCheckVoiceFile(mFileDir);
			}
			if (mVoiceUrl != null && !mVoiceUrl.equals("")) {
				mCase.setCheckVoiceUrl(mVoiceUrl);
			}
			if (voiceLength != null && !voiceLength.equals("")) {
				mCase.setCheckVoiceLength(voiceLength);
			}
			List<String> urls = new ArrayList<String>();
			urls.addAll(picList);
			// The copies drop the placeholder at index 0 so only real entries go back into the
			// Case.
			urls.remove(0);
			mCase.setCheckImgUrls(urls);
			
			List<String> dirs = new ArrayList<String>();
			dirs.addAll(picDirs);
			dirs.remove(0);
			mCase.setCheckImageDirs(dirs);
			
			Intent intent = new Intent();
			intent.putExtra("case", mCase);
			// Result code 100, with the edited Case in the "case" extra.
			setResult(100, intent);
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The branch is chosen by result code, not request code. 100 carries a picked file in
		// "filename" and starts its upload. 99 removes the cell whose position was used as the
		// request code, so cell 3 viewed and deleted gives requestCode 3 and delete(3).
		switch (resultCode) {
		case 100: // 选图返回
			Bundle extras = data.getExtras();
			String filename = (String) extras.get("filename");
			Log.i("xbb_tag", "fileName : " + filename);
			uploadPic(filename);
			break;
			
		case 99: // 删除返回
			adapter.delete(requestCode);
			adapter.notifyDataSetChanged();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Cache subdirectory name handed to FileUtil.getDiskCacheDir for recordings.
	 */
	public static final String RECORD_CACHE_DIR = "records";
}
