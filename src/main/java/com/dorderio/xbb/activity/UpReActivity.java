/*
 * Edits the follow-up part of a Case handed in through the intent: a text description, one voice
 * clip and up to ten pictures. Holding the talk button starts an AMR recording. The release is
 * handled in onTouchEvent, which cancels the clip, drops a clip shorter than one second, or
 * measures it and uploads it, storing its path, URL and length once the upload succeeds. Pictures
 * come back from a picker activity, are uploaded, and are appended to two parallel lists whose
 * slot 0 holds a null placeholder for the add cell. Tapping the voice icon plays the local clip
 * with a timer-driven icon animation while a proximity sensor switches the audio mode. Save copies
 * everything back into the Case and returns it with result code 100.
 */
package com.dorderio.xbb.activity;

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

public class UpReActivity extends BaseActivity implements SensorEventListener, OnClickListener {
	
	/**
	 * Recording state: 1 means idle and ready for a new press, 2 means a recording is running. It
	 * becomes 2 only after the recorder has started, and returns to 1 on release in onTouchEvent
	 * or in onPause.
	 */
	private int flag = 1;
	
	private Case mCase;
	
	private SodukuGridView gridView;
	
	private MyScrollView scrollView;
	private View back;
	private TextView tvMidTitle;
	private LinearLayout popWindow;
	private TextView noticeTV;
	private ImageView indicateIV;
	private ImageView talkButton;
	private View tvSave;
	private EditText etDes;
	
	private ImageView ivVoice;
	
	private TextView tvVoiceTime;

	// 定时器
	private Handler mHandler = new Handler();
	// 更新麦克风状态图标
	private static final int POLL_INTERVAL = 300;

	/**
	 * Non-null only while a recording is held; stop() releases and nulls it, and getAmplitude then
	 * reports 0.
	 */
	private MediaRecorder recorder;
	private long startVoiceT, endVoiceT;
	
	private File voiceFile;

	/**
	 * Set when a release comes under one second and cleared 2 s later, so a press made inside that
	 * window still shows the too-short notice via the 300 ms callback in initTalk.
	 */
	private boolean isShort = false;
	
	/**
	 * Posts itself again every 300 ms, so the level icon keeps updating until stop() removes it
	 * from mHandler.
	 */
	private Runnable mPollTask = new Runnable() {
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
	
	public static final String RECORD_CACHE_DIR = "records";
	/**
	 * Absolute path of the local clip; clickVoice builds a File from it, so with no clip yet the
	 * null path throws and its catch ends the click.
	 */
	private String mFileDir;
	private String mVoiceUrl;
	
	private String voiceLength;
	
	/**
	 * picList (upload URLs) and picDirs (local paths) stay index-aligned, with a null at index 0
	 * for the add cell; save strips that slot again.
	 */
	private List<String> picList; 
	private List<String> picDirs;
	
	private AddImageGridAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.re_data_layout);
		
		// The caller must pass a serializable Case under "case"; initData dereferences it without
		// a null check.
		mCase = (Case) getIntent().getSerializableExtra("case");
		
		// init must run first, because initData, initTalk and initGrid all use the views it looks
		// up.
		init();
		
		initData();
		
		initTalk();
		
