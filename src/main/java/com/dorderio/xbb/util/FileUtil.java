/*
 * Builds disk cache paths and deletes directory trees. getDiskCacheDir joins the root from
 * getDiskCacheDirPath, a subfolder and a file name without touching the disk. deleteDirectory
 * walks a tree depth first, deleting files before the folders that hold them.
 */
package com.dorderio.xbb.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 磁盘缓存目录和文件操作
 */
public class FileUtil {

	/**
	 * 缓存目录下 dir 子目录里的文件 fileName。只给出路径，目录和文件由调用者创建。
	 */
	public static File getDiskCacheDir(Context context, String dir, String fileName) {
		return new File(getDiskCacheDirPath(context) + File.separator + dir, fileName);
	}

	/**
	 * 缓存根目录：外部存储可用时为应用的外部缓存目录，否则为内部缓存目录
	 */
	public static String getDiskCacheDirPath(Context context) {
		File cacheDir = null;
		// External cache is tried when storage is mounted or is built in.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			cacheDir = context.getExternalCacheDir();
		}
		// getExternalCacheDir can still return null, for example when the storage is not
		// available, and the internal cache is used then.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return cacheDir.getPath();
	}

	/**
	 * 删除目录及其下所有文件。目录不存在时返回 false。
	 */
	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			return false;
		}
		return deleteRecursively(dir);
	}

	private static boolean deleteRecursively(File file) {
		boolean ok = true;
		// listFiles returns null for a folder it cannot read. The loop is then skipped, and the
		// final delete fails if anything is left inside.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// &= keeps going after a failure, so as much as possible is removed and false
					// is reported at the end.
					ok &= deleteRecursively(child);
				} else {
					ok &= child.delete();
				}
			}
		}
		// A folder can be deleted only once it is empty, so its children are handled first and the
		// folder itself last.
		return file.delete() && ok;
	}
}
