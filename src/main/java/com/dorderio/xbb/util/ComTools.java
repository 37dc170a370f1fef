/*
 * Stores downloaded bitmaps on disk and reads them back. saveBitmap2 writes a PNG, and isFileExist
 * and getBitmap2 check for and decode that file. All three reach the same path through
 * getImageFile, which strips Volley's size prefix from the key and names the file by the MD5 hex
 * of what remains, in the images folder under FileUtil's cache root.
 */
package com.dorderio.xbb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 网络图片的本地缓存：按 url 存到缓存目录 images 下，文件名为 url 的 MD5。
 */
public class ComTools {
	private static final String IMAGE_CACHE_DIR = "images";

	/**
	 * 把图片写入 url 对应的缓存文件。Volley ImageLoader 交给缓存的 key 前面带有
	 * "#W<宽>#H<高>#S<缩放>"，这里去掉，使同一个 url 总对应同一个文件。
	 */
	public static void saveBitmap2(Bitmap bitmap, String url, Context context) {
		// Returns without writing on any null argument, so a caller can pass what it gets.
		if (bitmap == null || url == null || context == null) {
			return;
		}
		File file = getImageFile(url, context);
		File dir = file.getParentFile();
		// If the folder is absent and mkdirs fails, for example on storage that cannot be written,
		// the bitmap is not saved and nothing is reported.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		// 先写临时文件再改名，读的一方不会读到写了一半的文件
		File tmp = new File(dir, file.getName() + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			// The quality argument is ignored for lossless PNG. The file is a re-encoding of the
			// decoded bitmap, not the downloaded bytes, and it can be larger.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			// Closing before the rename ensures every byte is written. Setting out to null then
			// keeps finally from closing it again.
			out.close();
			out = null;
			// A failed compress or rename deletes the temporary file, so no .tmp file is left
			// behind.
			if (!ok || !tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (IOException e) {
			Log.e("xbb_tag", "ComTools--saveBitmap2--IOException");
			tmp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * url 对应的图片是否已存到本地
	 */
	public static boolean isFileExist(String url, Context context) {
		if (url == null || context == null) {
			return false;
		}
		File file = getImageFile(url, context);
		// A zero-length file counts as absent, so an empty leftover is never handed to the
		// decoder.
		return file.isFile() && file.length() > 0;
	}

	/**
	 * 解码本地保存的图片，sampleSize 为缩小倍数；没有或解码失败时为 null
	 */
	public static Bitmap getBitmap2(String url, Context context, int sampleSize) {
		if (!isFileExist(url, context)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Values below 1 mean full size. The decoder rounds other values down to a power of two,
		// so 3 decodes like 2.
		options.inSampleSize = sampleSize < 1 ? 1 : sampleSize;
		return BitmapFactory.decodeFile(getImageFile(url, context).getPath(), options);
	}

	private static File getImageFile(String url, Context context) {
		// Only a prefix at the very start is removed: "#W200#H100#S3pic" and "#W0#H0pic" both
		// become "pic", and a plain address is unchanged.
		String key = url.replaceFirst("^#W-?\\d+#H-?\\d+(#S\\d+)?", "");
		return FileUtil.getDiskCacheDir(context, IMAGE_CACHE_DIR, md5(key));
	}

	private static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Each of the 16 bytes becomes two lowercase hex digits, so the name is always 32
			// characters.
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The Java platform requires MD5 and UTF-8, so these fallbacks should not run. If one
			// did, the name would be the decimal hashCode, which can start with '-'.
			return String.valueOf(s.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return String.valueOf(s.hashCode());
		}
	}
}
