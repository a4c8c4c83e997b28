/*
 * Checks PHOEvent.occursBetween and isSimultaneousWith on events built by hand, filled in the same
 * order the loader fills them. Every test runs in Europe/Paris with the French locale, so a
 * 23-hour spring day falls inside the ranges checked. at and day build exact instants from cleared
 * calendars. load fills start, end, allDay, duration, rrule and the minute span. oneOff, recurring
 * and allDay choose which of those fields are set. The tests cover one-off spans, DAILY, WEEKLY,
 * MONTHLY and YEARLY rules with INTERVAL, COUNT, UNTIL, BYDAY and BYMONTHDAY, and the overlap rule
 * for timed and all-day events.
 */
package com.elmevia.events;

import static java.util.Calendar.APRIL;
import static java.util.Calendar.FEBRUARY;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.JANUARY;
import static java.util.Calendar.JULY;
import static java.util.Calendar.MARCH;
import static java.util.Calendar.MAY;
import static java.util.Calendar.MINUTE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elmevia.timeutil.PHOGregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class PHOEventTest {

	/**
	 * Saved before each test and restored after it, so later tests in the same JVM keep their own
	 * defaults.
	 */
	private TimeZone savedZone;
	private Locale savedLocale;

	// Recurrences are checked in the Paris zone, where summer time begins on 31 March 2013.
	@Before
	public void setZoneAndLocale() {
		savedZone = TimeZone.getDefault();
		savedLocale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		Locale.setDefault(Locale.FRANCE);
	}

	@After
	public void restoreZoneAndLocale() {
		TimeZone.setDefault(savedZone);
		Locale.setDefault(savedLocale);
	}

	private static PHOGregorianCalendar at(int year, int month, int day, int hour, int minute) {
		PHOGregorianCalendar date = new PHOGregorianCalendar();
		// clear() drops the current time the constructor set, including seconds and milliseconds,
		// so the instant is exactly the given minute.
		date.clear();
		// Months are Calendar's zero-based constants, such as MARCH.
		date.set(year, month, day, hour, minute);
		return date;
	}

	private static PHOGregorianCalendar day(int year, int month, int day) {
		return at(year, month, day, 0, 0);
	}

	/**
	 * Fills an event in the order PHOEventsLoader.getEventsForDay does: start and end instants (the
	 * end stays as constructed when the row has none, as for recurring events), then allDay,
	 * then the duration, then the rrule, then the instance's start and end minutes of the day.
	 */
	private static PHOEvent load(PHOGregorianCalendar start, PHOGregorianCalendar end, String duration, String rrule) {
		PHOEvent event = new PHOEvent();
		event.startDate = new PHOGregorianCalendar();
		event.startDate.setTimeInMillis(start.getTimeInMillis());
		event.endDate = new PHOGregorianCalendar();
		// Without an end, endDate keeps the value the constructor gave it, as happens for
		// recurring rows.
		if (end != null) {
			event.endDate.setTimeInMillis(end.getTimeInMillis());
		}
		event.allDay = false;
		// The duration must be set before the length is taken from durationInSec below.
		if (duration != null) {
			event.setDuration(duration);
		}
		if (rrule != null) {
			event.setRrule(rrule);
		}
		// With an end, the length is the difference in minutes, e.g. 22:00 to 01:00 two days later
		// gives 1620. Otherwise it comes from the duration, e.g. "PT1H" gives 3600 / 60 = 60.
		long lengthInMinutes = end != null ? (end.getTimeInMillis() - start.getTimeInMillis()) / 60000
				: event.durationInSec / 60;
		event.startMinute = (long) (start.get(HOUR_OF_DAY) * 60 + start.get(MINUTE));
		// endMinute is capped at the end of the start day, e.g. 22:00 gives 1320 + 1620 = 2940,
		// kept as 1440.
		event.endMinute = Math.min(event.startMinute + lengthInMinutes, 24 * 60);
		return event;
	}

	private static PHOEvent oneOff(PHOGregorianCalendar start, PHOGregorianCalendar end) {
		return load(start, end, null, null);
	}

	private static PHOEvent recurring(PHOGregorianCalendar start, String duration, String rrule) {
		return load(start, null, duration, rrule);
	}

	/** An all-day event as the loader reads it: its date from the device's midnight to 23:59. */
	private static PHOEvent allDay(int year, int month, int dayOfMonth) {
		PHOEvent event = new PHOEvent();
		event.startDate = day(year, month, dayOfMonth);
		event.endDate = at(year, month, dayOfMonth, 23, 59);
		event.allDay = true;
		event.startMinute = 0L;
		event.endMinute = 24 * 60L;
		return event;
	}

	private static boolean occursOn(PHOEvent event, PHOGregorianCalendar day) {
		// A window whose first and last day are the same day asks about that single day.
		return event.occursBetween(day, day);
	}

	// --- one-off events

	@Test
	public void oneOffEventOccursOnEachDayItSpans() {
		// The event ends only an hour into its third day, yet that day still counts; the days
		// before and after do not.
		PHOEvent overnight = oneOff(at(2013, MARCH, 4, 22, 0), at(2013, MARCH, 6, 1, 0));

		assertFalse(occursOn(overnight, day(2013, MARCH, 3)));
		assertTrue(occursOn(overnight, day(2013, MARCH, 4)));
		assertTrue(occursOn(overnight, day(2013, MARCH, 5)));
		assertTrue(occursOn(overnight, day(2013, MARCH, 6)));
		assertFalse(occursOn(overnight, day(2013, MARCH, 7)));
	}

	// --- DAILY (start Monday 4 March 2013, 10:00)

	@Test
	public void dailyIntervalKeepsEveryNthDay() {
		// Every third day from a Monday start: start + 3 and + 6 are kept, while + 4 and + 5 are
		// not.
		PHOEvent everyThirdDay = recurring(at(2013, MARCH, 4, 10, 0), "PT1H", "FREQ=DAILY;INTERVAL=3");

		assertTrue(occursOn(everyThirdDay, day(2013, MARCH, 7)));
		assertFalse(occursOn(everyThirdDay, day(2013, MARCH, 8)));
		assertFalse(occursOn(everyThirdDay, day(2013, MARCH, 9)));
		assertTrue(occursOn(everyThirdDay, day(2013, MARCH, 10)));
		assertFalse(occursOn(everyThirdDay, day(2013, MARCH, 1))); // before the series starts
		// This day is 30 days after the start, a multiple of 3. It must still match across the
		// 23-hour day, so the count is in calendar days, not in 24-hour blocks.
		assertTrue(occursOn(everyThirdDay, day(2013, APRIL, 3))); // after the 23-hour day of 31 March
		assertFalse(occursOn(everyThirdDay, day(2013, APRIL, 2)));
		// windows shorter than the interval
		assertFalse(everyThirdDay.occursBetween(day(2013, MARCH, 8), day(2013, MARCH, 9)));
		assertTrue(everyThirdDay.occursBetween(day(2013, MARCH, 8), day(2013, MARCH, 10)));
	}

	@Test
	public void dailyCountBoundIncludesTheLastOccurrencesLength() {
		// two occurrences of one day each: 4-5 and 5-6 March
		PHOEvent twice = recurring(at(2013, MARCH, 4, 10, 0), "P1D", "FREQ=DAILY;COUNT=2");

		// The second occurrence starts a day after the first and its one-day duration carries it
		// into the following day, so the series' end is its last start plus the duration.
		assertTrue(occursOn(twice, day(2013, MARCH, 6)));
		assertFalse(occursOn(twice, day(2013, MARCH, 7)));
	}

	@Test
	public void dailyUntilIncludesItsOwnDate() {
		// UNTIL at the end of 6 March, Paris time
		PHOEvent untilSixth = recurring(at(2013, MARCH, 4, 10, 0), "PT1H", "FREQ=DAILY;UNTIL=20130306T225959Z");

		// 22:59:59 UTC is 23:59:59 in Paris before summer time, so the 10:00 occurrence that day
		// is before UNTIL, and the next day's is after it.
		assertTrue(occursOn(untilSixth, day(2013, MARCH, 6)));
		assertFalse(occursOn(untilSixth, day(2013, MARCH, 7)));
	}

	// --- WEEKLY (starts on a Monday, 10:00)

	@Test
	public void weeklyByDayKeepsOnlyTheListedWeekdays() {
		PHOEvent mondayWednesday = recurring(at(2013, MARCH, 4, 10, 0), "PT1H", "FREQ=WEEKLY;BYDAY=MO,WE");

		// Only the listed weekdays match: Tuesday and Sunday fail, Wednesday and the next Monday
		// pass.
		assertFalse(occursOn(mondayWednesday, day(2013, MARCH, 5)));
		assertTrue(occursOn(mondayWednesday, day(2013, MARCH, 6)));
		assertFalse(occursOn(mondayWednesday, day(2013, MARCH, 10)));
		assertTrue(occursOn(mondayWednesday, day(2013, MARCH, 11)));

		// A series that starts on a Saturday repeats on Saturday a week later, but not on the
		// Sunday after.
		PHOEvent saturday = recurring(at(2013, MARCH, 9, 10, 0), "PT1H", "FREQ=WEEKLY;BYDAY=SA");
		assertTrue(occursOn(saturday, day(2013, MARCH, 16)));
		assertFalse(occursOn(saturday, day(2013, MARCH, 17)));
	}

	@Test
	public void weeklyIntervalSkipsTheWeeksBetween() {
		PHOEvent everyOtherMonday = recurring(at(2013, MARCH, 4, 10, 0), "PT1H", "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO");

		// With an interval of 2, the week after the start week is skipped and the one after that
		// is kept.
		assertFalse(occursOn(everyOtherMonday, day(2013, MARCH, 11)));
		assertTrue(occursOn(everyOtherMonday, day(2013, MARCH, 18)));
	}

	@Test
	public void weeklyCountStopsAfterTheCountedWeekdays() {
		// 5 occurrences, every other week: 4, 6, 18, 20 February and 4 March
		PHOEvent fiveTimes = recurring(at(2013, FEBRUARY, 4, 10, 0), "PT1H",
				"FREQ=WEEKLY;INTERVAL=2;COUNT=5;BYDAY=MO,WE");

		// Counting Monday and Wednesday of every other week, the third week's Wednesday is the 4th
		// occurrence; the following Monday falls in a skipped week.
		assertTrue(occursOn(fiveTimes, day(2013, FEBRUARY, 20)));
		assertFalse(occursOn(fiveTimes, day(2013, FEBRUARY, 25)));
		assertTrue(occursOn(fiveTimes, day(2013, MARCH, 4)));
		// The Monday four weeks later is the 5th and last occurrence; that week's Wednesday would
		// be the 6th.
		assertFalse(occursOn(fiveTimes, day(2013, MARCH, 6)));
	}

	// --- MONTHLY and YEARLY

	@Test
	public void monthlyByMonthDayWithIntervalAndCount() {
		// 15 January, 15 March, 15 May 2013
		PHOEvent threeTimes = recurring(at(2013, JANUARY, 15, 10, 0), "PT1H",
				"FREQ=MONTHLY;INTERVAL=2;COUNT=3;BYMONTHDAY=15");

		// Months are skipped two at a time, and only the 15th matches in a kept month.
		assertFalse(occursOn(threeTimes, day(2013, FEBRUARY, 15)));
		assertFalse(occursOn(threeTimes, day(2013, MARCH, 14)));
		assertTrue(occursOn(threeTimes, day(2013, MARCH, 15)));
		assertTrue(occursOn(threeTimes, day(2013, MAY, 15)));
		// This month would hold the 4th occurrence, one beyond COUNT=3.
		assertFalse(occursOn(threeTimes, day(2013, JULY, 15)));
	}

	@Test
	public void yearlyIntervalKeepsTheDateEveryNthYear() {
		PHOEvent everyOtherYear = recurring(at(2013, MARCH, 14, 10, 0), "PT1H", "FREQ=YEARLY;INTERVAL=2");

		// The odd year and a day off by one in the kept year both fail.
		assertFalse(occursOn(everyOtherYear, day(2014, MARCH, 14)));
		assertFalse(occursOn(everyOtherYear, day(2015, MARCH, 13)));
		assertTrue(occursOn(everyOtherYear, day(2015, MARCH, 14)));
	}

	// --- isSimultaneousWith (5 March 2013)

	@Test
	public void timedEventsClashOnlyWhenTheirHoursOverlap() {
		PHOGregorianCalendar fifth = day(2013, MARCH, 5);
		PHOEvent tenToEleven = oneOff(at(2013, MARCH, 5, 10, 0), at(2013, MARCH, 5, 11, 0));

		// Overlaps count whether partial, enclosing or enclosed.
		assertTrue(tenToEleven.isSimultaneousWith(oneOff(at(2013, MARCH, 5, 10, 30), at(2013, MARCH, 5, 11, 30)), fifth));
		assertTrue(tenToEleven.isSimultaneousWith(oneOff(at(2013, MARCH, 5, 9, 0), at(2013, MARCH, 5, 12, 0)), fifth));
		assertTrue(tenToEleven.isSimultaneousWith(oneOff(at(2013, MARCH, 5, 10, 15), at(2013, MARCH, 5, 10, 45)), fifth));
		// touching bounds do not clash
		assertFalse(tenToEleven.isSimultaneousWith(oneOff(at(2013, MARCH, 5, 11, 0), at(2013, MARCH, 5, 12, 0)), fifth));
		assertFalse(tenToEleven.isSimultaneousWith(oneOff(at(2013, MARCH, 5, 8, 0), at(2013, MARCH, 5, 10, 0)), fifth));
	}

	@Test
	public void allDayEventClashesWithAnyEventOfItsDay() {
		PHOEvent evening = oneOff(at(2013, MARCH, 5, 18, 0), at(2013, MARCH, 5, 19, 0));

		// The all-day span of 0 to 1440 overlaps the 18:00 to 19:00 span.
		assertTrue(allDay(2013, MARCH, 5).isSimultaneousWith(evening, day(2013, MARCH, 5)));
	}

	@Test
	public void eventsNotOccurringOnTheDayNeverClash() {
		PHOEvent tenToEleven = oneOff(at(2013, MARCH, 5, 10, 0), at(2013, MARCH, 5, 11, 0));
		PHOEvent tenThirtyToNoon = oneOff(at(2013, MARCH, 5, 10, 30), at(2013, MARCH, 5, 12, 0));

		// Both overlap, but on the 5th; asked about the next day, neither occurs, so there is no
		// clash.
		assertFalse(tenToEleven.isSimultaneousWith(tenThirtyToNoon, day(2013, MARCH, 6)));
		assertFalse(allDay(2013, MARCH, 6).isSimultaneousWith(tenToEleven, day(2013, MARCH, 6))); // only one is on the day
	}
}
