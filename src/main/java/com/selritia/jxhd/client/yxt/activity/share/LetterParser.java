/*
 * Matches names against a lowercase keyword, either directly or through a string of pinyin
 * initials. Initials come from each character's two-byte GBK code, found by scanning a table of
 * start codes parallel to LETTERS. A few surname readings override the first character, and
 * results are cached per name.
 */
package com.selritia.jxhd.client.yxt.activity.share;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * 按拼音首字母查找姓名：setKeyword 设定关键字后，alphaMatch(姓名) 在姓名含有关键字、
 * 或姓名的拼音首字母串（如“张三”→“zs”）含有关键字时为 true。
 * <p>
 * 首字母由汉字的 GB2312 编码查表得到：一级汉字（3755 个常用字）按拼音排列，每个字母从哪个编码开始是固定的。
 * 二级汉字和其他字符原样保留（小写）。
 */
public class LetterParser {

	/** 一级汉字中各字母第一个字的编码（高字节 * 256 + 低字节） */
	private static final int[] LETTER_START = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2,
			0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
			0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1 };
	/**
	 * Parallel to LETTER_START: both hold 23 entries, and index i gives the letter for codes from
	 * LETTER_START[i] up to the next start.
	 */
	private static final char[] LETTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
			'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };
	/** 一级汉字最后一个字的编码 */
	private static final int LEVEL1_END = 0xD7F9;

	/** 作姓时读音特殊的常见字（只用于第一个字） */
	private static final HashMap<Character, Character> SURNAME_LETTER = new HashMap<Character, Character>();
	static {
		SURNAME_LETTER.put('曾', 'z');
		SURNAME_LETTER.put('单', 's');
		SURNAME_LETTER.put('解', 'x');
		SURNAME_LETTER.put('仇', 'q');
		SURNAME_LETTER.put('查', 'z');
		SURNAME_LETTER.put('翟', 'z');
		SURNAME_LETTER.put('朴', 'p');
		SURNAME_LETTER.put('区', 'o');
	}

	private String keyword = "";
	/** 姓名 → 首字母串 */
	private final HashMap<String, String> cache = new HashMap<String, String>();

	/**
	 * 设定关键字（调用方一般已转成小写）
	 */
	public void setKeyword(String keyword) {
		// Trimmed and lowercased so alphaMatch can compare the keyword with lowercased names and
		// initials; null becomes empty, which matches every name.
		this.keyword = keyword == null ? "" : keyword.trim().toLowerCase();
	}

	public String getKeyword() {
		return keyword;
	}

	/**
	 * 姓名是否与关键字相符：关键字为空时都相符；否则姓名本身或其拼音首字母串含有关键字
	 */
	public boolean alphaMatch(String name) {
		if (keyword.length() == 0) {
			return true;
		}
		if (name == null) {
			return false;
		}
		if (name.toLowerCase().contains(keyword)) {
			return true;
		}
		// Initials depend only on the name, so the cache stays valid across keyword changes and
		// grows with each distinct name until clear.
		String initials = cache.get(name);
		if (initials == null) {
			initials = getInitials(name);
			cache.put(name, initials);
		}
		// Example: the keyword zs is not found in the name 张三 itself, but it matches the initials
		// zs.
		return initials.contains(keyword);
	}

	/**
	 * 是否全是数字（按号码查找）
	 */
	public boolean isNumeric(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 号码中是否含有 number
	 */
	public boolean numberMatch(String phone, String number) {
		return phone != null && number != null && phone.contains(number);
	}

	/**
	 * 清除关键字和缓存
	 */
	public void clear() {
		keyword = "";
		cache.clear();
	}

	/**
	 * 拼音首字母串：汉字换成首字母，其他字符小写保留。如“王小明”→“wxm”，“Tom李”→“toml”
	 */
	public static String getInitials(String name) {
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// The surname table is consulted only at index 0; later characters always go through
			// getFirstLetter.
			Character surname = i == 0 ? SURNAME_LETTER.get(c) : null;
			sb.append(surname != null ? surname.charValue() : getFirstLetter(c));
		}
		return sb.toString();
	}

	/**
	 * 一个字的拼音首字母（小写）；不是一级汉字时返回该字符的小写
	 */
	public static char getFirstLetter(char c) {
		// ASCII letters, digits and symbols are only lowercased.
		if (c < 0x80) {
			return Character.toLowerCase(c);
		}
		int code = gb2312Code(c);
		// Codes outside the level-one range, including -1 for characters without a two-byte GBK
		// code, keep the character itself, lowercased.
		if (code < LETTER_START[0] || code > LEVEL1_END) {
			return Character.toLowerCase(c);
		}
		// Scanning from the last start downward returns the first start not above the code, which
		// is the range the code falls in.
		for (int i = LETTER_START.length - 1; i >= 0; i--) {
			if (code >= LETTER_START[i]) {
				return LETTERS[i];
			}
		}
		return Character.toLowerCase(c);
	}

	private static int gb2312Code(char c) {
		try {
			byte[] bytes = String.valueOf(c).getBytes("GBK");
			if (bytes.length == 2) {
				// Java bytes are signed, so each is masked to 0..255 before the two are joined as
				// high * 256 + low.
				return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
			}
		} catch (UnsupportedEncodingException e) {
			// 没有 GBK 编码时无法查表
		}
		return -1;
	}
}
