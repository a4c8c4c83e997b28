/*
 * Pins down how PHOGregorianCalendar compares dates by day and counts intervals. Every test runs
 * with the default zone set to Europe/Paris and restored afterwards. intervalTo is checked for
 * days, weeks, months and years, in both directions, and with a third argument of false, which
 * also counts an incomplete last unit.
 */
package com.elmevia.timeutil;

import static java.util.Calendar.APRIL;
import static java.util.Calendar.DATE;
import static java.util.Calendar.DECEMBER;
import static java.util.Calendar.FEBRUARY;
import static java.util.Calendar.JANUARY;
import static java.util.Calendar.MARCH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.NOVEMBER;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PHOGregorianCalendarTest {

	/**
	 * Holds the JVM-wide default zone from before the test; restoreZone puts it back so
	 * Europe/Paris does not leak into other test classes in the same JVM.
	 */
	private TimeZone savedZone;

	@Before
	public void setZone() {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	/**
	 * month is 0-based, matching the Calendar constants used throughout. clear() before set drops
	 * the current time, so seconds and milliseconds are zero and two dates differ only in the
	 * fields a test gives.
	 */
	static PHOGregorianCalendar at(int year, int month, int day, int hour, int minute) {
		PHOGregorianCalendar date = new PHOGregorianCalendar();
		date.clear();
		date.set(year, month, day, hour, minute);
		return date;
	}

	@Test
	public void sameDayIgnoresTheTimeButNotTheMonthOrYear() {
		PHOGregorianCalendar morning = at(2013, MARCH, 5, 8, 0);

		// All three of year, month and day must match; each false case differs from morning in
		// exactly one of them.
		assertTrue(morning.isSameDay(at(2013, MARCH, 5, 23, 30)));
		assertFalse(morning.isSameDay(at(2013, MARCH, 6, 8, 0)));
		assertFalse(morning.isSameDay(at(2013, APRIL, 5, 8, 0)));
		assertFalse(morning.isSameDay(at(2014, MARCH, 5, 8, 0)));
	}

	@Test
	public void beforeOrSameDayAcceptsAnyTimeOfTheSameDay() {
		PHOGregorianCalendar evening = at(2013, MARCH, 5, 20, 0);

		// Only the date counts: an evening is not after a morning of the same day, and only an
		// earlier date, even 23:59 of the day before, gives false.
		assertTrue(evening.beforeOrSameDay(at(2013, MARCH, 6, 0, 0)));
		assertTrue(evening.beforeOrSameDay(at(2013, MARCH, 5, 7, 0)));
		assertFalse(evening.beforeOrSameDay(at(2013, MARCH, 4, 23, 59)));
	}

	@Test
	public void dayIntervalCountsCalendarDaysEitherWay() {
		// Monday 23:00 to Tuesday 01:00 is one day apart, in both directions.
		PHOGregorianCalendar mondayNight = at(2013, MARCH, 4, 23, 0);
		PHOGregorianCalendar tuesdayMorning = at(2013, MARCH, 5, 1, 0);

		// Days are counted by calendar date. 23:00 to 01:00 the next day is only two hours yet
		// gives 1, and 01:00 and 23:00 on one date give 0 despite 22 hours.
		assertEquals(1, mondayNight.intervalTo(DATE, tuesdayMorning));
		assertEquals(1, tuesdayMorning.intervalTo(DATE, mondayNight));
		// In the month-end case, 25 February 2013 is 3 days from the end of the 28-day February,
		// plus 7 days into March, so 10.
		assertEquals(0, mondayNight.intervalTo(DATE, at(2013, MARCH, 4, 1, 0)));
		// across a month end
		assertEquals(10, at(2013, FEBRUARY, 25, 9, 0).intervalTo(DATE, at(2013, MARCH, 7, 18, 0)));
	}

	@Test
	public void weekIntervalRoundsDownWhenFullAndUpOtherwise() {
		// 10 days = 1.43 weeks
		PHOGregorianCalendar start = at(2013, MARCH, 4, 10, 0);
		PHOGregorianCalendar end = at(2013, MARCH, 14, 10, 0);

		// The two-argument form counts only the one complete week; with false the started second
		// week is counted too.
		assertEquals(1, start.intervalTo(WEEK_OF_YEAR, end));
		assertEquals(2, start.intervalTo(WEEK_OF_YEAR, end, false));
	}

	@Test
	public void monthIntervalCountsWholeMonthsEitherWay() {
		// 31 Jan .. 28 Feb: the month is incomplete, counted only when full is false
		PHOGregorianCalendar endOfJanuary = at(2013, JANUARY, 31, 10, 0);
		PHOGregorianCalendar endOfFebruary = at(2013, FEBRUARY, 28, 10, 0);
		assertEquals(0, endOfJanuary.intervalTo(MONTH, endOfFebruary));
		assertEquals(1, endOfJanuary.intervalTo(MONTH, endOfFebruary, false));

		// 20 Nov 2012 .. 10 Feb 2013, across the year change: two whole months
		PHOGregorianCalendar november = at(2012, NOVEMBER, 20, 10, 0);
		PHOGregorianCalendar february = at(2013, FEBRUARY, 10, 10, 0);
		// 20 November to 20 January makes two whole months, and 10 February falls short of 20
		// February, so the count is 2; swapping the arguments still gives a positive 2.
		assertEquals(2, november.intervalTo(MONTH, february));
		assertEquals(2, february.intervalTo(MONTH, november));
	}

	@Test
	public void yearIntervalCountsAYearOnlyOnceItsMonthIsReached() {
		PHOGregorianCalendar december = at(2012, DECEMBER, 20, 10, 0);
		PHOGregorianCalendar february = at(2013, FEBRUARY, 10, 10, 0);

		// December 2012 to February 2013 changes the year number but spans under two months, so
		// there are 0 full years either way, or 1 started year with false. 10 March 2012 to 15
		// March 2014 passes both anniversaries, giving 2.
		assertEquals(0, december.intervalTo(YEAR, february));
		assertEquals(0, february.intervalTo(YEAR, december));
		assertEquals(1, december.intervalTo(YEAR, february, false));
		assertEquals(2, at(2012, MARCH, 10, 10, 0).intervalTo(YEAR, at(2014, MARCH, 15, 10, 0)));
	}
}
