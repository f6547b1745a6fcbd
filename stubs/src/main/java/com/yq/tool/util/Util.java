/*
 * Stand-in for the outside library com.yq.tool.util, which no registry serves: written from the
 * callers in this project, with only the members that they use.
 */
package com.yq.tool.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public class Util {
	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final Pattern INTERVAL = Pattern.compile("(\\d+)\\s*([dhms]?)");
	private static final Pattern TIME = Pattern.compile("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?");

	/** null, blank text, and empty arrays, collections and maps are empty. */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		} else if (o instanceof CharSequence) {
			return o.toString().trim().isEmpty();
		} else if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		} else if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		} else if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	public static String dateFormat(long time) {
		return dateFormat(new Date(time), DEFAULT_PATTERN);
	}

	public static String dateFormat(long time, String pattern) {
		return dateFormat(new Date(time), pattern);
	}

	public static String dateFormat(Date date) {
		return dateFormat(date, DEFAULT_PATTERN);
	}

	public static String dateFormat(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date dateParse(String text, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format.parse(text);
	}

	/** yyyy-MM-dd HH:mm:ss or a leading part of it (yyyy-MM-dd, yyyy-MM-dd HH:mm). */
	public static Date dateParseComplete(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("null", 0);
		}
		text = text.trim();
		for (String pattern : new String[] { "yyyy-MM-dd", "yyyy-MM-dd HH:mm", DEFAULT_PATTERN }) {
			if (text.length() == pattern.length()) {
				return dateParse(text, pattern);
			}
		}
		throw new ParseException(text, 0);
	}

	private static Calendar calendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	public static Date dateToFirstSecond(Date date) {
		Calendar c = calendar(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static Date nextDate(Date date) {
		Calendar c = calendar(date);
		c.add(Calendar.DATE, 1);
		return c.getTime();
	}

	public static Date dateToNextHour(Date date) {
		Calendar c = calendar(date);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.HOUR_OF_DAY, 1);
		return c.getTime();
	}

	public static Date dateToHalfHour(Date date) {
		Calendar c = calendar(date);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** A readable duration, e.g. 1小时30分钟. */
	public static String getFormatTime(long ms) {
		long[] units = { 86400000L, 3600000L, 60000L, 1000L };
		String[] names = { "天", "小时", "分钟", "秒" };
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < units.length; i++) {
			if (ms >= units[i]) {
				s.append(ms / units[i]).append(names[i]);
				ms %= units[i];
			}
		}
		return s.length() == 0 ? "0秒" : s.toString();
	}

	public static double getRoundOfDouble(double value, int digits) {
		return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
	}

	public static boolean isNumber(Object o) {
		return o instanceof Number || (o != null && o.toString().trim().matches("[-+]?\\d+(\\.\\d+)?"));
	}

	/** A Date as dateFormat, anything else by toString. */
	public static String objectToString(Object o) {
		if (o == null) {
			return null;
		}
		return o instanceof Date ? dateFormat((Date) o) : o.toString();
	}

	/** percentageFormat(1d/3, 1) gives 33.3% */
	public static String percentageFormat(double value, int digits) {
		return new BigDecimal(value * 100).setScale(digits, RoundingMode.HALF_UP).toPlainString() + "%";
	}

	/** "30m" is 1800000; no unit means milliseconds. */
	public static long propertyStringTimeToLong(String value) {
		if (isEmpty(value)) {
			return 0;
		}
		Matcher m = INTERVAL.matcher(value.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("错误的时间间隔：" + value);
		}
		long n = Long.parseLong(m.group(1));
		switch (m.group(2)) {
		case "d":
			return n * 86400000L;
		case "h":
			return n * 3600000L;
		case "m":
			return n * 60000L;
		case "s":
			return n * 1000L;
		default:
			return n;
		}
	}

	/** A time of day, e.g. "8h" or "8h30m", in milliseconds after midnight. */
	public static long stringToTime(String value) throws ParseException {
		Matcher m = TIME.matcher(value == null ? "" : value.trim());
		if (isEmpty(value) || !m.matches()) {
			throw new ParseException(value, 0);
		}
		long[] units = { 3600000L, 60000L, 1000L };
		long time = 0;
		for (int i = 0; i < units.length; i++) {
			if (m.group(i + 1) != null) {
				time += Long.parseLong(m.group(i + 1)) * units[i];
			}
		}
		return time;
	}

	/** JSON, also unquoted as {name:value,...}, into maps, lists, numbers and strings. */
	public static Object stringToObject(String text) {
		return new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create().fromJson(text,
				Object.class);
	}
}
