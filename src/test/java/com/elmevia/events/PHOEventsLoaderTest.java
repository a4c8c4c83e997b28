/*
 * Checks what PHOEventsLoader reads from AgendaTestEnv's seeded calendar provider: which titles it
 * returns for a day, the calendars it reads, their editability, and hiding them through
 * updateCalVisibility. It also covers a calendar inserted after the first read. titlesOn builds
 * today plus an offset with Calendar.add and collects the titles getEventsForDay returns for that
 * day. Offsets on both sides of today check weekly recurrences forward and back.
 */
package com.elmevia.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.elmevia.AgendaTestEnv;
import com.elmevia.timeutil.PHOGregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class PHOEventsLoaderTest {

	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
	}

	private static List<String> titlesOn(int dayOffset) {
		PHOGregorianCalendar day = new PHOGregorianCalendar();
		day.add(Calendar.DAY_OF_MONTH, dayOffset);
		List<String> titles = new ArrayList<String>();
		for (PHOEvent event : PHOEventsLoader.getEventsForDay(day)) {
			titles.add(event.title.toString());
		}
		return titles;
	}

	@Test
	public void oneOffAllDayAndRecurringEventsComeOnTheirDaysOnly() {
		List<String> today = titlesOn(0);
		assertTrue(today.containsAll(Arrays.asList("Pont", "Réunion d'équipe", "Dentiste", "Cours de yoga")));
		// The only event tomorrow is the lunch; the multi-day and recurring events do not reach
		// it.
		assertEquals(Arrays.asList("Déjeuner avec Anna"), titlesOn(1));
		assertEquals(Arrays.asList("Week-end à la mer"), titlesOn(4));
		// The day after the multi-day event's last day is empty, which matches its end-exclusive
		// stored end.
		assertEquals(Arrays.asList(), titlesOn(5));
		// The yoga class recurs a week later and also appeared a week earlier.
		assertEquals(Arrays.asList("Cours de yoga"), titlesOn(7));
		assertEquals(Arrays.asList("Cours de yoga"), titlesOn(-7));
	}

	@Test
	public void calendarsAreReadAndHiddenOnesLeaveTheDays() {
		assertTrue(PHOEventsLoader.areEventsToDisplay());
		PHOCalendar holidays = PHOEventsLoader.getCalendar(3);
		assertEquals("Jours fériés", holidays.name);
		// The holidays calendar is read-only, while the personal one is editable.
		assertFalse(holidays.canEdit());
		assertTrue(PHOEventsLoader.getCalendar(1).canEdit());

		PHOCalendar work = PHOEventsLoader.getCalendar(2);
		// Only the visible flag changes before it is passed to updateCalVisibility. The work
		// meeting then leaves the day, while the dentist appointment stays.
		work.visible = false;
		PHOEventsLoader.updateCalVisibility(work);
		assertFalse(titlesOn(0).contains("Réunion d'équipe"));
		assertTrue(titlesOn(0).contains("Dentiste"));

		for (int id : new int[] { 1, 3 }) {
			PHOCalendar cal = PHOEventsLoader.getCalendar(id);
			cal.visible = false;
			PHOEventsLoader.updateCalVisibility(cal);
		}
		// With all three calendars hidden, nothing remains to display.
		assertFalse(PHOEventsLoader.areEventsToDisplay());
	}

	@Test
	public void eventsOfACalendarAddedSinceTheCalendarsWereReadComeOnTheirDays() {
		// This first call makes the loader read the calendars before calendar 9 exists.
		titlesOn(0); // the calendars are read
		ContentValues calendar = new ContentValues();
		calendar.put("_id", 9);
		calendar.put("name", "Club de tennis");
		calendar.put("calendar_access_level", 700);
		calendar.put("calendar_color", 0xff2e7d32);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
		// The event is added on the new calendar only after the calendar row exists.
		AgendaTestEnv.addEvent(9, "Tournoi", 0, "10:00", 60, null);

		// The new calendar's event appears, and the calendar itself can be fetched by id.
		assertTrue(titlesOn(0).contains("Tournoi"));
		assertEquals("Club de tennis", PHOEventsLoader.getCalendar(9).name);
	}
}
