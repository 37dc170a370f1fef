package com.dorderio.xbb;

import android.os.Environment;

import java.io.File;

/**
 * 常量
 */
public class Constant {
	/**
	 * 新版本安装包的下载位置。CustomApplication 启动时改为应用自己的外部文件目录
	 * (没有外部存储时为 files 目录) 下的 Download/xbb.apk。
	 */
	public static String APK_PATH = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
			"xbb.apk").getAbsolutePath();
}
