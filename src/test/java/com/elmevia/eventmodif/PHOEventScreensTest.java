/*
 * Drives the event details, delete, creation and modification screens in a French locale, entering
 * each one the way the app does: through PHOEventsLoader.openEventDetails, openEventCreation, or a
 * long press on the day grid. Each test then takes the activity the caller started from
 * AgendaTestEnv.follow. Every test starts from the events AgendaTestEnv.fresh seeds relative to
 * today. Shown text is compared with dates formatted separately through java.time in
 * Locale.FRANCE. Saved results are read back through PHOEventsLoader.getEventsForDay (find) or
 * straight from the calendar provider. Dialog buttons go through press, which idles the main
 * looper so their listeners run before the next assertion.
 */
package com.elmevia.eventmodif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmevia.AgendaTestEnv;
import com.elmevia.agenda.R;
import com.elmevia.day.PHODayActivity;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

/** Jobs 12 and 13: event details, delete, create and modify, reached as the views reach them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PHOEventScreensTest {
	/**
	 * Full weekday and month names, as the details screen writes its dates; the form buttons use
	 * the shorter "EEE dd MMM yyyy" pattern instead.
	 */
	private static final DateFormatter LONG = new DateFormatter("EEEE dd MMMM yyyy");

	/**
	 * Each test reseeds, because several tests delete, move or retitle seeded events and would
	 * otherwise change what later tests find by title and day.
	 */
	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
	}

	@Test
	public void detailsOfTimedEvent() throws Exception {
		Activity details = details("Réunion d'équipe", 0);

		assertEquals("Réunion d'équipe", text(details, R.id.eventDetailTitle));
		// Timed events read "Du", two spaces, the long date and the start hour, then a new line
		// with only the end hour, since start and end share the day.
		assertEquals("Du  " + LONG.day(0) + " à 09:00\nJusqu'à 10:00", text(details, R.id.eventDetailDate));
		assertEquals("Point hebdomadaire", text(details, R.id.eventDetailDescription));
		assertEquals("Salle 4", text(details, R.id.eventDetailLocation));
		assertEquals(View.VISIBLE, details.findViewById(R.id.eventDetailLocation).getVisibility());
		assertEquals("Travail", text(details, R.id.eventDetailCalendar));
	}

	@Test
	public void detailsOfOneDayAndMultiDayAllDayEvents() throws Exception {
		Activity oneDay = details("Pont", 0);
		// A one-day all-day event shows a single date after "Le" and no hour at all.
		assertEquals("Le  " + LONG.day(0), text(oneDay, R.id.eventDetailDate));
		assertEquals("Bureaux fermés", text(oneDay, R.id.eventDetailDescription));
		// The seeded "Pont" has no location, so both the value and its label are hidden rather
		// than left blank.
		assertEquals(View.GONE, oneDay.findViewById(R.id.eventDetailLocation).getVisibility());
		assertEquals(View.GONE, oneDay.findViewById(R.id.eventDetailLocationTitle).getVisibility());
		assertEquals("Jours fériés", text(oneDay, R.id.eventDetailCalendar));

		Activity multiDay = details("Week-end à la mer", 2);
		// The range names the last day it covers (today + 4) as the inclusive end, although the
		// provider row ends at midnight of today + 5 (see the checks below).
		assertEquals("Du  " + LONG.day(2) + "\nJusqu'au " + LONG.day(4), text(multiDay, R.id.eventDetailDate));
		assertEquals("Bord de mer", text(multiDay, R.id.eventDetailLocation));
	}

	@Test
	public void oneDayAllDayEventReadsOneDateInTheDevicesZone() throws Exception {
		// The default zone is switched and the data reseeded, because fresh seeds against today in
		// the current default zone; finally restores the zone so later tests run in the original
		// one.
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			AgendaTestEnv.fresh(); // seeded on the Paris today
			// In Paris, a UTC midnight falls at 01:00 or 02:00 local time, yet the event must
			// still show exactly one date, today's.
			assertEquals("Le  " + LONG.day(0), text(details("Pont", 0), R.id.eventDetailDate));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void savedMultiDayAllDayEventKeepsItsDays() throws Exception {
		// Only the title is edited, so the stored dates must come back exactly as they were
		// seeded.
		Activity details = details("Week-end à la mer", 2);
		details.findViewById(R.id.eventDetailModify).performClick();
		Activity form = AgendaTestEnv.follow(details);
		((EditText) form.findViewById(R.id.modifyTitle)).setText("Week-end à Annecy");
		form.findViewById(R.id.eventModifOK).performClick();

		// The provider row is read directly, so the check sees the raw dtstart and dtend values
		// that were written; try-with-resources closes the cursor.
		try (Cursor row = form.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { "dtstart", "dtend" }, "title = ?", new String[] { "Week-end à Annecy" }, null)) {
			assertTrue(row.moveToFirst());
			// All-day starts are stored as UTC midnight of their first day, e.g. today + 2 at
			// 00:00 UTC, as epoch milliseconds.
			assertEquals(LocalDate.now().plusDays(2).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), row.getLong(0));
			// The end is the UTC midnight after the last day, today + 5, making the range
			// end-exclusive: days 2, 3 and 4.
			assertEquals(LocalDate.now().plusDays(5).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), row.getLong(1));
		}
		// The retitled event still shows on its last day but not on the exclusive end day.
		assertNotNull(find("Week-end à Annecy", 4));
		assertNull(find("Week-end à Annecy", 5));
	}

	@Test
	public void deleteAsksThenDeletesThroughTheProvider() throws Exception {
		Activity details = details("Dentiste", 0);
		// The id is captured before deletion, because afterwards find can no longer reach the
		// event.
		long id = find("Dentiste", 0).id;

		details.findViewById(R.id.eventDetailDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// The event is still present while the question is showing, so deletion waits for the
		// positive answer.
		assertNotNull(find("Dentiste", 0));
		press(confirm, DialogInterface.BUTTON_POSITIVE);

		assertTrue(details.isFinishing());
		assertNull(PHOEventsLoader.getEventWithId(id));
		assertNull(find("Dentiste", 0));
		// Another event of the same day is untouched, so only the chosen row was removed.
		assertNotNull(find("Réunion d'équipe", 0));
	}

	@Test
	public void longPressOnAnEmptyHourOfTheDayViewCreatesAnEventThere() throws Exception {
		// setup() runs the activity through create, start and resume; settle is then called before
		// the grid's height is used.
		Activity day = Robolectric.buildActivity(PHODayActivity.class).setup().get();
		AgendaTestEnv.settle();
		View content = day.findViewById(R.id.dayScrollContent);
		// The point sits halfway down the 21st hour, e.g. on a 2400-pixel grid y = 2400 × 21.5 /
		// 24 = 2150, which lies inside 21:00 to 22:00 (2100 to 2200).
		float y = content.getHeight() * 21.5f / 24; // the grid is 24 hours tall; 21:00-22:00 is free
		// Both events carry the same down time, so the view treats them as one gesture.
		long down = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, y, 0));
		// The looper is advanced to twice the long-press timeout while the finger is down, so the
		// pending long-press callback fires before the release arrives.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
		content.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, y, 0));

		Activity form = AgendaTestEnv.follow(day);
		assertEquals(PHOEventModifActivity.class, form.getClass());
		assertEquals("21:00", text(form, R.id.modifyStartHour));
		assertEquals("22:00", text(form, R.id.modifyEndHour));
		// A new event from the grid covers exactly the one-hour slot on a single date.
		assertEquals(text(form, R.id.modifyStartDate), text(form, R.id.modifyEndDate));
		Spinner calendars = (Spinner) form.findViewById(R.id.modifyCalendar);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < calendars.getAdapter().getCount(); i++) {
			offered.add(calendars.getAdapter().getItem(i));
		}
		// Only these two calendars are offered; the read-only "Jours fériés" calendar is not among
		// them.
		assertEquals(List.of("Personnel", "Travail"), offered);
		// Index 1 is "Travail", which is saved as calendar id 2 (checked below).
		calendars.setSelection(1);
		((EditText) form.findViewById(R.id.modifyTitle)).setText("Cinéma");
		form.findViewById(R.id.eventModifOK).performClick();

		assertTrue(form.isFinishing());
		// The new event is on today, at the hour that was long-pressed.
		PHOEvent saved = find("Cinéma", 0);
		assertEquals(21, saved.startDate.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, saved.startDate.get(Calendar.MINUTE));
		assertEquals(22, saved.endDate.get(Calendar.HOUR_OF_DAY));
		assertEquals(2, saved.calendarId);
		assertFalse(saved.allDay);
	}

	@Test
	public void modifyFromDetailsChangesTitleDayAndTimes() throws Exception {
		Activity details = details("Revue de projet", 0);
		details.findViewById(R.id.eventDetailModify).performClick();
		Activity form = AgendaTestEnv.follow(details);
		assertEquals(PHOEventModifActivity.class, form.getClass());
		assertEquals("Revue de projet", text(form, R.id.modifyTitle));
		assertEquals("14:00", text(form, R.id.modifyStartHour));
		assertEquals("15:30", text(form, R.id.modifyEndHour));
		assertEquals("Travail", ((Spinner) form.findViewById(R.id.modifyCalendar)).getSelectedItem());

		((EditText) form.findViewById(R.id.modifyTitle)).setText("Revue reportée");
		// Both dates move to tomorrow so the event keeps its one-day shape; only the hours change
		// length.
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		pickDate(form, R.id.modifyStartDate, tomorrow);
		pickDate(form, R.id.modifyEndDate, tomorrow);
		pickTime(form, R.id.modifyStartHour, 16, 0);
		pickTime(form, R.id.modifyEndHour, 17, 30);
		// The form buttons use the short French pattern, here for tomorrow.
		assertEquals(new DateFormatter("EEE dd MMM yyyy").day(1), text(form, R.id.modifyStartDate));
		assertEquals("16:00", text(form, R.id.modifyStartHour));
		assertEquals("17:30", text(form, R.id.modifyEndHour));

		// Going back with unsaved changes asks first and does not finish on its own.
		form.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(form.isFinishing());
		// The positive answer saves the changes: the old title disappears, and the new one is
		// found only on tomorrow.
		press(ask, DialogInterface.BUTTON_POSITIVE);

		assertTrue(form.isFinishing());
		assertNull(find("Revue de projet", 0));
		assertNull(find("Revue reportée", 0));
		PHOEvent moved = find("Revue reportée", 1);
		assertEquals(16, moved.startDate.get(Calendar.HOUR_OF_DAY));
		assertEquals(17, moved.endDate.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, moved.endDate.get(Calendar.MINUTE));
		// The description was never edited and is carried over into the saved event.
		assertEquals("Relecture du planning", moved.description.toString());
	}

	@Test
	public void aFormForAnEventNoLongerLoadedStartsToday() throws Exception {
		// Id 999 is not among the loaded events, so the form falls back to today as its start
		// date.
		Activity form = Robolectric.buildActivity(PHOEventModifActivity.class, new Intent().putExtra("eventId", 999L))
				.setup().get();
		assertEquals(new DateFormatter("EEE dd MMM yyyy").day(0), text(form, R.id.modifyStartDate));
		// The end date can still be picked from that fallback.
		pickDate(form, R.id.modifyEndDate, LocalDate.now().plusDays(1));
		assertEquals(new DateFormatter("EEE dd MMM yyyy").day(1), text(form, R.id.modifyEndDate));
	}

	@Test
	public void allDayHidesTheTimesAndSavesAnAllDayEvent() throws Exception {
		Activity details = details("Week-end à la mer", 2);
		details.findViewById(R.id.eventDetailModify).performClick();
		Activity existing = AgendaTestEnv.follow(details);
		// An all-day event opens with the box ticked and its hour buttons hidden.
		assertTrue(((CheckBox) existing.findViewById(R.id.modifyAllDay)).isChecked());
		assertEquals(View.GONE, existing.findViewById(R.id.modifyStartHour).getVisibility());
		existing.onBackPressed();
		// Going back here, the negative answer still lets the form finish.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(existing.isFinishing());

		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Null arguments open a blank creation form, whose hour buttons are visible until all-day
		// is ticked.
		PHOEventsLoader.openEventCreation(caller, null, null);
		Activity form = AgendaTestEnv.follow(caller);
		assertEquals(View.VISIBLE, form.findViewById(R.id.modifyStartHour).getVisibility());
		((EditText) form.findViewById(R.id.modifyTitle)).setText("Congé");
		// The click ticks the box and hides both hour buttons at once.
		form.findViewById(R.id.modifyAllDay).performClick();
		assertEquals(View.GONE, form.findViewById(R.id.modifyStartHour).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.modifyEndHour).getVisibility());
		form.findViewById(R.id.eventModifOK).performClick();

		// The saved all-day event covers only today, not the day after.
		assertTrue(find("Congé", 0).allDay);
		assertNull(find("Congé", 1));
	}

	// ---- helpers ----

	/** Opens the details of an event as the views do: from the loaded events, through the loader. */
	private static Activity details(String title, int day) throws Exception {
		// A bare Activity serves as the caller, so that follow can pick up the screen the loader
		// starts from it.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PHOEventsLoader.openEventDetails(caller, find(title, day));
		Activity details = AgendaTestEnv.follow(caller);
		// Fails early if the loader opened anything other than the details screen.
		assertEquals(PHOEventDetailActivity.class, details.getClass());
		return details;
	}

	/** The event of that title among those the views load for today + day, or null. */
	private static PHOEvent find(String title, int day) {
		PHOGregorianCalendar date = new PHOGregorianCalendar();
		// Calendar.add carries across month and year ends, so offsets such as -7 or +7 work on any
		// day.
		date.add(Calendar.DAY_OF_MONTH, day);
		for (PHOEvent e : PHOEventsLoader.getEventsForDay(date)) {
			// The first loaded event with that title wins; titles are compared as strings through
			// toString.
			if (title.equals(e.title.toString())) {
				return e;
			}
		}
		// Tests rely on this null to check that an event was deleted or moved away from a day.
		return null;
	}

	private static String text(Activity a, int id) {
		// Also used for the date and hour buttons and the title field, which are all TextView
		// subclasses.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void pickDate(Activity form, int button, LocalDate date) {
		form.findViewById(button).performClick();
		// The click has just shown the picker, so it is the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so LocalDate's month 3 becomes 2.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	private static void pickTime(Activity form, int button, int hour, int minute) {
		form.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The hour is given on the 24-hour clock, e.g. 17 and 30 for 17:30.
		picker.updateTime(hour, minute);
		press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** Clicks a dialog button; its listener runs from the main looper, as on a device. */
	private static void press(AlertDialog dialog, int which) {
		// getButton needs the dialog to be showing; idling afterwards runs the listener the click
		// posted.
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** French dates, worded independently of the app's own formatting. */
	private static final class DateFormatter {
		private final DateTimeFormatter format;

		DateFormatter(String pattern) {
			// The locale is fixed to France, so the expected text follows the fr-rFR resources
			// whatever the JVM default locale is.
			format = DateTimeFormatter.ofPattern(pattern, Locale.FRANCE);
		}

		String day(int fromToday) {
			// LocalDate.now() uses the default zone, the same zone the seeding reads today from.
			return LocalDate.now().plusDays(fromToday).format(format);
		}
	}
}
