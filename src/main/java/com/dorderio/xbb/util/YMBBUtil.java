/*
 * Decodes image files scaled down to fit a box and parses date-time text. parserTime and
 * getHourTime share one parse step that turns null input, a bad pattern or text that does not
 * match into null.
 */
package com.dorderio.xbb.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 图片压缩和时间解析
 */
public class YMBBUtil {

	/**
	 * 按尺寸压缩读取图片：用 inSampleSize 缩小，使宽不超过 width、高不超过 height
	 * （原图较小时不放大）。读取失败时为 null。
	 */
	public static Bitmap compressBySize(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int srcWidth = options.outWidth;
		int srcHeight = options.outHeight;
		// A missing or undecodable file leaves outWidth and outHeight at -1, which gives null
		// here.
		if (srcWidth <= 0 || srcHeight <= 0) {
			return null;
		}
		// 解码器只用 2 的幂作倍数，这里直接取 2 的幂，保证宽高都不超过界限
		int sample = 1;
		// A zero or negative bound turns scaling off, so the image is decoded at full size.
		if (width > 0 && height > 0) {
			// Division rounds up so an odd size is not undercounted. For 4000x3000 into 1080x1920,
			// sample 1 gives 4000 wide and sample 2 gives 2000, both too wide; sample 4 gives 1000
			// and 750, which fit, so sample is 4.
			while ((srcWidth + sample - 1) / sample > width
					|| (srcHeight + sample - 1) / sample > height) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 按 pattern 解析时间，失败时为 null
	 */
	public static Calendar parserTime(String time, String pattern) {
		Date date = parse(time, pattern);
		if (date == null) {
			return null;
		}
		// Both the parse and this Calendar use the device's default time zone, so the fields read
		// back match the text.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * 按 pattern 解析时间，返回精确到分钟的 "yyyy-MM-dd HH:mm"，失败时为 null
	 */
	public static String getHourTime(String time, String pattern) {
		Date date = parse(time, pattern);
		if (date == null) {
			return null;
		}
		// Seconds are dropped, not rounded, so 10:20:59 becomes 10:20.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	private static Date parse(String time, String pattern) {
		if (time == null || pattern == null) {
			return null;
		}
		try {
			// Locale.CHINA fixes month and weekday names whatever the device locale. The format is
			// lenient, so a month of 13 rolls into the next year instead of failing, and text
			// after a full match is ignored.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(time.trim());
		} catch (ParseException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
