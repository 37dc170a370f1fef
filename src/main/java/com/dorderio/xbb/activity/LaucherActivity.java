/*
 * Runs the launch screen. Two seconds after creation it opens LoadActivity on top, starts
 * ReasonService and MessageService, and asks the server whether a newer version exists. With no
 * update or a failed check, MainActivity opens after a second; an optional update offers skip or
 * install, and a forced update offers quit or install. Installing needs mounted external storage
 * with at least 100 MB free. It then downloads the package under a horizontal progress dialog and
 * hands a file whose package name and signatures match this app to the system installer. Skips,
 * failed checks, failed downloads and mismatches end in mainRunnable, while quitting the forced
 * dialog only finishes.
 */
package com.dorderio.xbb.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.dorderio.xbb.Constant;
import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;
import com.dorderio.xbb.handler.VersionHandler;
import com.dorderio.xbb.model.Version;
import com.dorderio.xbb.service.MessageService;
import com.dorderio.xbb.service.ReasonService;
import com.dorderio.xbb.util.StoreUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;

public class LaucherActivity extends BaseActivity {
	/**
	 * Created with the activity, so the runnables posted here run on the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Download progress dialog, null until initRunnable creates it.
	 */
	private ProgressDialog pbar;
	private Runnable initRunnable = new Runnable() {
		
		@Override
		public void run() {
			// LoadActivity is started before the version check, so it sits above this screen while
			// the check runs. pbar is made before checkUpdate because the install path of either
			// update dialog uses it.
			startLoadAct();
			pbar  = new ProgressDialog(LaucherActivity.this);
			checkUpdate(true);
			startService(new Intent(LaucherActivity.this, ReasonService.class));
			startService(new Intent(LaucherActivity.this, MessageService.class));
		}
	};
	
	/**
	 * Shared exit to the main screen; finish() removes the launcher so Back does not return to it.
	 */
	private Runnable mainRunnable = new Runnable() {
		
		@Override
		public void run() {
			startActivity(new Intent(LaucherActivity.this, MainActivity.class));
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.laucher);
		handler.postDelayed(initRunnable, 2*1000);
	}
	
	@Override
	protected void onResume() {
		Log.i("xbb_tag", "LaucherActivity onResume");
		super.onResume();
	}
	
	private void startLoadAct(){
		 startActivity(new Intent(this, LoadActivity.class));
	}
	
	//检查升级接口
	private void checkUpdate(boolean first){
		// first is passed on to the handler so that only the first net error triggers a retry. The
		// channel is sent only while StoreUtils.getFirst reads "0", and each successful answer
		// calls StoreUtils.setFirst.
		RequestParams params = new RequestParams();
		Log.i("ymkd", CustomApplication.versionName);
		params.add("client_version", CustomApplication.versionName);
		if(StoreUtils.getFirst(prefs).equals("0")){
			params.add("channel",CustomApplication.CHANNEL);
		}
		client.checkVersion(params, getVersionHandler(first));
	}
	
	//弹出更新确认框
		private void showUpdateDialog(final Version version){
			// The right-hand label becomes the negative button, which opens the main screen at
			// once; the positive "立即更新" button starts the install path.
			showDialog("版本更新",version.getNewFeatures(),"遗憾错过","立即更新",new DialogHandler() {
				@Override
				public void fun() {
					handler.postDelayed(mainRunnable, 0);
				}
			}, new DialogHandler() {
				@Override
				public void fun() {
					predownloadapk(version);
				}
			});
		}
		
		//强制更新确认框
		private void showFinalUpdateDialog(final Version version){
			// Same button layout, but the negative button finishes the launcher without opening
			// MainActivity.
			showFinalDialog("版本更新", version.getNewFeatures(), "退出应用", "立即更新", new DialogHandler() {
				@Override
				public void fun() {
					finish();
				}
			}, new DialogHandler() {
				
				@Override
				public void fun() {
					predownloadapk(version);
				}
			});
		}
		
