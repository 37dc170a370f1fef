/*
 * Fills the static fields that the rest of the app reads, in onCreate, which Android runs before
 * any activity of the process starts. It reads the version, device id and channel, moves
 * Constant.APK_PATH into the app's own download folder, and finally restores the saved user that
 * ApiClient sends as sess_id.
 */
package com.dorderio.xbb;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.dorderio.xbb.model.User;
import com.dorderio.xbb.util.StoreUtils;
import com.dorderio.xbb.util.XBBUtil;

import java.io.File;

/**
 * 应用全局状态：当前登录用户、设备号、版本名、渠道号。
 */
public class CustomApplication extends Application {
	/** 当前登录用户，未登录为 null */
	public static User user;
	/** 设备标识 (ANDROID_ID) */
	public static String deviceId;
	/** 当前版本名 */
	public static String versionName;
	/** 渠道号，来自 manifest 的 meta-data CHANNEL */
	public static String CHANNEL;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// versionName stays null when this fails.
			Log.e("xbb_tag", "CustomApplication--NameNotFoundException");
		}
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		CHANNEL = XBBUtil.getChannelCode(this);
		// 安装包下载到应用自己的目录，不需要存储权限
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// getExternalFilesDir returns null when shared storage is unavailable; the fallback is a
		// Download folder inside the internal files directory.
		if (dir == null) {
			dir = new File(getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
		}
		dir.mkdirs();
		Constant.APK_PATH = new File(dir, "xbb.apk").getAbsolutePath();
		// 恢复上次登录的用户
		user = StoreUtils.getUser(PreferenceManager.getDefaultSharedPreferences(this));
	}
}
