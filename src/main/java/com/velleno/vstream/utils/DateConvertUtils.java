package com.velleno.vstream.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date to text and back with a SimpleDateFormat pattern. Digits are always ASCII, since many of
 * the strings go to the device or into file names.
 */
public class DateConvertUtils {

	/** The date in the pattern, or null for a null date. */
	public static String convertDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** The date the text gives in the pattern, or null when it does not parse. */
	public static Date convertStrByDate(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
