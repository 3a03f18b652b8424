/*
 * Compares two date-time strings by time, trying three patterns in turn and falling back to
 * trimmed string order when either side cannot be parsed.
 */
package com.selritia.jxhd.client.yxt.util.ui.customview.datepicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期选择相关的工具
 */
public class DatePickerUtils {

	/** 比较时使用的日期格式 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 比较两个 "yyyy-MM-dd HH:mm:ss" 格式的时间（只有日期 "yyyy-MM-dd" 也可以）
	 * 
	 * @return 小于 0：a 早于 b；0：相同；大于 0：a 晚于 b。无法解析时按字符串比较
	 */
	public static int compareStrDate(String a, String b) {
		Date dateA = parse(a);
		Date dateB = parse(b);
		if (dateA != null && dateB != null) {
			return dateA.compareTo(dateB);
		}
		String sa = a == null ? "" : a.trim();
		String sb = b == null ? "" : b.trim();
		// Reduced to -1, 0 or 1 so the result has the same form in both paths; null compares as an
		// empty string.
		int result = sa.compareTo(sb);
		return result < 0 ? -1 : (result > 0 ? 1 : 0);
	}

	private static Date parse(String value) {
		if (value == null) {
			return null;
		}
		value = value.trim();
		// Longest pattern first: parse(String) accepts trailing text, so trying yyyy-MM-dd first
		// would drop the time.
		String[] patterns = { DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
				// Non-lenient, so an out-of-range day such as 30 February fails instead of rolling
				// over.
				sdf.setLenient(false);
				return sdf.parse(value);
			} catch (ParseException e) {
				// 试下一种格式
			}
		}
		return null;
	}
}
