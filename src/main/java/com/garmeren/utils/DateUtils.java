package com.garmeren.utils;

import com.garmeren.ApplicationContext;
import com.garmeren.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Dates written by the server ("yyyy-MM-dd HH:mm:ss" strings such as CreateDate,
 * ExpireDate, check-in times) are in the server's time zone, UTC; the "TimeZone" methods read
 * them. Millisecond times are shown in the device's time zone.
 */
public class DateUtils {
	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("UTC");

	/**
	 * Formats a time in the device's time zone; a null pattern means "yyyy-MM-dd HH:mm:ss".
	 * A null time gives "".
	 */
	public static String parseDateString(Long millis, String pattern) {
		if (millis == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern != null ? pattern : DEFAULT_PATTERN, Locale.US);
		return format.format(new Date(millis));
	}

	/**
	 * Milliseconds of a server date ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"), or null when the text
	 * is null or not a date.
	 */
	public static Long getTimeZoneMillis(String date) {
		if (date == null) {
			return null;
		}
		Date d = parseServerDate(date.trim(), DEFAULT_PATTERN);
		if (d == null) {
			d = parseServerDate(date.trim(), "yyyy-MM-dd");
		}
		return d != null ? d.getTime() : null;
	}

	/**
	 * Rewrites a server date from inPattern into outPattern in the device's time zone, e.g. the
	 * day of a CreateDate. Null when the text does not parse.
	 */
	public static String getTimeZoneString(String date, String inPattern, String outPattern) {
		if (date == null) {
			return null;
		}
		Date d = parseServerDate(date.trim(), inPattern);
		if (d == null) {
			return null;
		}
		return new SimpleDateFormat(outPattern, Locale.US).format(d);
	}

	private static Date parseServerDate(String date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(SERVER_TIME_ZONE);
		format.setLenient(false);
		try {
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * "x ago" text for a span of milliseconds: "just now" under a minute, then minutes, hours and
	 * days ("5 min(s) ago", "3 day(s) ago"). A negative span (a time still to come) gives "".
	 */
	public static String parseBetweenTime(long span) {
		if (span < 0) {
			return "";
		}
		long minutes = span / 60000L;
		if (minutes < 1) {
			return ApplicationContext.getResString(R.string.NOW);
		}
		String ago = " " + ApplicationContext.getResString(R.string.AGO);
		if (minutes < 60) {
			return minutes + " " + ApplicationContext.getResString(R.string.IN_MINS) + ago;
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + " " + ApplicationContext.getResString(R.string.HOUR) + ago;
		}
		return hours / 24 + " " + ApplicationContext.getResString(R.string.DAY) + ago;
	}

	/**
	 * "x ago" text for a server date; "" for null, and text that is not a date is returned as
	 * it is.
	 */
	public static String parseBetweenTime(String date) {
		if (date == null) {
			return "";
		}
		Long millis = getTimeZoneMillis(date);
		if (millis == null) {
			return date;
		}
		return parseBetweenTime(System.currentTimeMillis() - millis);
	}

	/**
	 * Milliseconds of a date typed on the device (device time zone), or null when it does not
	 * parse.
	 */
	public static Long getLongFromDate(String date, String pattern) {
		if (date == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Elapsed milliseconds as "mm:ss" (minutes keep counting past 59).
	 */
	public static String timerTicker(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
