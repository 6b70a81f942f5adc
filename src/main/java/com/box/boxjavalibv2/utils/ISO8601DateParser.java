package com.box.boxjavalibv2.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * A consistent utility for formatting and parsing dates according to ISO_8601.
 */
public class ISO8601DateParser {
	/* Create a thread-local simple date format to keep thread safety */
	private static final ThreadLocal<DateFormat> mThreadLocalSimpleDateFormat = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			// The trailing z pattern reads zones written as "GMT+01:00" or "GMT-00:00", which is
			// why parse rewrites the input into that form before parsing.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
		}

	};

	/**
	 * Parses an ISO 8601 date ending either in "Z" or in a six character offset such as "+01:00".
	 *
	 * @param date
	 *            The date string to parse.
	 * @return the Date represented
	 * @throws ParseException
	 */
	public static Date parse(String date) throws ParseException {
		String modifiedISO8601 = date;
		// Replace Z with GMT-00:00 and a +hh:mm / -hh:mm offset with GMT+hh:mm / GMT-hh:mm
		if (modifiedISO8601.endsWith("Z")) {
			// Example: "2013-05-01T10:00:00Z" becomes "2013-05-01T10:00:00GMT-00:00".
			modifiedISO8601 = modifiedISO8601.substring(0, modifiedISO8601.length() - 1) + "GMT-00:00";
		} else {
			// The last six characters must be the offset. Example: "2013-05-01T10:00:00+01:00"
			// becomes "2013-05-01T10:00:00GMT+01:00". Input shorter than six characters throws
			// StringIndexOutOfBoundsException, not ParseException.
			modifiedISO8601 = modifiedISO8601.substring(0, modifiedISO8601.length() - 6) + "GMT" + modifiedISO8601.substring(modifiedISO8601.length() - 6, modifiedISO8601.length());
		}

		return mThreadLocalSimpleDateFormat.get().parse(modifiedISO8601);
	}

	/**
	 * Parses an ISO 8601 date like {@link #parse(String)}, without throwing.
	 *
	 * @param date
	 *            The date string to parse.
	 * @return the Date represented, null if the date string was empty or unable to be parsed.
	 */
	public static Date parseSilently(String date) {
		Date result = null;

		// Only ParseException is swallowed; any other exception from parse still propagates.
		try {
			if (!StringUtils.isEmpty(date)) {
				result = parse(date);
			}
		} catch (ParseException e) {
			// no op, silently fail
		}
		return result;
	}

	/**
	 * Formats the given date in UTC, with the zone written as "+00:00".
	 *
	 * @param date
	 *            The date to format.
	 * @return The string representation of the date.
	 */
	public static String toString(Date date) {
		DateFormat simpleDateFormat = mThreadLocalSimpleDateFormat.get();
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// With UTC set, the zone prints as "UTC". It is replaced so that the result, e.g.
		// "2013-05-01T09:00:00+00:00", can be read back by parse.
		return simpleDateFormat.format(date).replaceAll("UTC", "+00:00");
	}
}
