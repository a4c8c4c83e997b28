/*
 * Tests of DayOfMonthCursor, which lays a month onto rows of 7 columns that start on a given
 * weekday. Cells before and after the month hold days of the neighbouring months, even across a
 * year boundary. The constructor takes a year, a zero-based month, the selected day and the first
 * weekday. The default time zone is pinned before each test and restored after it, because
 * getDateAt values are compared with midnight in the default zone.
 */
package com.elmevia.month;

import static java.util.Calendar.DECEMBER;
import static java.util.Calendar.FEBRUARY;
import static java.util.Calendar.JANUARY;
import static java.util.Calendar.MARCH;
import static java.util.Calendar.MONDAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DayOfMonthCursorTest {

	/**
	 * Holds the zone in force before the test, so restoreZone can put it back.
	 */
	private TimeZone savedZone;

	@Before
	public void setZone() {
		savedZone = TimeZone.getDefault();
		// A fixed zone makes the expected midnight values the same on every machine that runs the
		// test.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
	}

	@After
	public void restoreZone() {
		// Restoring the zone keeps the change from leaking into other tests in the same JVM.
		TimeZone.setDefault(savedZone);
	}

	/** Midnight of the given day in the default zone, as getDateAt returns it. */
	private static long midnight(int year, int month, int day) {
		// The month is zero-based, like the Calendar constants passed to it.
		return new GregorianCalendar(year, month, day).getTimeInMillis();
	}

	@Test
	public void firstRowHoldsThePreviousMonthsDaysEvenAcrossTheYear() {
		// 1 March 2013 is a Friday: with weeks starting on Monday the first row is 25 Feb .. 3 Mar.
		DayOfMonthCursor cursor = new DayOfMonthCursor(2013, MARCH, 1, MONDAY);

		// Column 3 of row 0 is the last day of the previous month, and column 4 is the first
		// in-month cell.
		assertFalse(cursor.isWithinCurrentMonth(0, 3));
		assertEquals(midnight(2013, FEBRUARY, 25), cursor.getDateAt(0, 0).getTimeInMillis());
		assertEquals(midnight(2013, FEBRUARY, 28), cursor.getDateAt(0, 3).getTimeInMillis());
		assertTrue(cursor.isWithinCurrentMonth(0, 4));
		assertEquals(midnight(2013, MARCH, 1), cursor.getDateAt(0, 4).getTimeInMillis());

		// 1 January 2013 is a Tuesday: cell (0,0) is Monday 31 December of the previous year.
		DayOfMonthCursor january = new DayOfMonthCursor(2013, JANUARY, 1, MONDAY);
		assertFalse(january.isWithinCurrentMonth(0, 0));
		assertEquals(midnight(2012, DECEMBER, 31), january.getDateAt(0, 0).getTimeInMillis());
	}

	@Test
	public void decemberLastRowGoesOnToJanuaryOfTheNextYear() {
		// December 2012 starts on a Saturday; its sixth row is Mon 31 Dec .. Sun 6 Jan 2013.
		DayOfMonthCursor cursor = new DayOfMonthCursor(2012, DECEMBER, 1, MONDAY);

		// The month's last day opens row 5, so this month needs a sixth row; the rest of that row
		// belongs to the next month.
		assertTrue(cursor.isWithinCurrentMonth(5, 0));
		assertEquals(midnight(2012, DECEMBER, 31), cursor.getDateAt(5, 0).getTimeInMillis());
		assertFalse(cursor.isWithinCurrentMonth(5, 1));
		assertEquals(midnight(2013, JANUARY, 1), cursor.getDateAt(5, 1).getTimeInMillis());
		assertEquals(midnight(2013, JANUARY, 6), cursor.getDateAt(5, 6).getTimeInMillis());
	}

	@Test
	public void selectionFollowsTheDayOfMonth() {
		DayOfMonthCursor cursor = new DayOfMonthCursor(2013, MARCH, 15, MONDAY);
		// Friday 15 March 2013: third row, fifth column
		assertTrue(cursor.isSelected(2, 4));

		// Moving the selection must also clear the old cell, checked below along with the cells
		// beside the new one.
		cursor.setSelectedDayOfMonth(31);
		// Sunday 31 March 2013: fifth row, last column
		assertTrue(cursor.isSelected(4, 6));
		assertFalse(cursor.isSelected(2, 4));
		assertFalse(cursor.isSelected(4, 5));
		assertFalse(cursor.isSelected(3, 6));
	}
}
