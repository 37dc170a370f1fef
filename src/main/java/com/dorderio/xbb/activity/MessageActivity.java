/*
 * Shows one consultation's message history and lets the user send text or a recorded voice clip,
 * and play voice clips from the list or the case header. The consult comes from the launching
 * intent; its case fills a list header, and its id keys the local message store, every upload and
 * the broadcast filter. A text send or a finished recording goes through client.sendMessage, and
 * the shared UpMessageHandler appends the returned message, stores it and scrolls to the end.
 * Recording is a two-state machine in flag, driven by the activity's onTouchEvent. Playback reuses
 * one MediaPlayer that is created in onResume and released in onStop and onDestroy, with a
 * proximity sensor switching the audio mode.
 */
package com.dorderio.xbb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.dorderio.xbb.adapter.ConsAdapter;
import com.dorderio.xbb.adapter.MessageAdapter;
import com.dorderio.xbb.handler.UpMessageHandler;
import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.model.Consult;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 会话记录
 */
public class MessageActivity extends BaseActivity implements SensorEventListener{
	private View back;
	private TextView tvMidTitle, tvDis, tvTime, tvHosDepart, tvDes, tvHelp, tvVoiceLength;
	private ImageView indicateIV, ivArrow, ivVoice;
	private LinearLayout popWindow;// 弹出窗对象
	private TextView noticeTV, talkButton;// 说话文本
	private ListView listView;
	private EditText etMsg;
	private Button sendBtn;
	private Consult consult;
	private Case mCase;
	private View headerView, llVoice;

	private List<ConsultMessage> messages;
	private MessageAdapter adapter;
	/**
	 * Recording state: 1 means idle and ready for a press on the talk button, 2 means a
	 * MediaRecorder is running. ACTION_DOWN acts only in state 1, and ACTION_UP only in state 2.
	 */
	private int flag = 1;
	private Handler mHandler = new Handler();// 控制录音开始的时间库,虽然是同一个线程，但有时候会出现延迟

	private long startVoiceT, endVoiceT;// 开始录音和结束录音的时间
	private File voiceFile;// 录音的文件

	private MediaRecorder recorder;// MediaRecorder实例

	/**
	 * True from the release of a too-short recording until the 2000 ms hide runnable clears it. A
	 * new press within that window shows the "too short" notice after 300 ms.
	 */
	private boolean isShort = false;// 录音时间过短
	private MediaPlayer mediaPlayer;// 用于播放声音文件
	
	// 录音音量刷新间隔(毫秒)
	private static final int POLL_INTERVAL = 300;

	public static final String RECORD_CACHE_DIR = "records";
	/**
	 * Whether the header's description is expanded. The arrow click toggles it.
	 */
	private boolean isSpread = false;
	private AudioManager audioManager;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	/**
	 * Audio mode read in initMediaPlayer before it is forced to normal, so onPause can put it
	 * back.
	 */
	private int mode;// 设置播放模式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		// The consult extra is required: init, initData, every send and the receiver all
		// dereference it.
		consult = (Consult) getIntent().getSerializableExtra("consult");
		// init must run before initData, because refreshAdapter sets the adapter on listView,
		// which init looks up.
		init();
		initData();
		
