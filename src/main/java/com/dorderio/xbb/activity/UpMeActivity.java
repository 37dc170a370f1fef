/*
 * Lets the user edit the "me" part of the Case passed in the "case" extra: a text description, one
 * recorded voice clip and a grid of uploaded pictures. Pressing the talk button records AMR audio
 * into a cache file. Releasing the finger, handled in onTouchEvent, either discards the clip
 * (release inside the popup) or measures it and uploads it; on success the handler stores its URL,
 * local path and length. Picture picks come back through onActivityResult, are uploaded, then
 * appended to picList/picDirs. The flag field (1 idle, 2 recording) is shared by the touch
 * listener, onTouchEvent and onPause. Save writes everything back into the Case and returns it
 * with result code 100.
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
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

public class UpMeActivity extends BaseActivity implements
		SensorEventListener, OnClickListener {

	private View back;
	private TextView tvMidTitle;
	private ImageView talkButton;

	private LinearLayout popWindow;
	private TextView noticeTV;
	private ImageView indicateIV;

	private MyScrollView scrollView;

	private SodukuGridView gridView;

	private EditText etDes;
	private View tvSave;
	private ImageView ivVoice;
	private TextView tvVoiceTime;
	private Case mCase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_data_layout);
		// The Case is read before init() and initData() run, and initData dereferences it, so this
		// screen expects the caller to always supply the "case" extra.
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
			public void onClick(View arg0) {
				UpMeActivity.this.finish();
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
		ivVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickVoice(ivVoice);
			}
		});
	}

	/**
	 * Copies saved values from the Case into the views and fields. mFileDir is the local clip path
	 * and mVoiceUrl is the uploaded copy; either one switches the icons to the "has clip" state.
	 * Empty strings count as absent.
	 */
	private void initData() {
		if (mCase.getMeDes() != null && !mCase.getMeDes().equals("")) {
			etDes.setText(mCase.getMeDes());
		}
		if (mCase.getMeVoiceFile() != null && !mCase.getMeVoiceFile().equals("")) {
			mFileDir = mCase.getMeVoiceFile();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		Log.i("xbb_tag", "mFileDir : " + mFileDir);
		if (mCase.getMeVoiceUrl() != null && !mCase.getMeVoiceUrl().equals("")) {
			mVoiceUrl = mCase.getMeVoiceUrl();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		if (mCase.getMeVoiceLength() != null
				&& !mCase.getMeVoiceLength().equals("")) {
			voiceLength = mCase.getMeVoiceLength();
			tvVoiceTime.setText(voiceLength + "″");
		}
		picList = mCase.getMeImgUrls();
		picDirs = mCase.getMeImageDirs();
	}

	/**
	 * Puts a null placeholder at index 0 of both lists, so list indexes match grid positions and
	 * position 0 is the add tile. The two lists stay the same length because every later add or
	 * remove touches both.
	 */
	private void initGrid() {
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
		adapter = new AddImageGridAdapter(picList, picDirs,
				context, mQueue, mImageLoader);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 opens the picker with request code 1; its result (code 100) is
				// handled in onActivityResult.
				if (position == 0) {
					// 添加图片
					if (adapter.getCount() >= 11) {// 最多10个
						Toast.makeText(UpMeActivity.this,
								"最多支持上传10张图片,请点击删除部分图片后再上传", Toast.LENGTH_SHORT).show();
					} else {
						startActivityForResult(new Intent(UpMeActivity.this,
								ExitFromSettings.class), 1);
					}
				} else {
					// Other positions open the full-size viewer with the position as request code.
					// When it returns 99, onActivityResult deletes that same position.
					String url = adapter.getUrl(position);
					String dir = adapter.getDir(position);
					if (url != null) {
						// 不是删除键
						Intent intent = new Intent(UpMeActivity.this,
								BitImageActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("dir", dir);
						startActivityForResult(intent, position);
					}
				}
			}
		});
	}

	/**
	 * Starts recording on ACTION_DOWN only when idle (flag 1). It then shows the popup, names the
	 * file by timestamp and sets flag to 2 only after start() succeeds. The listener returns
	 * false, leaving the event unconsumed; release and slide handling live in onTouchEvent.
	 */
	private void initTalk() {
		talkButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("xbb_tag", "talkButton event.getAction() : " + event.getAction());
				if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
					scrollView.setFlag(1);
					talkButton.setImageResource(R.drawable.speek_p);
					popWindow.setVisibility(View.VISIBLE);
					noticeTV.setText(getResources().getString(
							R.string.cancel_middle_record));
					noticeTV.setTextColor(Color.WHITE);
					indicateIV.setImageDrawable(getResources().getDrawable(
							R.drawable.popup_recording0));
					// After 300 ms, shows the "too short" notice if the press was already released
					// and marked short by then.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isShort) {
								noticeTV.setText(getResources().getString(
										R.string.voice_is_short));
								indicateIV.setImageDrawable(getResources()
										.getDrawable(R.drawable.voice_to_short));
							}
						}
					}, 300);
					// 开始录音
					startVoiceT = System.currentTimeMillis();

					// Millisecond timestamp names keep each new recording from overwriting an
					// earlier file in the cache directory.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmssSSS", Locale.CHINA);
					String fileName = simpleDateFormat.format(new Date(
							System.currentTimeMillis()))
							+ ".amr";
					voiceFile = FileUtil
							.getDiskCacheDir(UpMeActivity.this,
									RECORD_CACHE_DIR, fileName);
					Log.i("ymkd", "dir : " + voiceFile.getAbsolutePath());
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(voiceFile.getAbsolutePath());

					try {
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
						// Starts the amplitude poll that animates the level indicator until stop()
						// removes it.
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
	 * Recording state: 1 means idle and ready, 2 means a recording is in progress. It changes only
	 * on a successful start, on release and in onPause.
	 */
	private int flag = 1;
	private Handler mHandler = new Handler();
	private long startVoiceT, endVoiceT;
	/** 是否是过短的录音 **/
	private boolean isShort = false;
	private static final int POLL_INTERVAL = 300;
	public static final String RECORD_CACHE_DIR = "records";
	/**
	 * Reposts itself every POLL_INTERVAL ms, so it keeps running until stop() removes it from
	 * mHandler.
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
		public void run() {
			stop();
		}
	};

	private AddImageGridAdapter adapter;
	private File voiceFile;
	private MediaRecorder recorder;
	private String mVoiceUrl;
	private String voiceLength;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("xbb_tag", "event.getAction() : " + event.getAction());
		// 录音触摸屏幕范围
		int[] location = new int[2];
		talkButton.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
		int btn_rc_Y = location[1];
		int btn_rc_X = location[0];
		// 状态指示窗口和文字范围
		int[] popwindow_location = new int[2];
		popWindow.getLocationInWindow(popwindow_location);
		int popwindow_Y = popwindow_location[1];
		int popwindow_x = popwindow_location[0];
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (flag == 1) {
				Log.i("xbb_tag", "event.getY() : " + event.getY());
				Log.i("xbb_tag", "btn_rc_Y : " + btn_rc_Y);
				Log.i("xbb_tag", "event.getX() : " + event.getX());
				Log.i("xbb_tag", "btn_rc_X : " + btn_rc_X);
				Log.i("xbb_tag", "talkButton.getHeight() : "
						+ talkButton.getHeight());
				Log.i("xbb_tag", "talkButton.getWidth() : "
						+ talkButton.getWidth());
				if (event.getY() > btn_rc_Y
						&& event.getY() <= (talkButton.getHeight() + btn_rc_Y)) {
					if (event.getX() > btn_rc_X
							&& event.getX() <= (talkButton.getWidth() + btn_rc_X)) {
					}
				}
			}
		}
		// 手指抬起，结束录音
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (flag == 2) {// 表示 当前状态为 正常录音
				talkButton.setImageResource(R.drawable.speak_n);
				// 根据 y坐标，判断是否 想要结束 录音且丢弃。
				if ((event.getY() >= popwindow_Y)
						&& (event.getY() <= (popwindow_Y + popWindow.getHeight()))
						&& (event.getX() >= popwindow_x)
						&& (event.getX() <= (popwindow_x + popWindow.getWidth()))) {

					// 手指在 松开手指的时候,滑动回取消按钮，然后放开，则取消录音！
					noticeTV.setText(getResources().getString(
							R.string.cancel_to_send));
					noticeTV.setTextColor(Color.RED);
					indicateIV.setImageDrawable(getResources().getDrawable(
							R.drawable.popup_recording0));
					// Returning to idle before stop() lets the next press start a new recording
					// even if stopping fails.
					flag = 1;
					scrollView.setFlag(0);
					stop();// 录音停止
					if (voiceFile != null && voiceFile.exists())
						voiceFile.delete();
					popWindow.setVisibility(View.GONE);

				}
				// 否则当前状态为 正常录音，且 按钮放开，录音结束
				else {
					endVoiceT = System.currentTimeMillis();
					flag = 1;
					scrollView.setFlag(0);

					// A press held under 1000 ms is treated as too short. The file is deleted and
					// isShort is set, which the 300 ms check started on ACTION_DOWN reads.
					if ((endVoiceT - startVoiceT) < 1000) {
						// 录音过短！
						isShort = true;
						noticeTV.setText(getResources().getString(
								R.string.voice_is_short));
						noticeTV.setTextColor(Color.RED);
						indicateIV.setImageDrawable(getResources().getDrawable(
								R.drawable.voice_to_short));

						// 两秒钟后 关闭 "声音过短" 的布局。
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								popWindow.setVisibility(View.GONE);
								isShort = false;
							}
						}, 2000);

						// 关闭录音、删除此次录音
						stop();// 停止录音
						if (voiceFile != null && voiceFile.exists())
							voiceFile.delete();
						return false;
					} else {// 正常录音
						noticeTV.setTextColor(Color.WHITE);
						popWindow.setVisibility(View.GONE);
						stop();// 录音停止
						// Reads the real duration back from the finished file rather than using
						// the press time. For example, 4700 ms becomes "4" by integer division; if
						// preparing fails the length stays "0".
						String fileDir = voiceFile.getAbsolutePath();
						String length = "0";// 语音时长默认为0
						if(voiceFile !=null){
							MediaPlayer mp = new MediaPlayer();
							try {
								mp.setDataSource(voiceFile.getAbsolutePath());
								mp.prepare();
								int duration = mp.getDuration();
								length = (duration / 1000) + "";
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								if(mp != null){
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
						// The path and length are handed to the handler and committed only when
						// the upload succeeds.
						client.upVoice(params,
								getUpVoiceHandler(fileDir, length));
					}
				}
			}
			return super.onTouchEvent(event);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Sliding into the popup area switches the hint to red "release to cancel", and
			// sliding out restores the white recording hint. The recording itself is not touched
			// here.
			if ((event.getY() >= popwindow_Y)
					&& (event.getY() <= (popwindow_Y + popWindow.getHeight()))
					&& (event.getX() >= popwindow_x)
					&& (event.getX() <= (popwindow_x + popWindow.getWidth()))) {

				// 手指滑动到取消区域，提示松开即取消录音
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
	 * Builds the upload callback. The progress dialog shows between onStart and onFinish. Only
	 * onSuccess changes state, replacing the previous clip's URL, path and length, so a failed
	 * upload keeps whatever clip was there before.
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
				tvVoiceTime.setText(voiceLength + "″");
				talkButton.setImageResource(R.drawable.re_speak);
			}

			@Override
			public void onNetError() {
				Toast.makeText(UpMeActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				Toast.makeText(UpMeActivity.this, "上传语音失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Uploads the picked image. The grid is updated only in the handler's onSuccess, so a failed
	 * upload adds nothing.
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

	private List<String> picList;
	private List<String> picDirs;

	/**
	 * 上传图片的回调
	 * */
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
				// Appends to the end of both lists together, keeping URL and local path at the
				// same index behind the placeholder at index 0.
				Log.i("xbb_tag", "dir : " + dir);
				picList.add(url);
				picDirs.add(dir);
				adapter.setList(picList);
				adapter.setDirs(picDirs);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNetError() {
				Toast.makeText(UpMeActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				Toast.makeText(UpMeActivity.this, "上传图片失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * 取麦克风录下来的振幅
	 */
	public double getAmplitude() {
		// getMaxAmplitude reports the peak since its previous call, so each 300 ms poll sees that
		// interval's peak. Dividing by 2700 maps it to small integer bands, for example 12000 /
		// 2700 = 4.4, which is band 4.
		if (recorder != null)
			return (recorder.getMaxAmplitude() / 2700.0);
		else
			return 0;
	}

	/**
	 * 根据音量大小展现音量的变化效果
	 * 
	 * @param signalEMA 传入取到麦克风的录音振幅
	 */
	private void updateDisplay(double signalEMA) {
		// Bands 0 to 3, 4 to 7 and 8 to 11 pick increasing level images. Anything larger, such as
		// the 16-bit peak 32767 giving 12, falls to default and shows the base image.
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
	 * 录音停止
	 */
	private void stop() {
		// Removing the poll before releasing the recorder ends the amplitude updates for this
		// recording.
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		if (recorder != null) {
			// stop() throws when nothing was recorded yet (a very short press); the caller drops the clip.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// The recorder is released and nulled even when stop() threw, so later getAmplitude
			// calls return 0 and a new press builds a fresh recorder.
			recorder.release();
			recorder = null;
		}
		indicateIV.setImageResource(R.drawable.popup_recording0);
	}

	private int mode;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private MediaPlayer mediaPlayer;
	private Timer timer;
	private AudioManager audioManager;

	@Override
	protected void onResume() {
		super.onResume();
		initMediaPlayer();
	}

	/**
	 * Runs on every resume, because onStop releases the player. It saves the current audio mode so
	 * onPause can restore it, forces normal mode and registers for proximity updates. Any existing
	 * player is released before a new one is made.
	 */
	private void initMediaPlayer() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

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

	/**
	 * Each call replaces the timer field, so later cancel calls affect only the most recent
	 * animation timer.
	 */
	private Timer createTimer() {
		timer = new Timer(true);
		return timer;
	}

	private int count = 0;

	/**
	 * Cycles the playback icon through three frames; count 2 or any higher value shows the full
	 * frame, which is also the idle look.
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

	private String mFileDir;

	/**
	 * Toggles playback of the local clip at mFileDir. When idle, it starts a timer that steps
	 * count 0, 1, 2, 0 every 500 ms after a 100 ms delay and plays the file. When already playing,
	 * it cancels the animation and stops.
	 */
	public void clickVoice(final ImageView v) {
		count = 0;
		try {
			File voiceFile = new File(mFileDir);
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				createTimer().schedule(new TimerTask() {
					@Override
					public void run() {
						if (count < 2) {
							count++;
						} else {
							count = 0;
						}
						// TimerTask runs on the timer's own thread, so the icon change is posted
						// to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateView(v, count);
							}
						});
					}
				}, 100, 500);
				Log.i("xbb_tag", "voiceFile : " + voiceFile.getAbsolutePath());
				// A clip whose local file is gone cannot be played, so the animation just started
				// is cancelled at once.
				if (!voiceFile.exists()) {
					Toast.makeText(this, "相关语音文件已经删除，无法播放", Toast.LENGTH_SHORT)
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

	/**
	 * Declared to throw so that prepare failures reach clickVoice's catch, which cancels the icon
	 * animation.
	 */
	private void startPlay(String url, final ImageView v) throws Exception {
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// On natural completion the player is no longer playing, so this mainly cancels
				// the timer and resets the icon to its idle frame.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				if (timer != null) {
					timer.cancel();
					v.setImageResource(R.drawable.voice_p_3);
				}
			}
		});

		// The same player is reused across plays, so it must be reset before a new data source can
		// be set.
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
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A proximity reading equal to the sensor's maximum means nothing is near, which keeps
		// normal mode. Anything closer switches to MODE_IN_CALL, as when the phone is held to the
		// ear.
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
		destroyPlay();
	}

	/**
	 * Called from both onStop and onDestroy; the null check makes the second call do nothing.
	 */
	private void destroyPlay() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onPause() {
		// Stops playback and animation, drops any recording in progress, unregisters the sensor
		// and restores the audio mode saved in initMediaPlayer.
		super.onPause();
		stopPlay();
		if (timer != null) {
			timer.cancel();
		}
		// A recording still held is dropped; the next press starts a new one.
		if (flag == 2) {
			flag = 1;
			scrollView.setFlag(0);
			talkButton.setImageResource(R.drawable.speak_n);
			stop();
			voiceFile.delete();
			popWindow.setVisibility(View.GONE);
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		if (audioManager != null) {
			audioManager.setMode(mode);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_save:
			// Only non-empty values are written, so clearing the description does not erase a
			// description already stored in the Case.
			String sDes = etDes.getText().toString();
			if (sDes != null && !sDes.equals("")) {
				mCase.setMeDes(sDes);
			}
			if (mFileDir != null && !mFileDir.equals("")) {
				mCase.setMeVoiceFile(mFileDir);
			}
			if (mVoiceUrl != null && !mVoiceUrl.equals("")) {
				mCase.setMeVoiceUrl(mVoiceUrl);
			}
			if (voiceLength != null && !voiceLength.equals("")) {
				mCase.setMeVoiceLength(voiceLength);
			}
			// Copies are made and index 0 is removed, dropping the add-tile placeholder so the
			// Case gets only real URLs and paths. The live lists keep their placeholder.
			List<String> urls = new ArrayList<String>();
			urls.addAll(picList);
			urls.remove(0);
			mCase.setMeImgUrls(urls);
			List<String> dirs = new ArrayList<String>();
			dirs.addAll(picDirs);
			dirs.remove(0);
			mCase.setMeImageDirs(dirs);
			Intent intent = new Intent();
			intent.putExtra("case", mCase);
			// Result code 100 together with the "case" extra carries the edited Case back to the
			// caller.
			setResult(100, intent);
			finish();
			break;
		}
	}

	/**
	 * 选择或删除图片后返回
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on the result code: 99 deletes the grid item at the request code, which is
		// the position passed when opening the viewer. 100 uploads the file named by the picker's
		// "filename" extra.
		switch (resultCode) {
		case 99:// 删除返回
			adapter.delete(requestCode);// 返回的requestCode即是要删除的position
			adapter.notifyDataSetChanged();
			break;
		case 100:
			String filename = (String) data.getExtras().get("filename");
			Log.i("xbb_tag", "fileName : " + filename);
			uploadPic(filename);
			break;
		default:
			break;
		}
		

	}

}
