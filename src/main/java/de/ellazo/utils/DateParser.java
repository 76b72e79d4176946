package de.ellazo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 timestamps as in GPX &lt;time&gt;: written in UTC ("2013-05-01T12:00:00Z"), read with
 * "Z" or a numeric offset and optional fractional seconds.
 */
public class DateParser {

	public static String fromMillis(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	public static String fromCalendar(Calendar calendar) {
		return fromMillis(calendar.getTimeInMillis());
	}

	public static Calendar toCalendar(String iso) throws ParseException {
		String s = iso.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
				.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s));
		return calendar;
	}
}
