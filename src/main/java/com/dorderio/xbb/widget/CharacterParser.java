package com.dorderio.xbb.widget;

import java.io.UnsupportedEncodingException;

/**
 * 汉字转换成拼音的类
 * <p>
 * Works on the GB2312 code of each character. The 3755 level-1 characters of GB2312 (区 16 to 55)
 * are sorted by pinyin, so the first code of each initial letter is enough to find the initial of
 * any of them. getSpelling gives one upper-case letter per Chinese character, for example
 * "北京协和医院" gives "BJXHYY". Every other character is kept as it is, so "301医院" gives
 * "301YY". Level-2 characters (区 56 to 87, sorted by radical) and characters GB2312 does not have
 * are kept unchanged too.
 */
public class CharacterParser {

	/**
	 * 区位码 (area * 100 + position) of the first level-1 character of each initial below, plus
	 * the first code past level 1 (5590). For example, 1601 is 啊 (a) and 1637 is 芭 (b).
	 */
	private static final int[] SEC_POS_VALUE = { 1601, 1637, 1833, 2078, 2274,
			2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858,
			4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };

	/**
	 * No syllable of Mandarin starts with i, u or v, so these 23 letters cover level 1.
	 */
	private static final char[] FIRST_LETTER = { 'A', 'B', 'C', 'D', 'E', 'F',
			'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W',
			'X', 'Y', 'Z' };

	/**
	 * Words whose first character is read differently from the reading it is sorted under in
	 * GB2312 (重 is sorted under zhong, but 重庆 is Chongqing).
	 */
	private static final String[][] PHRASES = { { "重庆", "CQ" } };

	private static CharacterParser characterParser = new CharacterParser();

	public static CharacterParser getInstance() {
		return characterParser;
	}

	private CharacterParser() {
	}

	/**
	 * The upper-case initial of a level-1 GB2312 character, or 0 when the character is not one.
	 */
	private char convert(char ch) {
		// ASCII never maps to a level-1 character; this also skips the encoding for most names.
		if (ch < 0x80) {
			return 0;
		}
		byte[] bytes;
		try {
			bytes = String.valueOf(ch).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
		// A character GB2312 cannot encode becomes a single '?'.
		if (bytes.length != 2) {
			return 0;
		}
		int area = (bytes[0] & 0xff) - 0xa0;
		int pos = (bytes[1] & 0xff) - 0xa0;
		int code = area * 100 + pos;
		if (code < SEC_POS_VALUE[0] || code >= SEC_POS_VALUE[SEC_POS_VALUE.length - 1]) {
			return 0;
		}
		for (int i = 0; i < FIRST_LETTER.length; i++) {
			if (code >= SEC_POS_VALUE[i] && code < SEC_POS_VALUE[i + 1]) {
				return FIRST_LETTER[i];
			}
		}
		return 0;
	}

	/**
	 * 汉字转换成拼音（每个汉字取拼音首字母，其余字符原样保留）
	 * <p>
	 * Callers take substring(0, 1) of the result, so it is never empty: a null or empty text gives
	 * "#", the index the callers use for names that do not start with a letter.
	 */
	public String getSpelling(String chs) {
		if (chs == null || chs.length() == 0) {
			return "#";
		}
		StringBuilder buffer = new StringBuilder();
		int i = 0;
		while (i < chs.length()) {
			boolean matched = false;
			for (String[] phrase : PHRASES) {
				if (chs.startsWith(phrase[0], i)) {
					buffer.append(phrase[1]);
					i += phrase[0].length();
					matched = true;
					break;
				}
			}
			if (matched) {
				continue;
			}
			char ch = chs.charAt(i);
			char letter = convert(ch);
			buffer.append(letter != 0 ? letter : ch);
			i++;
		}
		return buffer.toString();
	}
}
