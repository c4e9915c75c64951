package com.garmeren.utils;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static text helpers: colours, names, URLs of the file host and the web pages, durations,
 * validation.
 */
public class CodeUtils {
	/** The file host; uploads live under /photo/<eventId>/ and /file/<eventId>/ there. */
	private static final String FILE_HOST = "http://files.photo-host.example";

	/** Distances below this many metres are shown as "very close". */
	private static final double VERY_CLOSE_METERS = 100;
	private static final double METERS_PER_MILE = 1609.344;

	/**
	 * "aarrggbb" hex text to a colour int, e.g. "ffff0000" is opaque red.
	 */
	public static int convertColor(String color) {
		return (int) Long.parseLong(color, 16);
	}

	/**
	 * Initials of the words of a spelling ("new york" gives "ny"); "#" when there is none, so
	 * the result is never empty.
	 */
	public static String convertToFirstSpell(String spell) {
		StringBuilder sb = new StringBuilder();
		if (spell != null) {
			for (String word : spell.trim().split("\\s+")) {
				if (word.length() > 0) {
					sb.append(word.charAt(0));
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : "#";
	}

	/**
	 * The spelling of a name used to sort and group it: lower case, accents removed
	 * ("Élan" gives "elan"). Characters without a Latin spelling are kept as they are.
	 */
	public static String getPingYin(String text) {
		if (text == null) {
			return "";
		}
		String plain = Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return plain.toLowerCase(Locale.US);
	}

	/**
	 * Density independent pixels to pixels, rounded; negative values stay negative.
	 */
	public static int dip2px(int dip) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dip * density + (dip < 0 ? -0.5f : 0.5f));
	}

	public static Spanned fromHtml(String html) {
		return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of the text.
	 */
	public static String getEncodedMD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value of key as text (numbers and booleans too), or null when the key is missing or
	 * JSON null.
	 */
	public static String getFromJson(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	/**
	 * A signed web URL: base + "?" + query, where the query gets the device id (udid) when it
	 * has none, and a "sig" parameter that is the MD5 of the query.
	 */
	public static String getSigatureUrl(String base, String query) {
		String q = query == null ? "" : query;
		if (q.startsWith("?")) {
			q = q.substring(1);
		}
		boolean hasUdid = false;
		for (String pair : q.split("&")) {
			if (pair.startsWith("udid=")) {
				hasUdid = true;
				break;
			}
		}
		String udid = CommonDao.getInstance().getDevice_id();
		if (!hasUdid && udid != null) {
			q = q.length() > 0 ? q + "&udid=" + udid : "udid=" + udid;
		}
		String sig = getEncodedMD5(q);
		q = q.length() > 0 ? q + "&sig=" + sig : "sig=" + sig;
		return base + "?" + q;
	}

	/**
	 * Signs a web URL the way getSigatureUrl does (its query, if any, is kept). Anything that is
	 * not a web URL, such as a local path, is returned unchanged.
	 */
	public static String signUrl(String url) {
		if (url == null || !url.startsWith("http")) {
			return url;
		}
		int q = url.indexOf("?");
		if (q < 0) {
			return getSigatureUrl(url, "");
		}
		return getSigatureUrl(url.substring(0, q), url.substring(q + 1));
	}

	/**
	 * "First Last"; a missing part is left out, both missing give "".
	 */
	public static String getUserName(String firstName, String lastName) {
		String first = firstName == null ? "" : firstName.trim();
		String last = lastName == null ? "" : lastName.trim();
		if (first.length() > 0 && last.length() > 0) {
			return first + " " + last;
		}
		return first + last;
	}

	/**
	 * True when the text is a valid e-mail address.
	 */
	public static boolean isEmail(String text) {
		return text != null && text.trim().matches("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");
	}

	public static String join(List<String> items, String separator) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (String item : items) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}

	/**
	 * The host of a URL: "http://www.a.example/b?c" gives "www.a.example".
	 */
	public static String parseDomain(String url) {
		if (url == null) {
			return "";
		}
		String s = url;
		int scheme = s.indexOf("://");
		if (scheme >= 0) {
			s = s.substring(scheme + 3);
		}
		int end = s.length();
		for (char c : new char[] { '/', '?', '#', ':' }) {
			int i = s.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return s.substring(0, end);
	}

	/**
	 * Seconds of a voice recording, read from its name "<uuid>-<seconds>.aac" (URL or path):
	 * ".../1b4e...-12.aac" gives "12". Null when the name carries no duration.
	 */
	public static String parseDuration(String urlOrPath) {
		String name = fileName(urlOrPath);
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf(".");
		if (dot >= 0) {
			name = name.substring(0, dot);
		}
		int dash = name.lastIndexOf("-");
		if (dash < 0) {
			return null;
		}
		String seconds = name.substring(dash + 1);
		return seconds.matches("\\d{1,6}") ? String.valueOf(Integer.parseInt(seconds)) : null;
	}

	/**
	 * Extension of the file a URL names, without the dot ("a/b.aac?x=1" gives "aac"); "" when
	 * there is none.
	 */
	public static String parseExtName(String url) {
		String name = fileName(url);
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf(".");
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/** Last path segment without query or fragment, or null. */
	private static String fileName(String urlOrPath) {
		if (urlOrPath == null || urlOrPath.length() == 0) {
			return null;
		}
		String s = urlOrPath;
		int cut = s.indexOf("?");
		if (cut >= 0) {
			s = s.substring(0, cut);
		}
		cut = s.indexOf("#");
		if (cut >= 0) {
			s = s.substring(0, cut);
		}
		int slash = Math.max(s.lastIndexOf("/"), s.lastIndexOf("\\"));
		return s.substring(slash + 1);
	}

	/**
	 * Distance text after prefix: "very close" under 100 m, else miles with one decimal
	 * ("1.0 mile", "2.5 miles"). A negative distance (no location known) gives "".
	 */
	public static String parseMeterToMile(double meters, String prefix) {
		if (meters < 0) {
			return "";
		}
		String p = prefix == null ? "" : prefix;
		if (meters < VERY_CLOSE_METERS) {
			return p + ApplicationContext.getResString(R.string.VERY_CLOSE);
		}
		double miles = meters / METERS_PER_MILE;
		String text = String.format(Locale.US, "%.1f", miles);
		return p + text + " " + ApplicationContext.getResString(miles > 1.05 ? R.string.MILES : R.string.MILE);
	}

	/**
	 * Signed web page reporting an item; type is the server item type (photo 2, like 3, chat 6).
	 */
	public static String parseReportUrl(Integer eventId, Integer itemId, int type) {
		return getSigatureUrl("http://www.service.example/Mobile", "action=ItemReport&id=" + eventId
				+ "&itemid=" + itemId + "&itemtype=" + type);
	}

	/**
	 * Google static map image of the point, with a marker on it.
	 */
	public static String parseStaticMapUrl(Double lat, Double log) {
		String point = lat + "," + log;
		return "http://maps.googleapis.com/maps/api/staticmap?center=" + point
				+ "&zoom=15&size=256x256&maptype=roadmap&markers=" + point + "&sensor=false&key="
				+ ApplicationContext.getResString(R.string.STATIC_MAP_KEY);
	}

	/**
	 * A stored file name becomes its URL on the file host: type "photo" or "file",
	 * e.g. ("a.jpg", "photo", "12") gives http://files.photo-host.example/photo/12/a.jpg.
	 * A full URL (http...), null and "" are returned unchanged.
	 */
	public static String parseUrl(String nameOrUrl, String type, String eventId) {
		if (nameOrUrl == null || nameOrUrl.length() == 0 || nameOrUrl.startsWith("http")) {
			return nameOrUrl;
		}
		return FILE_HOST + "/" + type + "/" + eventId + "/" + nameOrUrl;
	}

	/**
	 * Characters start (inclusive) to end (exclusive), clipped to the text, so short text is
	 * returned whole. Null stays null.
	 */
	public static String substr(String text, int start, int end) {
		if (text == null) {
			return null;
		}
		int s = Math.max(0, Math.min(start, text.length()));
		int e = Math.max(s, Math.min(end, text.length()));
		return text.substring(s, e);
	}

	/** True for a whole number that fits an int, e.g. "42" or "-7". */
	public static boolean validateInteger(String text) {
		if (text == null || !text.trim().matches("-?\\d+")) {
			return false;
		}
		try {
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** True for a decimal number such as "3.14", "-0.5", ".5" or "2". */
	public static boolean validateFloat(String text) {
		return text != null && text.trim().matches("-?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	/** True for a "mm:ss" time such as "01:30". */
	public static boolean validateTimeMS(String text) {
		return text != null && text.matches("\\d{1,3}:[0-5]\\d");
	}
}