		// Paired with unregisterReceiver in onDestroy, so the receiver lives for the whole
		// activity.
		registerReceiver(mDataChangedReceiver, new IntentFilter("com.dorderio.xbb.action.msg"));
	}

	private void init() {
		back = findViewById(R.id.feedback_left_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tvMidTitle = (TextView) findViewById(R.id.image_title);
		tvMidTitle.setText("免费咨询");

		popWindow = (LinearLayout) findViewById(R.id.rc_popup);
		noticeTV = (TextView) findViewById(R.id.notice);
		indicateIV = (ImageView) findViewById(R.id.image_indicate);

		etMsg = (EditText) findViewById(R.id.edit_message);
		listView = (ListView) findViewById(R.id.lv_message);

		sendBtn = (Button) findViewById(R.id.btn_text_send);
		addHeader();

		// Text path: an empty box only shows a toast. Otherwise the text goes as "reply" with the
		// consult id as "cid", and the handler clears the box only on success.
		sendBtn.setOnClickListener(new View.OnClickListener() {

			// 发送给服务器
			@Override
			public void onClick(View v) {
				String content = etMsg.getText().toString();
				if (content == null || content.equals("")) {
					Toast.makeText(MessageActivity.this, "输入内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					RequestParams params = new RequestParams();
					params.add("reply", content);
					params.add("cid", consult.getConsultId());
					client.sendMessage(params, getUpMessageHandler());
				}
			}
		});

		talkButton = (TextView) findViewById(R.id.btn_yuyin);
		// Returns false, so this listener never consumes the touch. Recording is driven from
		// onTouchEvent, which tests the touch coordinates against the button's window position.
		talkButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Switches to voice mode: hides the keyboard, swaps the voice and keyboard toggles, and
		// replaces the text row with the talk row. The keyboard button reverses the swap and
		// focuses the text box.
		findViewById(R.id.chatting_voice_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				findViewById(R.id.chatting_keyboard_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.chatting_voice_btn).setVisibility(View.GONE);
				findViewById(R.id.ll_fasong).setVisibility(View.GONE);
				findViewById(R.id.ll_yuyin).setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.chatting_keyboard_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				findViewById(R.id.chatting_voice_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.chatting_keyboard_btn).setVisibility(View.GONE);
				findViewById(R.id.ll_fasong).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_yuyin).setVisibility(View.GONE);
				etMsg.setFocusable(true);
				etMsg.setFocusableInTouchMode(true);
				etMsg.requestFocus();
			}
		});
	}

	private void initData() {
		Log.i("xbb_tag", "consult.getConsultId() : "+consult.getConsultId());
		// Loads the stored history for this consult. A null result becomes an empty list, so the
		// adapter and the later messages.add calls always have a list.
		messages = dbManager.getMessagesById(consult.getConsultId());
		
		if(messages == null){
			messages = new ArrayList<ConsultMessage>();
		}
		
		refreshAdapter();
	}
	
	/**
	 * The first call creates the MessageAdapter, routing voice taps to the three-argument
	 * voiceOnClick. Later calls only hand it the current list and notify, so the header and scroll
	 * state stay.
	 */
	private void refreshAdapter(){
		if (adapter == null) {
			adapter = new MessageAdapter(messages, context, new MessageAdapter.VoiceClickListener() {

				@Override
				public void click(ImageView v, String url, int type) {
					voiceOnClick(url, v, type);
				}
			}, mImageLoader);
			listView.setAdapter(adapter);
		} else {
			adapter.setList(messages);
			adapter.notifyDataSetChanged();
		}
	}

	private void addHeader() {
		headerView = LayoutInflater.from(this).inflate(R.layout.consult_message_head, null);
		tvDis = (TextView) headerView.findViewById(R.id.tv_dis);
		tvTime = (TextView) headerView.findViewById(R.id.tv_time);
		tvHosDepart = (TextView) headerView.findViewById(R.id.tv_hos_depart);
		tvDes = (TextView) headerView.findViewById(R.id.tv_des);
		tvHelp = (TextView) headerView.findViewById(R.id.tv_help);
		tvVoiceLength = (TextView) headerView.findViewById(R.id.tv_voice_length);
		ivArrow = (ImageView) headerView.findViewById(R.id.iv_arrow);
		ivVoice = (ImageView) headerView.findViewById(R.id.iv_voice);
		llVoice = headerView.findViewById(R.id.ll_voice);
		llVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				voiceOnClick(mCase.getDisDesVoiceUrl(), ivVoice);
			}
		});
		// The header is added before any adapter is set, as older ListView releases require. The
		// empty ConsAdapter fills the slot until initData installs the MessageAdapter.
		listView.addHeaderView(headerView);
		listView.setAdapter(new ConsAdapter(new ArrayList<Consult>(), this));

		initHeadData();
	}
	
	/**
	 * Fills the header from the consult's case and wires the expand arrow. Every field is
	 * null-checked, so a case with missing parts leaves those views at their layout defaults.
	 */
	private void initHeadData(){
		mCase = consult.getmCase();
		if(null != mCase){
			if(null != mCase.getDisease()){
				tvDis.setText(mCase.getDisease());
			}
			if(null != mCase.getTime()){
				// Time is a numeric code: 1 to 4 map to one week, one month, half a year and more
				// than half a year. A non-numeric value leaves x at -1 and sets no text.
				int x = -1;
				try {
					x = Integer.parseInt(mCase.getTime());
				} catch (Exception e) {
				}
				switch(x){
				case 1:
					tvTime.setText(R.string.one_week);
					break;
				case 2:
					tvTime.setText(R.string.one_month);
					break;
				case 3:
					tvTime.setText(R.string.half_year);
					break;
				case 4:
					tvTime.setText(R.string.greater_half_year);
					break;
				}
			}
			StringBuffer sb = new StringBuffer();
			if(null != mCase.getHos()){
				sb.append(mCase.getHos());
			}
			sb.append(" ");
			if(null != mCase.getDepart()){
				sb.append(mCase.getDepart());
			}
			tvHosDepart.setText(sb.toString());
			if(null != mCase.getDisDes()){
				// The first 5 characters, "病情描述:", are colored dark. The rest, from index 5 on
				// (two spaces plus the description), is gray.
				SpannableString ss = new SpannableString("病情描述:  "+mCase.getDisDes());
				ss.setSpan(new ForegroundColorSpan(Color.parseColor("#212121")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(Color.parseColor("#797a7a")), 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvDes.setText(ss);
			}else{
				tvDes.setTextColor(Color.parseColor("#212121"));
				tvDes.setText("病情描述:  ");
			}
			
			if(consult.getHelp() != null){
				// Help code 1 to 3 selects one of three advice strings. Anything else, including a
				// non-number, leaves the view unchanged.
				int x = -1;
				try {
					x = Integer.parseInt(consult.getHelp());
				} catch (Exception e) {
				}
				switch(x){
				case 1:
					tvHelp.setText(R.string.give_treat_ad);
					break;
				case 2:
					tvHelp.setText(R.string.ad_2);
					break;
				case 3:
					tvHelp.setText(R.string.ad_3);
					break;
				}
			}
		}
		
		// The length label appears only when both the voice URL and its length are non-empty. A
		// length of "12" shows as "12″".
		if(mCase != null && mCase.getDisDesVoiceUrl() != null && !mCase.getDisDesVoiceUrl().equals("") && 
				mCase.getDisDesVoiceLength() != null && !mCase.getDisDesVoiceLength().equals("")){
			tvVoiceLength.setText(new StringBuilder(String.valueOf(mCase.getDisDesVoiceLength())).append("″").toString());
		}
		
		ivArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("xbb_tag", "ivArrow onclick");
				// Expanding lifts the one-line limit and shows the voice row only if the case has
				// a voice URL. Collapsing always hides the voice row.
				if(!isSpread){
					tvDes.setMaxLines(Integer.MAX_VALUE);
					ivArrow.setImageResource(R.drawable.arrow_up);
					isSpread = true;
					
					if(mCase != null && mCase.getDisDesVoiceUrl() != null && !mCase.getDisDesVoiceUrl().equals("")){
						llVoice.setVisibility(View.VISIBLE);
					}
				}else{
					tvDes.setMaxLines(1);
					ivArrow.setImageResource(R.drawable.arrow_bottom);
					llVoice.setVisibility(View.GONE);
					isSpread = false;
				}
			}
		});
	}
	
	/**
	 * Shared by text and voice sends. A progress dialog covers the request from onStart to
	 * onFinish.
	 */
	private UpMessageHandler getUpMessageHandler(){
		return new UpMessageHandler() {

			@Override
			public void onStart() {
				dialog.showProgressDialog();
			}

			@Override
			public void onFinish() {
				dialog.dismissProgressDialog();
			}

			@Override
			public void onSuccess(ConsultMessage msg) {
				etMsg.setText("");
				// A reply is kept only if it belongs to this consult. It is appended in memory,
				// written through dbManager and the list scrolls to its last row.
				if (msg != null && msg.getConsultId().equals(consult.getConsultId())) {
					if (messages == null) {
						messages = new ArrayList<ConsultMessage>();
					}
					messages.add(msg);
					dbManager.updateMessage(msg);
					refreshAdapter();
					listView.setSelection(adapter.getCount() - 1);
				}
			}

			@Override
			public void onNetError() {
				Toast.makeText(MessageActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String code) {
				// A "401" code sends the user to LoginActivity. Any other failure code only shows
				// a toast.
				if (code.equals("401")) {
					Toast.makeText(MessageActivity.this, R.string.login_out_time, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(MessageActivity.this, LoginActivity.class));
				} else
					Toast.makeText(MessageActivity.this, "获取病例列表失败，请稍后刷新再试", Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	/**
	 * Animation frame index shared between the timer thread, which advances it, and the UI
	 * runnable, which reads it. Playback resets it to 0 first.
	 */
	int count = 0;

	/**
	 * 语音的点击事件，播放或停止语音
	 * 
	 * @param url
	 *            语音地址
	 * @param view
	 *            播放动画的图片
	 */
	public void voiceOnClick(String url, ImageView view) {
		// Header variant: the same logic as the three-argument form, with type 0, so the voice_p_
		// icon set is used.
		try {
			count = 0;
			// The cache file name is the last path segment of the URL's file part; for
			// ".../voice/abc.amr" it is "abc.amr".
			String fileName = new File(new URL(url).getFile()).getName();
			File voiceFile = FileUtil.getDiskCacheDir(this, RECORD_CACHE_DIR, fileName);
			// A player that exists and is idle starts playback. If it is playing, or null after
			// onStop, the tap stops playback and resets the icon instead.
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				createTimer().schedule(new TimerTask() {
					@Override
					public void run() {
						// count cycles 1, 2, 0 every 500 ms after a 100 ms delay, which updateView
						// shows as frames 1, 2, 3.
						if (count < 2)
							count++;
						else
							count = 0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateView(view, count, 0);
							}
						});
					}
				}, 100, 500);
				if (!voiceFile.exists()) {
					// 如果文件不存在
					downloadVoiceFile(url);
					startPlay(url, view,0);
				} else {
					// 文件存在，使用文件路径打开
					startPlay(voiceFile.getAbsolutePath(), view,0);
				}
			} else {
				if (timer != null) {
					timer.cancel();
					updateView(view, 0, 0);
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
	 * Variant used by the message list. type 1 selects the white_ icons and type 2 the right_
	 * icons; any other value falls back to voice_p_.
	 */
	public void voiceOnClick(String url, ImageView view,int type) {
		try {
			count = 0;
			String fileName = new File(new URL(url).getFile()).getName();
			File voiceFile = FileUtil.getDiskCacheDir(this, RECORD_CACHE_DIR, fileName);
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				createTimer().schedule(new TimerTask() {
					@Override
					public void run() {
						if (count < 2)
							count++;
						else
							count = 0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateView(view, count, type);
							}
						});
					}
				}, 100, 500);
				// An uncached clip starts a background download and is streamed from the URL
				// meanwhile, so a later tap finds the file and plays it locally.
				if (!voiceFile.exists()) {
					// 如果文件不存在
					downloadVoiceFile(url);
					startPlay(url, view,type);
				} else {
					// 文件存在，使用文件路径打开
					startPlay(voiceFile.getAbsolutePath(), view,type);
				}
			} else {
				if (timer != null) {
					timer.cancel();
					updateView(view, 0, type);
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
	 * Fetches a voice clip into the records cache on a background thread. The result is computed
	 * but onPostExecute does nothing with it.
	 */
	class DownLoadTask extends AsyncTask<String, Void, Boolean> {
		private String fileUrl;

		// 后台任务
		@Override
		protected Boolean doInBackground(String... params) {
			fileUrl = params[0];
			return loadFile(fileUrl);
		}

		// UI操作
		@Override
		protected void onPostExecute(Boolean result) {
		}

		/**
		 * Skips the network when the cache file already exists, and returns true. Any exception,
		 * including a bad URL, becomes false.
		 */
		private boolean loadFile(String fileUrl) {
			boolean result;
			try {
				String fileName = new File(new URL(fileUrl).getFile()).getName();
				File file = FileUtil.getDiskCacheDir(MessageActivity.this, RECORD_CACHE_DIR, fileName);
				if (!file.exists()) {
					result = download(fileUrl);
				} else {
					result = true;
				}
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * 下载文件
		 * 
		 * @param fileUrl
		 * @return 是否成功下载文件
		 * @throws Exception
		 */
		private boolean download(String fileUrl) throws Exception {
			HttpURLConnection con = null;
			BufferedOutputStream bos = null;
			BufferedInputStream bis = null;
			File file = null;

			try {
				URL url = new URL(fileUrl);
				con = (HttpURLConnection) url.openConnection();
				// Connect timeout 10 s, read timeout 30 s.
				con.setConnectTimeout(10000);
				con.setReadTimeout(30000);
				con.setDoInput(true);

				bis = new BufferedInputStream(con.getInputStream());

				String fileName = new File(new URL(fileUrl).getFile()).getName();
				file = FileUtil.getDiskCacheDir(MessageActivity.this, RECORD_CACHE_DIR, fileName);
				// Creates the cache directory and the empty file before writing, so the
				// FileOutputStream has a target.
				if (!file.exists()) {
					if (!file.getParentFile().exists())
						file.getParentFile().mkdirs();
					file.createNewFile();
				}
				bos = new BufferedOutputStream(new FileOutputStream(file));
				byte[] buffer = new byte[1024];
				int length;

				// Copies in 1024-byte chunks and flushes after each one, until read returns -1 at
				// end of stream.
				while ((length = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, length);
					bos.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A partly written file is deleted, so a later click does not take it for the cached
				// clip. Failures are rethrown. loadFile then catches them and returns false, and
				// onPostExecute ignores the result.
				if (file != null) {
					file.delete();
				}
				throw new Exception(e);
			} finally {
				try {
					if (bis != null)
						bis.close();
					if (bos != null)
						bos.close();
					if (con != null)
						con.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					throw new Exception(e);
				}
			}
			// Success means the cache file exists once the streams are closed.
			return file != null && file.exists();
		}
	}

	/**
	 * 下载音频文件
	 * 
	 * @param url
	 *            文件下载地址
	 */
	private void downloadVoiceFile(String url) {
		try {
			String fileName = new File(new URL(url).getFile()).getName();
			File file = FileUtil.getDiskCacheDir(this, RECORD_CACHE_DIR, fileName);
			// The task is started only when the clip is not cached yet. It re-checks the cache in
			// loadFile before downloading.
			if (!file.exists()) {
				new DownLoadTask().execute(url);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 录音Button的touch事件，用于操作录音事件，录音、上滑、发送
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 获取到windowLayout的位置
		int[] location = new int[2];
		// The button and popup bounds are read in window coordinates on every event, then compared
		// with the touch point to decide start, cancel or send.
		talkButton.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
		int btn_rc_Y = location[1];
		int btn_rc_X = location[0];
		int[] popwindow_location = new int[2];
		popWindow.getLocationInWindow(popwindow_location);
		int popwindow_Y = popwindow_location[1];
		int popwindow_x = popwindow_location[0];
		if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
			// A press starts recording only inside the talk button's rectangle. Presses elsewhere
			// in state 1 do nothing here.
			if (event.getY() > btn_rc_Y && event.getY() <= btn_rc_Y + talkButton.getHeight() && event.getX() > btn_rc_X
					&& event.getX() <= btn_rc_X + talkButton.getWidth()) {
				talkButton.setBackgroundResource(R.drawable.btn_speak_pressed);
				// 底部布局动态显示
				popWindow.setVisibility(View.VISIBLE);
				// 显示提示文字
				noticeTV.setText(getResources().getString(R.string.cancel_to_record));
				noticeTV.setTextColor(Color.WHITE);
				indicateIV.setImageDrawable(getResources().getDrawable(R.drawable.popup_recording0));

				// 录音时间不能本表示式少于1秒，提示语音过短
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isShort) {
							noticeTV.setText(getResources().getString(R.string.voice_is_short));
							indicateIV.setImageDrawable(getResources().getDrawable(R.drawable.voice_to_short));
						}
					}
				}, 300);

				// 按下的时间，和up时间做比较
				startVoiceT = System.currentTimeMillis();
				// The clip is named with a millisecond timestamp (yyyyMMddHHmmssSSS, 17 digits)
				// plus ".amr" inside the records cache.
				String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(System.currentTimeMillis()))
						+ ".amr";
				voiceFile = FileUtil.getDiskCacheDir(this, RECORD_CACHE_DIR, fileName);
				Log.i("ymkd", "dir : " + voiceFile.getAbsolutePath());
				// 模式和麦克风
				recorder = new MediaRecorder();
				// Android requires this order: audio source, then output format, then encoder and
				// output file, and only then prepare.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// 存放格式
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				// 编码
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// 指定存放路径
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

					// 显示话筒
					mHandler.postDelayed(mPollTask, POLL_INTERVAL);
					// The state moves to 2 only after prepare() and start() succeed. If either
					// throws, the state stays 1 and the next ACTION_UP does nothing.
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
			// Releasing over the popup cancels the recording: the recorder stops, the file is
			// deleted and nothing is sent.
			if (event.getY() >= popwindow_Y && event.getY() <= popwindow_Y + popWindow.getHeight() && event.getX() >= popwindow_x
					&& event.getX() <= popwindow_x + popWindow.getWidth()) {
				noticeTV.setText(getResources().getString(R.string.cancel_to_send));
				noticeTV.setTextColor(Color.RED);
				indicateIV.setImageDrawable(getResources().getDrawable(R.drawable.popup_recording0));

				flag = 1;
				stop();
				if (voiceFile != null && voiceFile.exists()) {
					voiceFile.delete();
				}
				popWindow.setVisibility(View.GONE);
			} else {
				endVoiceT = System.currentTimeMillis();
				flag = 1;

				// A recording under 1000 ms is discarded. The file is deleted and nothing is sent.
				// The popup hides after 2000 ms, and isShort is cleared at the same moment.
				if (endVoiceT - startVoiceT < 1000) {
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
					return false;
				}

				noticeTV.setTextColor(Color.WHITE);
				popWindow.setVisibility(View.GONE);
				stop();
				int length = 0;
				if (voiceFile != null) {
					// Reads the clip length with a throwaway player: getDuration in ms divided by
					// 1000 truncates, so 4700 ms gives 4. If prepare fails, length stays 0 and the
					// clip is still sent.
					MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(voiceFile.getAbsolutePath());
						mp.prepare();
						length = mp.getDuration() / 1000;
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
					// The upload carries the file as "audio", the whole-second length and the
					// consult id. It uses the same handler as text, so the reply is appended the
					// same way.
					params.put("audio", voiceFile);
					params.put("voice_length", length+"");
					params.put("cid", consult.getConsultId()+"");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				client.sendMessage(params, getUpMessageHandler());
			}
		}
		// 手指向上偏移，改变提示状态
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getY() >= popwindow_Y && event.getY() <= popwindow_Y + popWindow.getHeight() && event.getX() >= popwindow_x
					&& event.getX() <= popwindow_x + popWindow.getWidth()) {
				noticeTV.setText(getResources().getString(R.string.cancel_to_send));
				noticeTV.setTextColor(Color.RED);
			} else {
				noticeTV.setTextColor(Color.WHITE);
				noticeTV.setText(getResources().getString(R.string.cancel_to_record));
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Scales the recorder's peak amplitude (0 to 32767) to about 0 to 12.1. For example 13500
	 * gives 5.0.
	 */
	public double getAmplitude() {
		if (recorder != null) {
			return (recorder.getMaxAmplitude()) / 2700.0;
		} else {
			return 0;
		}
	}

	/**
	 * Truncates the level to pick a meter image: 0–3, 4–7 and 8–11 give recording1, 2 and 3.
	 * Anything else, such as 12 at full scale, gives recording0.
	 */
	private void updateDisplay(double signalEMA) {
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

	private Runnable mSleepTask = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			double amp = getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}

	};

	/**
	 * 停止录音
	 */
	private void stop() {
		// Removing the meter callback first stops mPollTask from reading a recorder that is about
		// to be released.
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
		// The player and sensor are set up in every onResume, because onStop releases the player
		// and onPause unregisters the sensor.
		initMediaPlayer();
	}
	
	private void initMediaPlayer() {
		// Saves the current audio mode before forcing normal mode. onPause restores it.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager)  getSystemService(Context.SENSOR_SERVICE);
		//距离感应传感器
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		//获得当前audiomanager的播放模式
		mode = audioManager.getMode(); 
		// 设置声音的模式为普通模式
		audioManager.setMode(AudioManager.MODE_NORMAL); 
		// 注册传感器监听事件
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		// 初始化 mediaplayer
		if (mediaPlayer != null) {
			// Any earlier player is reset and released before a fresh one replaces it.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
	}

	// 控制播放时动画的执行次数
	private Timer timer;

	/**
	 * Each playback gets a new daemon timer, stored in the field so stop, completion and onPause
	 * can cancel it.
	 */
	private Timer createTimer() {
		timer = new Timer(true);
		return timer;
	}

	// 根据次数改变声音播放时图片的改变
	private void updateView(ImageView view, int count, int type) {
		// Frame 0 and frame 3 show the same image; the timer only produces 0 to 2. The type picks
		// the icon set.
		switch (count) {
		case 0:
			switch (type) {
			case 1:
				view.setImageResource(R.drawable.white_voice_3);
				break;
			case 2:
				view.setImageResource(R.drawable.right_voice_3);
				break;
			default:
				view.setImageResource(R.drawable.voice_p_3);
				break;
			}
			break;
		case 1:
			switch (type) {
			case 1:
				view.setImageResource(R.drawable.white_voice_1);
				break;
			case 2:
				view.setImageResource(R.drawable.right_voice_1);
				break;
			default:
				view.setImageResource(R.drawable.voice_p_1);
				break;
			}
			break;
		case 2:
			switch (type) {
			case 1:
				view.setImageResource(R.drawable.white_voice_2);
				break;
			case 2:
				view.setImageResource(R.drawable.right_voice_2);
				break;
			default:
				view.setImageResource(R.drawable.voice_p_2);
				break;
			}
			break;
		case 3:
			switch (type) {
			case 1:
				view.setImageResource(R.drawable.white_voice_3);
				break;
			case 2:
				view.setImageResource(R.drawable.right_voice_3);
				break;
			default:
				view.setImageResource(R.drawable.voice_p_3);
				break;
			}
			break;
		}
	}

	/**
	 * 开始播放音频文件
	 * 
	 * @param url
	 *            音频文件的路径
	 * @throws Exception
	 */
	private void startPlay(String url, final ImageView v, int type) throws Exception {
		// On completion the animation timer is cancelled and the icon returns to its resting frame
		// 3 for the given type.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					mediaPlayer.stop();
				if (timer != null) {
					timer.cancel();
					switch (type) {
					case 1:
						v.setImageResource(R.drawable.white_voice_3);
						break;
					case 2:
						v.setImageResource(R.drawable.right_voice_3);
						break;
					default:
						v.setImageResource(R.drawable.voice_p_3);
						break;
					}
				}
			}
		});

		// Reset returns the shared player to idle, so a new data source can be set after an
		// earlier clip.
		mediaPlayer.reset();

		// Both branches are the same: URLs and local paths go through the same setDataSource and
		// synchronous prepare, whose failures reach voiceOnClick's catch.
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

	/**
	 * 停止播放
	 */
	private void stopPlay() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float range = event.values[0];
		// A reading equal to the sensor's maximum range counts as far from the ear and selects
		// normal mode. Any smaller reading selects in-call mode, which routes sound to the
		// earpiece.
		if (range == mSensor.getMaximumRange()) {// 远离耳朵
			// 使用扬声器
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			// 靠近耳朵，使用听筒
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
		
		unregisterReceiver(mDataChangedReceiver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		destroyPlay();
	}
	
	/**
	 * Releases the shared player and nulls it, so voiceOnClick treats taps as stop until onResume
	 * creates a new one.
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
		super.onPause();
		// Leaving the screen stops playback and the icon animation.
		stopPlay();
		if (timer != null) {
			timer.cancel();
		}
		// A recording still held is dropped; the next press starts a new one.
		if (flag == 2) {
			flag = 1;
			talkButton.setBackgroundResource(R.drawable.btn_speak_default);
			stop();
			voiceFile.delete();
			popWindow.setVisibility(View.GONE);
		}
		// Unregisters the proximity listener and restores the audio mode saved in initMediaPlayer.
		if(mSensorManager != null)
			mSensorManager.unregisterListener(this);
		if(audioManager != null)
			audioManager.setMode(mode);
	}
	
	/**
	 * 接收广播，更新列表
	 */
	private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("consultId");
			Log.i("xbb_tag", "consultId : "+id);
			// The history is reloaded only for a broadcast naming this consult. The list is still
			// refreshed and scrolled to the end for any broadcast.
			if(consult.getConsultId().equals(id)){
				messages = dbManager.getMessagesById(id);
			}
			if(messages == null){
				messages = new ArrayList<ConsultMessage>();
			}
			
			refreshAdapter();
			listView.setSelection(adapter.getCount() - 1);
		}
	};
}