		initGrid();
		
	}
	
	private void init(){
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
	
	private void initData(){
		// Only non-empty values are taken from the Case; otherwise the fields stay null and the
		// views keep their layout defaults.
		if(mCase.getReDes() != null && !mCase.getReDes().equals("")){
			etDes.setText(mCase.getReDes());
		}
		
		if(mCase.getReVoiceFile() != null && !mCase.getReVoiceFile().equals("")){
			mFileDir = mCase.getReVoiceFile();
			// A stored clip switches both icons to their has-voice state, as a successful upload
			// does.
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		Log.i("xbb_tag", "mFileDir : " + mFileDir);
		
		if(mCase.getReVoiceUrl() != null && !mCase.getReVoiceUrl().equals("")){
			mVoiceUrl = mCase.getReVoiceUrl();
			ivVoice.setImageResource(R.drawable.voice_p_3);
			talkButton.setImageResource(R.drawable.re_speak);
		}
		
		if(mCase.getReVoiceLength() != null && !mCase.getReVoiceLength().equals("")){
			voiceLength = mCase.getReVoiceLength();
			tvVoiceTime.setText(voiceLength+"″");
		}
		
		picList = mCase.getReImgUrls();
		picDirs = mCase.getReImageDirs();
	}
	
	private void initGrid(){
		// A null list becomes a list holding only the placeholder, so the grid shows just the add
		// cell; a list [u1, u2, u3] becomes [null, u1, u2, u3].
		if(picList == null){
			picList = new ArrayList<String>();
			picList.add(null);
		}else{
			picList.add(0, null);
		}
		
		if(picDirs == null){
			picDirs = new ArrayList<String>();
			picDirs.add(null);
		}else{
			picDirs.add(0, null);
		}
		
		adapter = new AddImageGridAdapter(picList, picDirs, context, mQueue, mImageLoader);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position == 0) {
					// The count includes the add cell, so 11 cells means 10 pictures. Below that
					// the picker opens with request code 1, and its result code 100 leads to
					// uploadPic.
					if (adapter.getCount() >= 11) {
						Toast.makeText(UpReActivity.this, "最多支持上传10张图片,请点击删除部分图片后再上传", Toast.LENGTH_SHORT).show();
					} else
						startActivityForResult(new Intent(UpReActivity.this,
								ExitFromSettings.class), 1);
				} else {
					String url = adapter.getUrl(position);
					String dir = adapter.getDir(position);
					if (url != null) {
						Intent intent = new Intent(UpReActivity.this,
								BitImageActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("dir", dir);
						// The grid position doubles as the request code, so a result code 99 from
						// this screen deletes exactly that cell in onActivityResult.
						startActivityForResult(intent, position);
					}
				}
			}
		});
	}
	
	private void initTalk(){
		talkButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("xbb_tag", "talkButton event.getAction() : " + event.getAction());
				// Only the press is handled here, and only when idle; the listener never consumes
				// the event, and moves and the release are handled in onTouchEvent.
				if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
					scrollView.setFlag(1);
					talkButton.setImageResource(R.drawable.speek_p);
					popWindow.setVisibility(View.VISIBLE);
					noticeTV.setText(getResources().getString(R.string.cancel_middle_record));
					noticeTV.setTextColor(Color.WHITE);
					indicateIV.setImageDrawable(getResources().getDrawable(
							R.drawable.popup_recording0));
					// If the previous press was flagged short less than 2 s ago, the too-short
					// notice replaces the recording hint after 300 ms.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (isShort) {
								noticeTV.setText(getResources().getString(R.string.voice_is_short));
								indicateIV.setImageDrawable(getResources()
										.getDrawable(R.drawable.voice_to_short));
							}
						}
					}, 300);

					// Start time for the one-second minimum checked on release.
					startVoiceT = System.currentTimeMillis();
					// A millisecond timestamp plus ".amr" gives each press its own file name in
					// the records cache folder.
					String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS",Locale.CHINA).format(new Date(System
							.currentTimeMillis())) + ".amr";
					voiceFile = FileUtil.getDiskCacheDir(UpReActivity.this, RECORD_CACHE_DIR , fileName);
					Log.i("ymkd", "dir : " + voiceFile.getAbsolutePath());
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(voiceFile.getAbsolutePath());
					try {
						// Missing parent folders and the file itself are created before prepare()
						// opens the output path.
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
						// flag becomes 2 only after start() succeeds, so after a failed start the
						// release is ignored and nothing is uploaded.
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
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("xbb_tag", "event.getAction() : " + event.getAction());
		int[] location = new int[2]; 
		talkButton.getLocationInWindow(location); //获取在当前窗口内的绝对坐标  
		int btn_rc_Y = location[1];  
		int btn_rc_X = location[0];
		
		int[] popwindow_location = new int[2]; 
		popWindow.getLocationInWindow(popwindow_location); //获取在当前窗口内的绝对坐标  
		int popwindow_Y = popwindow_location[1];  
		int popwindow_x = popwindow_location[0];  
		
		// A press counts only when idle. The bounds test below matches a point with btn_rc_Y < y
		// <= btn_rc_Y + height and the same rule for x.
		if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
			Log.i("xbb_tag", "event.getY() : " + event.getY());
			Log.i("xbb_tag", "btn_rc_Y : " + btn_rc_Y);
			Log.i("xbb_tag", "event.getX() : " + event.getX());
			Log.i("xbb_tag", "btn_rc_X : " + btn_rc_X);
			Log.i("xbb_tag", "talkButton.getHeight() : " + talkButton.getHeight());
			Log.i("xbb_tag", "talkButton.getWidth() : " + talkButton.getWidth());
			if (event.getY() > btn_rc_Y && event.getY() <= (btn_rc_Y + talkButton.getHeight()) 
					&& event.getX() > btn_rc_X && event.getX() <= (btn_rc_X + talkButton.getWidth())) {
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
			// A release while recording ends the hold. Inside the popup's window bounds it
			// cancels; elsewhere the clip is checked and kept.
			talkButton.setImageResource(R.drawable.speak_n);
			if (event.getY() >= popwindow_Y && event.getY() <= popwindow_Y + popWindow.getHeight() 
					&& event.getX() >= popwindow_x && event.getX() <= popwindow_x + popWindow.getWidth()) {
				noticeTV.setText(getResources().getString(R.string.cancel_to_send));
				noticeTV.setTextColor(Color.RED);
				indicateIV.setImageDrawable(getResources().getDrawable(
						R.drawable.popup_recording0));
				// Cancel: state returns to idle, scrolling is re-enabled, the recorder is stopped
				// and the partial file is deleted.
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
				// Example: a release 600 ms after the press is short, so the clip is stopped and
				// deleted, and the popup shows the notice for 2 s before hiding.
				if ((endVoiceT - startVoiceT) < 1000) {
					isShort = true;
					noticeTV.setText(getResources().getString(R.string.voice_is_short));
					noticeTV.setTextColor(Color.RED);
					indicateIV.setImageDrawable(getResources().getDrawable(R.drawable.voice_to_short));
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
					return false;
				}
				noticeTV.setTextColor(Color.WHITE);
				popWindow.setVisibility(View.GONE);
				stop();
				// Stays "0" if MediaPlayer cannot read the file; otherwise whole seconds,
				// truncated, so 2,900 ms gives "2".
				String length = "0";
				final String fileDir = voiceFile.getAbsolutePath();
				if(voiceFile != null){
					    MediaPlayer mp = new MediaPlayer();
				        try {
				        	mp.setDataSource(voiceFile.getAbsolutePath());
				            mp.prepare();
				            int duration = mp.getDuration(); // 获取音频长度　
				            length = duration/1000 + "";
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
					// Sent as the "audio" part with MIME type audio/amr; a missing file is only
					// logged and the request still goes out.
					params.put("audio", voiceFile, "audio/amr");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// The path and length of this clip go to the handler and are stored only when the
				// server answers with a URL.
				client.upVoice(params, getUpVoiceHandler(fileDir,length));
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// While the finger moves, the notice turns red when it is over the popup, showing that
			// a release there cancels.
			if (event.getY() >= popwindow_Y && event.getY() <= popwindow_Y + popWindow.getHeight() 
					&& event.getX() >= popwindow_x && event.getX() <= popwindow_x + popWindow.getWidth()) {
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
	 * Captures this clip's path and length. A failed upload leaves mVoiceUrl, mFileDir and
	 * voiceLength at their earlier values, so any previous clip stays in place.
	 */
	private UpVoiceHandler getUpVoiceHandler(final String fileDir,final String length){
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
				
				tvVoiceTime.setText(voiceLength+"″");
				
				talkButton.setImageResource(R.drawable.re_speak);
				
			}
			
			@Override
			public void onNetError() {
				Toast.makeText(UpReActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String code) {
				Toast.makeText(UpReActivity.this, "上传语音失败，请稍后再试", Toast.LENGTH_SHORT).show();
				
			}
		};
	}
	
	/**
	 * filePath comes from the picker's "filename" extra; the file is sent as the "picture" part.
	 */
	private void uploadPic(String filePath){
		RequestParams params = new RequestParams();
		try {
			params.put("picture", new File(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		client.uploadPic(params, getUpPicHandler(filePath));
	}
	
	private UpPicHandler getUpPicHandler(final String dir){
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
				Log.i("xbb_tag", "dir : " + dir);
				// The URL and local path are appended after the placeholder, keeping both lists
				// aligned before the adapter is refreshed.
				picList.add(url);
				picDirs.add(dir);
				adapter.setList(picList);
				adapter.setDirs(picDirs);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onNetError() {
				Toast.makeText(UpReActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String code) {
				Toast.makeText(UpReActivity.this, "上传图片失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		};
	}

	public double getAmplitude() {
		if (recorder != null) {
			// getMaxAmplitude gives the peak since the last call, 0 to 32767. Dividing by 2700
			// gives about 0 to 12.1: a peak of 13500 gives 5.0 and popup_recording2, while 32767
			// gives 12, which falls to the default icon.
			return (recorder.getMaxAmplitude() / 2700.0);
		} else {
			return 0;
		}
	}

	// 根据不同的麦克风分贝来显示不同的图标
	private void updateDisplay(double signalEMA) {
		// The cast truncates, so 3.9 still selects the lowest level icon.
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
	 * Harmless when nothing is recording: callbacks are removed, the recorder is released only if
	 * present, and the level icon is reset.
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

	
	//<=========================播放语音========================>
	
	private int mode;
    /**
     * Proximity sensor and audio manager used while a clip plays; the mode saved in
     * initMediaPlayer is restored in onPause.
     */
    private Sensor mSensor;
    private AudioManager audioManager;
    private SensorManager mSensorManager;
    
    private MediaPlayer mediaPlayer;
    
    /**
     * Drives the playback icon animation; each click creates a new one, and count holds the
     * current frame, 0 to 2.
     */
    private Timer timer; // 补间动画
    private int count = 0;
	@Override
	protected void onResume() {
		super.onResume();
		// onStop releases the player, so a new one is built each time the screen comes back.
		initMediaPlayer();
	}
	
	private void initMediaPlayer(){
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The current audio mode is saved before it is forced to normal; onSensorChanged may
        // change it while the screen is shown.
        mode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        mSensorManager.registerListener(UpReActivity.this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
	}
	/**
     * 创建定时器
     */
    private Timer createTimer() {
		// Timer(true) runs its thread as a daemon, so a leftover animation timer does not keep the
		// process alive.
		timer = new Timer(true);
		return timer;
	}
    private void updateView(ImageView view, int count){
    	// Frames 0 to 2 map to the three wave icons; any other value shows the full icon.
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
     * Toggles playback: when idle it starts the animation and plays, otherwise it cancels the
     * animation and stops the player.
     */
    public void clickVoice(final ImageView v) {
    	count = 0;
        try {
            File voiceFile = new File(mFileDir);
            if (null != mediaPlayer && !mediaPlayer.isPlaying()) {
                // The task runs after 100 ms, then every 500 ms, cycling count 1, 2, 0, 1 and so
                // on. Views may only change on the UI thread, so each frame is posted through
                // runOnUiThread.
                createTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (count < 2) {
                            count++;
                        } else {
                            count = 0;
                        }
                        UpReActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView(v, count);
                            }
                        });
                    }
                }, 100, 500);
                Log.i("xbb_tag", "voiceFile : " + voiceFile.getAbsolutePath());
                // A deleted clip file ends the click with a toast, and the animation stops on the
                // full icon.
                if (!voiceFile.exists()) {
                    Toast.makeText(this, "相关语音文件已经删除，无法播放", Toast.LENGTH_SHORT).show();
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
     * Prepares synchronously, so a bad path or URL throws out to the catch in clickVoice. When the
     * clip ends, the completion listener cancels the animation and restores the full icon.
     */
    private void startPlay(String url,final ImageView v) throws Exception {
        mediaPlayer
                .setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
						if(mediaPlayer != null && mediaPlayer.isPlaying()){
                    		mediaPlayer.stop();
                    	}
                        if (null != timer) {
                            timer.cancel();
                            v.setImageResource(R.drawable.voice_p_3);
                        }
                    }
                });
        // reset() clears the previous clip so the player can take a new data source; both branches
        // below do the same work.
        mediaPlayer.reset();
        if(url.contains("http")){
        	mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();// 准备
        }else {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();// 准备
        }
        mediaPlayer.start();
        mediaPlayer.setLooping(false);
    }

    private void stopPlay() {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
		/**
         *  距离感应相关代码
         */
        float range = event.values[0];
        // A reading equal to the maximum range means nothing is near, giving normal mode; any
        // closer reading switches to in-call mode, as when the phone is held to the ear.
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
    	// Playback and its icon animation stop, the sensor listener is removed and the saved audio mode is restored,
    	// undoing what initMediaPlayer set up.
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
    	// Unregisters the listener that initMediaPlayer registers on each resume, then puts back
    	// the audio mode saved there.
    	if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    	
    	if(audioManager != null){
    		audioManager.setMode(mode);
    	}
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_save:
			
			// Each value is written only when non-empty, so a blank field does not erase what the
			// Case already holds.
			String sDes = etDes.getText().toString();
			
			if(sDes != null && !sDes.equals("")){
				mCase.setReDes(sDes);
			}
			
			if(mFileDir != null && !mFileDir.equals("")){
				mCase.setReVoiceFile(mFileDir);
			}
			
			if(mVoiceUrl != null && !mVoiceUrl.equals("")){
				mCase.setReVoiceUrl(mVoiceUrl);
			}
			
			if(voiceLength != null && !voiceLength.equals("")){
				mCase.setReVoiceLength(voiceLength);
			}
			
			// Copies are made before index 0 is removed, so the adapter's lists keep their
			// placeholder; [null, u1, u2] is saved as [u1, u2].
			List<String> urls = new ArrayList<String>();
			urls.addAll(picList);
			urls.remove(0);
			mCase.setReImgUrls(urls);
			
			List<String> dirs = new ArrayList<String>();
			dirs.addAll(picDirs);
			dirs.remove(0);
			mCase.setReImageDirs(dirs);
			
			Intent intent = new Intent();
			intent.putExtra("case", mCase);
			// The caller receives the updated Case under "case" with result code 100.
			setResult(100, intent);
			finish();
			break;

		default:
			break;
		}
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on the result code: 99 comes from the picture viewer and removes the cell
		// at the position used as request code; 100 carries the chosen file's path under
		// "filename" and starts its upload.
		switch (resultCode) {
		case 99:
			adapter.delete(requestCode);
			adapter.notifyDataSetChanged();
			break;
		case 100:
			 String fileName = (String) data.getExtras().get("filename"); 
			 Log.i("xbb_tag", "fileName : " + fileName);
			 uploadPic(fileName);
			break;
		default:
			break;
		}
	}

}
