/*
 * Robolectric test of the calendar selection screen. The entry activity is built with a launcher
 * intent, and the month view is built from the activity that the entry starts. The calendar list
 * is opened from the month view's menu, while the month view is paused and stopped as it would be
 * under another screen. The test unticks the second row and presses back, then checks the calendar
 * provider's visible column. It finally resumes the month view and checks that today's list has
 * lost that calendar's events.
 */
package com.elmevia.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;
import com.elmevia.*;
import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.events.PHOEvent;
import com.elmevia.month.PHOMonthVActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PHOCalendarSelectionActivityTest {

	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void calendarsWithColoursToggledAndBackHidesThatCalendarsEvents() throws Exception {
		Activity entry = Robolectric.buildActivity(PHOAgendaActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		ActivityController<PHOMonthVActivity> month = Robolectric.buildActivity(PHOMonthVActivity.class,
				shadowOf(entry).getNextStartedActivity()).setup();
		AgendaTestEnv.settle();
		shadowOf(month.get()).getNextStartedActivity(); // the first launch's settings screen
		Activity calendars = Screen.menu(month.get(), R.id.selectCal);
		// Pausing and stopping the month view while the list is on top means resuming it later
		// goes through a restart, as after real navigation.
		month.pause().stop();
		ListView list = calendars.findViewById(R.id.calendarSelectList);
		Screen.show(list);
		// Rows come as name, colour and checked state: all three calendars start shown.
		assertRows(list, "Personnel", 0xFF1E88E5, true, "Travail", 0xFFE53935, true, "Jours fériés", 0xFF43A047, true);

		View work = list.getChildAt(1);
		// Tapping the middle of the second row toggles its check box.
		Screen.tap(list, work.getWidth() / 2, work.getTop() + work.getHeight() / 2);
		Screen.show(list);
		assertRows(list, "Personnel", 0xFF1E88E5, true, "Travail", 0xFFE53935, false, "Jours fériés", 0xFF43A047, true);
		// A full back press is sent as a key down followed by a key up.
		calendars.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		calendars.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(calendars.isFinishing());
		// The stored value is read straight from the calendar provider: the row with _id 2 must
		// now hold visible 0.
		try (Cursor c = calendars.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
				new String[] { "visible" }, "_id=?", new String[] { "2" }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(0));
		}

		month.restart().start().resume();
		AgendaTestEnv.settle();
		// The events are read from the day list adapter's private events field.
		Object todays = Screen.field(((ListView) month.get().findViewById(R.id.monthVListView)).getAdapter(), "events");
		// Only the events of the other calendars remain; titles() is given a list holding the
		// single day list.
		assertEquals(asList(asList("Pont", "Dentiste", "Cours de yoga")), Screen.titles(asList((List<PHOEvent>) todays)));
	}

	/** Each calendar row: name, colour square and check box, in that order. */
	private static void assertRows(ListView list, Object... cells) {
		// getChildCount counts only laid-out rows, so the list must have been shown before this
		// check.
		assertEquals(cells.length / 3, list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			assertEquals(cells[3 * i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertEquals(new PorterDuffColorFilter((Integer) cells[3 * i + 1], PorterDuff.Mode.SRC_IN),
					((ImageView) row.findViewById(R.id.calImg)).getDrawable().getColorFilter());
			assertEquals(cells[3 * i + 2], ((CheckBox) row.findViewById(R.id.calSelected)).isChecked());
		}
	}
}
