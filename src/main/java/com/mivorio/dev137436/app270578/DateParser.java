package com.mivorio.dev137436.app270578;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Feed dates: RFC 822 (RSS), ISO 8601 (Atom) and the app's own stamps.
 */
public final class DateParser {

	/** The app's stamps: UTC, so that they sort as strings. */
	private static final String STAMP = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/** Tried in this order; ISO 8601 offsets are first written as +hhmm (see parse). */
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
	};

	private DateParser() {
	}

	/**
	 * @return the date, or null when no known format reads it.
	 */
	public static Date parse(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		// ISO 8601: Z and +hh:mm become +0000 and +hhmm, which the Z pattern letter reads.
		if (s.matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
			s = s.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(s);
			}
			catch (ParseException e) {
				// try the next one
			}
		}
		return null;
	}

	public static String formatNow() {
		SimpleDateFormat format = new SimpleDateFormat(STAMP, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * @return e.g. "5 min. ago", as the podcast episode screens show dates.
	 */
	public static String formatRelative(Date date, Date now) {
		return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}
}
