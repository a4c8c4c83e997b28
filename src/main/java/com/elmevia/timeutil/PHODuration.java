/*
 * Parses the text of a duration into a sign and week, day, hour, minute and second counts. It then
 * folds them into one signed number of seconds. A duration not yet parsed is positive and zero, so
 * getSeconds returns 0.
 */
package com.elmevia.timeutil;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RFC 5545 DURATION value, as the calendar provider stores it (P3600S, PT1H30M, P1D, P2W,
 * -PT15M, P1DT2H...).
 */
public class PHODuration {
	/**
	 * Group 1 is the sign. Group 2 holds weeks, which stand alone. Groups 3 to 6 hold D and the H,
	 * M and S parts after T. Group 7 is the bare-seconds form "P3600S".
	 */
	private static final Pattern DURATION = Pattern.compile(
			"([+-]?)P(?:(\\d+)W|(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?|(\\d+)S)");

	private int sign = 1;
	private long weeks;
	private long days;
	private long hours;
	private long minutes;
	private long seconds;

	/**
	 * Reads a DURATION value. Text that is not one throws ParseException and leaves this
	 * duration unchanged.
	 */
	public void parse(String str) throws ParseException {
		Matcher m = str == null ? null : DURATION.matcher(str.trim().toUpperCase());
		// The pattern lets every part be optional, so a bare "P" or a trailing "T" such as "P1DT"
		// would match. These checks reject them before any field is assigned.
		if (m == null || !m.matches() || str.trim().endsWith("T") || str.trim().matches("[+-]?P")) {
			throw new ParseException("Not an RFC 5545 duration: " + str, 0);
		}
		sign = "-".equals(m.group(1)) ? -1 : 1;
		weeks = value(m.group(2));
		days = value(m.group(3));
		hours = value(m.group(4));
		minutes = value(m.group(5));
		// Only one of groups 6 and 7 can match, so adding them just picks the seconds from
		// whichever form was used.
		seconds = value(m.group(6)) + value(m.group(7));
	}

	private static long value(String group) {
		return group == null ? 0 : Long.parseLong(group);
	}

	/**
	 * The whole duration in seconds, negative for a negative duration.
	 */
	public long getSeconds() {
		// Weeks give 7 days and days give 24 hours, before everything is scaled to seconds.
		// Examples: PT1H30M gives 3600 + 1800 = 5400, P1DT2H gives 26 × 3600 = 93600, and -PT15M
		// gives -900.
		return sign * (((weeks * 7 + days) * 24 + hours) * 3600 + minutes * 60 + seconds);
	}
}
