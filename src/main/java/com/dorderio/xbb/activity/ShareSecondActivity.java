/*
 * Shows the conversation for one order, whose id comes from the "id" extra. The user can send
 * typed text or hold-to-talk voice clips through client.addShareContent, and can tap earlier clips
 * to play them. Recording runs from the activity's own onTouchEvent: pressing the talk button
 * starts a MediaRecorder writing a timestamped AMR file, moving updates the cancel hint, and
 * releasing either drops the clip (inside the popup or under one second) or uploads it. A message
 * joins the list only when its upload handler reports success. Playback shares one MediaPlayer and
 * one animation Timer, while a proximity sensor switches the audio mode between onResume and
 * onPause.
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
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.dorderio.xbb.R;
import com.dorderio.xbb.adapter.ComplainAdapter;
import com.dorderio.xbb.handler.ComplainHandler;
import com.dorderio.xbb.model.ComplainMessage;
import com.dorderio.xbb.util.FileUtil;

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

public class ShareSecondActivity extends BaseActivity implements SensorEventListener{
	
	private View backButton;

	private EditText etMsg;
	private String orderId;
	
	//	语音信息
	private ListView listView;

	private ComplainAdapter adapter;
	private MediaRecorder recorder;
	private static final int POLL_INTERVAL = 300;// 录音时音量刷新间隔（毫秒）
	/**
	 * Runs both the amplitude polling and the delayed popup updates on the main thread, so stop()
	 * can cancel the polling with removeCallbacks.
	 */
	private Handler mHandler = new Handler();
	private File voiceFile;
	
	/**
	 * Subfolder of the disk cache that holds recorded clips; onDestroy deletes the whole folder.
	 */
	public static final String RECORD_CACHE_DIR = "records";
	
	// 语音播放
	private MediaPlayer mediaPlayer;
	/**
	 * The timer for the playback icon animation; it is held here so completion, a second tap, an
	 * exception or onPause can cancel it.
	 */
	private Timer timer = null;
	private TextView talkButton;

	private Button sendBtn;

	private LinearLayout rc_popupWindow;
	private ImageView rc_image_indicate;
	private TextView rc_notice;
	/**
	 * Press and release times in milliseconds, used to reject clips shorter than one whole second.
	 */
	private long startVoiceT, endVoiceT;
	
	// 距离传感器与听筒模式切换
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private AudioManager audioManager;
	/**
	 * Audio mode found on resume, put back in onPause after the proximity sensor may have changed
	 * it.
	 */
	private int mode;  
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_second);
		Intent intent = getIntent();		
		orderId = intent.getStringExtra("id");
		init();
	}
	
	private void init(){
		rc_popupWindow = (LinearLayout) findViewById(R.id.rc_popup);
		rc_notice = (TextView) findViewById(R.id.notice);
		rc_image_indicate = (ImageView) findViewById(R.id.image_indicate);
		etMsg = (EditText) findViewById(R.id.edit_message);
		listView = (ListView) findViewById(R.id.lv_complain);
		sendBtn = (Button) findViewById(R.id.btn_text_send);
		initListView();
		backButton = findViewById(R.id.back_title);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = etMsg.getText().toString();
				// Only an empty string is refused; text made only of spaces is still sent.
				if (content != null && !content.equals("")) {
					final ComplainMessage message = new ComplainMessage();
					message.setMsgType(1);
					message.setOrderId(orderId);
					message.setContent(content);
					RequestParams params = new RequestParams();
					params.add("content", content);
					// The message is built now but added to the list only by the handler's
					// onSuccess.
					client.addShareContent(params, getComplainHandler(message),
							orderId);
					etMsg.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} else {
					Toast.makeText(ShareSecondActivity.this, "输入内容不能为空", Toast.LENGTH_SHORT).show();
				}

			}
		});

		
		// 按住说话
		
		talkButton = (TextView) findViewById(R.id.btn_yuyin);
		talkButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		findViewById(R.id.chatting_voice_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Switches the input bar to voice mode: the keyboard is hidden and the text row is
				// swapped for the talk row.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				findViewById(R.id.chatting_keyboard_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.chatting_voice_btn).setVisibility(View.GONE);
				findViewById(R.id.ll_fasong).setVisibility(View.GONE);
				findViewById(R.id.ll_yuyin).setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.chatting_keyboard_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.chatting_voice_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.chatting_keyboard_btn).setVisibility(View.GONE);
				// Back to text mode; the edit field is made focusable again and takes focus.
				findViewById(R.id.ll_fasong).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_yuyin).setVisibility(View.GONE);
				etMsg.setFocusable(true);
				etMsg.setFocusableInTouchMode(true);
				etMsg.requestFocus();
			}
		});
		
	}
	
	private void initListView(){
		final List<ComplainMessage> list = new ArrayList<ComplainMessage>();
		adapter = new ComplainAdapter(this, list, new ComplainAdapter.VoiceListener() {
			
			// Frame index for the icon animation, cycling 0, 1, 2. It belongs to the listener, so
			// all rows share it.
			int count = 0;
			@Override
			public void clickVoice(final ComplainMessage msg, final ImageView v) {
				try {
					File voiceFile = new File(msg.getFileDir());
					// A tap starts playback only when the player exists and is idle; otherwise it
					// stops the current clip.
					if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
						// createTimer also stores the timer in the activity field, so later
						// cancels reach this same timer.
						Timer timer = createTimer();
						timer.schedule(new TimerTask() {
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
	
						if (!voiceFile.exists()) {
							Toast.makeText(ShareSecondActivity.this, "相关语音文件已经删除，无法播放", Toast.LENGTH_SHORT).show();
							// The animation has already been scheduled, so it is cancelled and the
							// icon is reset to the still frame.
							timer.cancel();
							v.setImageResource(R.drawable.voice_3);
						} else {
							startPlay(voiceFile.getAbsolutePath(), v);
						}
	
					} else {
						if (timer != null) {
							timer.cancel();
							// Frame 2 is the still voice_3 icon, the same image shown when
							// playback completes.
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
		});
		listView.setAdapter(adapter);
		listView.setSelection(adapter.getCount() - 1);
	}
	
	/**
	 * Recording state: 1 is idle and 2 is recording. A press starts only at 1, and a release is
	 * handled only at 2.
	 */
	private int flag = 1;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int[] location = new int[2];
		talkButton.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
		// Window coordinates of the talk button and the popup. They are compared with the event's
		// x and y to test whether the touch falls inside each view.
		int btn_rc_Y = location[1];
		int btn_rc_X = location[0];
		int[] del_location = new int[2];
		rc_popupWindow.getLocationInWindow(del_location);
		int del_Y = del_location[1];
		int del_x = del_location[0];
		if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
			if (event.getY() > btn_rc_Y && event.getY() <= btn_rc_Y + talkButton.getHeight()
					&& event.getX() > btn_rc_X && event.getX() <= btn_rc_X + talkButton.getWidth()) {
				talkButton.setBackgroundResource(R.drawable.btn_speak_pressed);
				rc_popupWindow.setVisibility(View.VISIBLE);
				rc_notice.setText(getResources().getString(R.string.cancel_to_record));
				rc_notice.setTextColor(Color.WHITE);
				rc_image_indicate.setImageDrawable(getResources().getDrawable(R.drawable.popup_recording0));
				// 300毫秒后若录音过短则显示提示
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isShort) {
							rc_notice.setText(getResources().getString(R.string.voice_is_short));
							rc_image_indicate.setImageDrawable(getResources().getDrawable(R.drawable.voice_to_short));
						}
					}
				}, 300);

				startVoiceT = System.currentTimeMillis();
				// Milliseconds are included so that clips started in the same second still get
				// different file names.
				String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(
						System.currentTimeMillis()));
				name = name + ".amr";
				voiceFile = FileUtil.getDiskCacheDir(this, RECORD_CACHE_DIR,name);
				Log.i("ymkd", "dir : " + voiceFile.getAbsolutePath());
				recorder = new MediaRecorder();
				// 设置录音的声音来源
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// 设置录制文件的格式为amr
				recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
				// 设置录音的编码
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// MediaRecorder needs this order: source, format, encoder, output file, then
				// prepare and start.
				recorder.setOutputFile(voiceFile.getAbsolutePath());
				try {
					if (!voiceFile.exists()) {
						if(!voiceFile.getParentFile().exists()){
							Log.i("ymkd", "mkdirs");
							voiceFile.getParentFile().mkdirs();
						}						
						// Missing parent folders are made first, because createNewFile fails
						// without them.
						voiceFile.createNewFile();
						Log.i("ymkd", "createNewFile");
					}
					recorder.prepare();
					recorder.start();
					// Starts amplitude polling every POLL_INTERVAL ms. The flag turns to 2 only
					// after start succeeds, so a failed start leaves the next release ignored.
					mHandler.postDelayed(mPollTask, POLL_INTERVAL);
					flag = 2;
				} catch (IOException | RuntimeException e) {
					// prepare() or start() failed (e.g. the microphone is busy): let the recorder go.
					e.printStackTrace();
					recorder.release();
					recorder = null;
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
			talkButton.setBackgroundResource(R.drawable.btn_speak_default);
			// Releasing inside the popup cancels: recording stops and the file is deleted without
			// uploading.
			if (event.getY() >= del_Y && event.getY() <= del_Y + rc_popupWindow.getHeight()
					&& event.getX() >= del_x && event.getX() <= del_x + rc_popupWindow.getWidth()) {
				rc_notice.setText(getResources().getString(R.string.cancel_to_send));
				rc_notice.setTextColor(Color.RED);
				rc_image_indicate.setImageDrawable(getResources().getDrawable(R.drawable.popup_recording0));
				flag = 1;
				stop();
				if (voiceFile != null && voiceFile.exists()) {
					voiceFile.delete();
				}
				rc_popupWindow.setVisibility(View.GONE);
			} else {
				endVoiceT = System.currentTimeMillis();
				flag = 1;
				// Integer division rounds down: 999 ms gives 0 and is rejected as too short, while
				// 1500 ms gives 1 and is sent.
				int time = (int) ((endVoiceT - startVoiceT) / 1000);
				if (time < 1) { // 如果录音的时间太短我们将应该做出过短提示
					isShort = true;
					rc_notice.setText(getResources().getString(R.string.voice_is_short));
					rc_notice.setTextColor(Color.RED);
					rc_image_indicate.setImageDrawable(getResources().getDrawable(R.drawable.voice_to_short));
					// The warning stays up for 2 s; then the popup hides and isShort clears.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							rc_popupWindow.setVisibility(View.GONE);
							isShort = false;
						}
					}, 2000);
					stop();
					if (voiceFile != null && voiceFile.exists()) {
						voiceFile.delete();
					}
					return false;
				}
				rc_notice.setTextColor(Color.WHITE);
				rc_popupWindow.setVisibility(View.GONE);
				stop();
				final ComplainMessage message = new ComplainMessage();
				message.setFileDir(voiceFile.getAbsolutePath());
				message.setMsgType(2);
				message.setOrderId(orderId);
				if (voiceFile != null) {
					// A throwaway player is prepared only to read the clip length, e.g. 3400 ms
					// becomes "3". If preparing fails, no time is set, and the player is released
					// either way.
					MediaPlayer mp = new MediaPlayer();				
					try {
						mp.setDataSource(voiceFile.getAbsolutePath());
						mp.prepare();
						int duration = mp.getDuration();
						message.setTime(""+(duration/1000));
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
					// Uploads the AMR file under the "audio" part. If the file is gone, the
					// request still goes out without it.
					params.put("audio", voiceFile, "audio/amr");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				client.addShareContent(params, getComplainHandler(message),
						orderId);
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// While the finger moves, the hint turns red over the popup to show that releasing
			// there cancels.
			if (event.getY() >= del_Y && event.getY() <= del_Y + rc_popupWindow.getHeight()
					&& event.getX() >= del_x && event.getX() <= del_x + rc_popupWindow.getWidth()) {
				rc_notice.setText(getResources().getString(R.string.cancel_to_send));
				rc_notice.setTextColor(Color.RED);
			} else {
				rc_notice.setTextColor(Color.WHITE);
				rc_notice.setText(getResources().getString(R.string.cancel_to_record));
			}
		}
		// Each branch above falls through to the default handling, apart from the too-short
		// release, which returns false.
		return super.onTouchEvent(event);
	}
	
	private ComplainHandler getComplainHandler(final ComplainMessage message){
		// Shows a progress dialog from start to finish. On success it appends the message and
		// scrolls to the last row; a network error shows a toast.
		return new ComplainHandler(){

			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}
			@Override
			public void onFailure(String str) {
				
			}
			@Override
			public void onNetError() {
				Toast.makeText(ShareSecondActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();			
			}
			@Override
			public void onSuccess() {
				adapter.addToList(message);
				adapter.notifyDataSetChanged();
				listView.setSelection(adapter.getCount() - 1);	
			}
			
		};
	}
	

	/**
	 * 获取麦克风采集的音量
	 */
	public double getAmplitude() {
		// getMaxAmplitude gives the peak since the last call, so each 300 ms poll reads a fresh
		// peak. For example, 13500 / 2700.0 = 5.0.
		if (recorder != null)
			return (recorder.getMaxAmplitude() / 2700.0);
		else
			return 0;
	}

	/**
	 * 更新声音显示
	 * 
	 * @param signalEMA
	 */
	private void updateDisplay(double signalEMA) {
		// The value is truncated to an int bucket: 0–3, 4–7 and 8–11 pick the three level images,
		// and anything higher (e.g. 32767 gives 12) falls back to popup_recording0.
		switch ((int) signalEMA) {
		case 0:
		case 1:
		case 2:
		case 3:
			rc_image_indicate.setImageResource(R.drawable.popup_recording1);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			rc_image_indicate.setImageResource(R.drawable.popup_recording2);
			break;
		case 8:
		case 9:
		case 10:
		case 11:
			rc_image_indicate.setImageResource(R.drawable.popup_recording3);
			break;
		default:
			rc_image_indicate.setImageResource(R.drawable.popup_recording0);
			break;
		}
	}

	/**
	 * 录音中定时测量声音大小的任务
	 */
	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			double amp = getAmplitude();
			updateDisplay(amp);
			// Posts itself again, so polling goes on until stop() removes it.
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	private boolean isShort = false;

	/**
	 * 停止录音
	 */
	private void stop() {
		// Both callbacks are removed before the recorder is released, so no poll runs against a
		// null recorder once polling stops.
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
		// Resets the level indicator, whether or not a recorder was active.
		rc_image_indicate.setImageResource(R.drawable.popup_recording0);
	}


	
	@Override
	protected void onResume() {
		super.onResume();
		initMediaPlayer();
	}

	/**
	 * Called on every resume: it saves the current audio mode, forces normal mode, registers the
	 * proximity listener and builds a new player, releasing any old one first.
	 */
	private void initMediaPlayer() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 注册距离传感器事件
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// 记录开始状态
		mode = audioManager.getMode(); // 0 normal 1ring 2 in call 3 in commu
		audioManager.setMode(AudioManager.MODE_NORMAL);
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = new MediaPlayer();
	}

	private Timer createTimer() {
		timer = new Timer(true);
		return timer;
	}

	private void updateView(ImageView chat_img, int count) {
		switch (count) {
		case 0:
			chat_img.setImageResource(R.drawable.voice_1);
			break;
		case 1:
			chat_img.setImageResource(R.drawable.voice_2);
			break;
		case 2:
			chat_img.setImageResource(R.drawable.voice_3);
			break;
		default:
			chat_img.setImageResource(R.drawable.voice_3);
			break;
		}
	}

	/**
	 * Sets the completion listener first, then reset, setDataSource and a blocking prepare before
	 * start. Both branches do the same for URLs and local paths.
	 */
	private void startPlay(String url, final ImageView v) throws Exception {
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}

				if (timer != null) {
					// On completion the shared animation timer is cancelled and the icon returns
					// to voice_3.
					timer.cancel();
					v.setImageResource(R.drawable.voice_3);
				}
			}
		});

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
		float range = event.values[0];
		// A reading equal to the sensor's maximum range means nothing is near, so audio plays in
		// normal mode; any closer reading switches to in-call mode.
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
		// Deletes every recorded clip when the activity ends, so clip paths in the list are only
		// valid while it lives.
		String cachePath = FileUtil.getDiskCacheDirPath(this);
		FileUtil.deleteDirectory(cachePath+File.separator+RECORD_CACHE_DIR);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The player is released here, and onResume creates a new one before the next tap.
		destroyPlay();
	}
	
	private void destroyPlay(){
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
		// Stops the icon animation along with playback, since the completion callback will not
		// fire after stopPlay.
		if (timer != null) {
			timer.cancel();
		}
		// A recording still held is dropped; the next press starts a new one.
		if (flag == 2) {
			flag = 1;
			talkButton.setBackgroundResource(R.drawable.btn_speak_default);
			stop();
			voiceFile.delete();
			rc_popupWindow.setVisibility(View.GONE);
		}
		if (mSensorManager != null) {
			// Unregisters the listener and restores the saved audio mode, undoing what
			// initMediaPlayer set up.
			mSensorManager.unregisterListener(this);
		}
		if (audioManager != null) {
			audioManager.setMode(mode);
		}
	}

}