		/**
		 * rightButton maps to the negative button and leftButton to the positive one. With no
		 * rightButton, a single positive button is shown; with both, both are shown; a non-null
		 * rightButton with a null leftButton shows nothing. The dialog cannot be cancelled, so a
		 * button handler is the only way on.
		 */
		private void showDialog(String title,String content,String rightButton,String leftButton,
				final DialogHandler Rhandler,final DialogHandler Lhandler){
			if(rightButton == null){
				new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(content)
				.setCancelable(false)
				.setPositiveButton(leftButton,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if(Lhandler != null){
							Lhandler.fun();
						}
					}
				})
				.show();
			}else {
				if(leftButton != null && rightButton != null){
					new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(content)
					.setCancelable(false)
					.setPositiveButton(leftButton,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Lhandler.fun();
						}
					})
					.setNegativeButton(rightButton, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int whichButton){
							dialog.dismiss();
							if(Rhandler != null){
								Rhandler.fun();
							}
						}
					})
					.show();
				}
			}
		}
		
		/**
		 * Builds the same dialog as showDialog with the same button rules; only the forced update
		 * path uses it.
		 */
		private void showFinalDialog(String title,String content,String rightButton,String leftButton,
				final DialogHandler Rhandler,final DialogHandler Lhandler){
			if(rightButton == null){
				new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(content)
				.setCancelable(false)
				.setPositiveButton(leftButton,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if(Lhandler != null){
							Lhandler.fun();
						}
					}
				})
				.show();
			}else {
				if(leftButton != null && rightButton != null){
					new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(content)
					.setCancelable(false)
					.setPositiveButton(leftButton,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Lhandler.fun();
						}
					})
					.setNegativeButton(rightButton, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int whichButton){
							dialog.dismiss();
							if(Rhandler != null){
								Rhandler.fun();
							}
						}
					})
					.show();
				}
			}
		}
		
		private void predownloadapk(Version version){
			// Without mounted external storage, or with under 100 MB free, the update is dropped
			// with a toast and the main screen opens.
			boolean hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if(!hasSD){
				Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
				handler.postDelayed(mainRunnable, 0);
			}else{
				//确定SDCARD空间是否足够
				if (getUsableStorage() < 100) {
					Toast.makeText(this, R.string.up_sdcard, Toast.LENGTH_SHORT).show();
					handler.postDelayed(mainRunnable, 0);
				} else {
					downloadapk(version);
				}
			}
		}
		
		private void downloadapk(Version version){
			pbar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条的形式为水平进度条
			pbar.setTitle("下载示例应用");// 设置标题
			pbar.setMessage("正在下载中，请稍后...");
			pbar.setCancelable(false);// 设置是否可以通过点击Back键取消
			pbar.setMax(100);
			pbar.setProgress(0); // 设置进度的默认值
			
			// The dialog is shown before the download starts, so onLoading has a visible bar to
			// move.
			pbar.show();

	        startDownload(version);
		}
		
		private void startDownload(final Version version){
			// A file left at APK_PATH is deleted first, so it is not mixed up with the new
			// download.
			File file = new File(Constant.APK_PATH);
			if(file.exists()){
				file.delete();
			}
			HttpUtils http = new HttpUtils();
			// onLoading moves the bar directly. onSuccess hands over to myHandler with what set to
			// 1, which sets the bar to 100 and starts the package check.
			http.download(version.getDownloadUrl(), Constant.APK_PATH, false, true, new RequestCallBack<File>() {

				@Override
				public void onStart() {
					Log.i("ymkd", "http.download : onStart");
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					pbar.setProgress(getPercent(current,total));
				}

		
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					Message msg = Message.obtain(myHandler);
					msg.what = 1;
					myHandler.sendMessage(msg);
				}

				
				@Override
				public void onFailure(HttpException error, String msg) {
					Log.i("ymkd", "http.download : onFailure : "+msg);
					// A failed download closes the dialog and goes on to the main screen without
					// retrying.
					pbar.dismiss();
					handler.postDelayed(mainRunnable, 0);
				}
				
			});
		}
		
		/**
		 * Turns current and total bytes into a whole percentage rounded half up: 512 of 2,048
		 * gives 25, and 25 of 200 gives 12.5, which becomes 13.
		 */
		private int getPercent(long x,long y){
			double baiy =x*1.0;
			double baiz =y*1.0;
			double fen = baiy/baiz;
			double percent = fen*100;
			//将bai四舍五入,保留0位小数
			BigDecimal bai = new BigDecimal(percent).setScale(0, BigDecimal.ROUND_HALF_UP);
			return bai.intValue();
		}
		
		/**
		 * Multiplies available blocks by block size and divides twice by 1024 to get megabytes. It
		 * returns -1 when storage is not mounted, which also fails the 100 MB check.
		 */
		private static long getUsableStorage() {
	        long blockSize;
	        long availableBlocks;
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            File pathFile = Environment.getExternalStorageDirectory();
	            StatFs statfs = new StatFs(pathFile.getPath());
	            availableBlocks = statfs.getAvailableBlocks();
	            blockSize = statfs.getBlockSize();
	        } else {
	            return -1;
	        }
	        return (availableBlocks * blockSize) / 1024 / 1024;
	    }
		
		  // 更换启动APK
	    private void replaceLaunchApk(String apkpath) {
	        // A package that fails the check is deleted and the flow goes on to the main screen. A
	        // matching one is opened with the package-archive MIME type so the system installer
	        // takes over, and the launcher finishes. If no file exists, nothing happens.
	        File file = new File(apkpath);
	        if (file.exists()) {
	            if (!isSignedAsThisApp(apkpath)) {
	                file.delete();
	                pbar.dismiss();
	                Toast.makeText(this, "安装包校验失败", Toast.LENGTH_SHORT).show();
	                handler.postDelayed(mainRunnable, 0);
	                return;
	            }
	            Intent intent = new Intent();
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            intent.setAction(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
	            startActivity(intent);
	            finish();
	        }
	    }

	    // 安装包须与当前应用同包名、同签名
	    private boolean isSignedAsThisApp(String apkpath) {
	        try {
	            // Compares the downloaded archive with the installed app: the package names must
	            // match, and Arrays.equals needs the same signatures in the same order. Missing
	            // archive info, an empty signature list or a failed lookup all count as a
	            // mismatch.
	            PackageManager pm = getPackageManager();
	            PackageInfo archive = pm.getPackageArchiveInfo(apkpath, PackageManager.GET_SIGNATURES);
	            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	            if (archive == null || archive.signatures == null || archive.signatures.length == 0
	                    || installed.signatures == null) {
	                return false;
	            }
	            return getPackageName().equals(archive.packageName)
	                    && Arrays.equals(archive.signatures, installed.signatures);
	        } catch (PackageManager.NameNotFoundException e) {
	            return false;
	        }
	    }
		
		//获取版本返回
		private VersionHandler getVersionHandler(final boolean first){
			return new VersionHandler() {
				@Override
				public void onSuccess(Version version) {
					// Status 1 offers an optional update, 2 a forced one, and any other value goes
					// to the main screen after a second.
					switch (version.getStatus()) {
					case 1:
						showUpdateDialog(version);
						break;
					case 2:
						showFinalUpdateDialog(version);
						break;
					default:
						handler.postDelayed(mainRunnable, 1000);
						break;
					}
					// Runs whichever branch was taken, because the dialogs and postDelayed return
					// at once.
					StoreUtils.setFirst(prefs);
				}
				
				@Override
				public void onNetError() {
					// The first net error retries once; the retry's own answer opens the main screen.
					if(first){
						Toast.makeText(LaucherActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
						checkUpdate(false);
					}else{
						handler.postDelayed(mainRunnable, 1000);
					}
				}
				
				@Override
				public void onFailure(String code) {
					Log.i("ymkd", "获取版本更新失败");
					// A failure code is not retried, unlike the first net error.
					handler.postDelayed(mainRunnable, 1000);
				}	
			};
		}
	
	/**
	 * One callback per dialog button.
	 */
	private interface DialogHandler{
		void fun();
	}
	
	/**
	 * As a field it is built on the main thread, so a finished download reaches pbar and the
	 * installer through the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pbar.setProgress(100);
				replaceLaunchApk(Constant.APK_PATH);
				break;
			default:
				break;
			}
		}
	}
	private MyHandler myHandler = new MyHandler();  
}
