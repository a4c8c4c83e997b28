/*
 * Runs under a French locale. It opens the month, day and list views through the menu and checks
 * every menu item from each of them. Choosing the day, list or month view must be remembered both
 * in lastUsedLaunchView and in the saved preference. It also checks that landscape opens the week
 * view and that portrait returns to the remembered view, even when only the preference is left.
 */
package com.elmevia.agenda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.TextView;
import com.elmevia.*;
import com.elmevia.agenda.PHOGenericAgendaActivity.Launcher;
import com.elmevia.day.PHODayActivity;
import com.elmevia.list.PHOEventListActivity;
import com.elmevia.month.DayOfMonthCursor;
import com.elmevia.month.PHOMonthVActivity;
import com.elmevia.settings.*;
import com.elmevia.timeutil.PHOGregorianCalendar;
import com.elmevia.week.PHOWeekActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PHOGenericAgendaActivityTest {

	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
	}

	@Test
	public void eachMenuItemActsFromMonthDayAndListAndTheLastViewIsSaved() throws Exception {
		Activity month = AgendaTestEnv.launch();
		// Removes the settings intent the first launch leaves, so the reads below see only the
		// intents the menu starts.
		shadowOf(month).getNextStartedActivity(); // the first launch's settings screen
		Activity day = Screen.menu(month, R.id.gotoDay);
		Activity list = Screen.menu(day, R.id.gotoList);
		// month, day and list are all still alive, so each of them answers every item in turn.
		for (Activity view : new Activity[] { month, day, list }) {
			assertOpens(view, R.id.gotoSettings, PHOSettingsActivity.class, null);
			assertOpens(view, R.id.selectCal, PHOCalendarSelectionActivity.class, null);
			assertOpens(view, R.id.gotoDay, PHODayActivity.class, Launcher.DAY);
			assertOpens(view, R.id.gotoList, PHOEventListActivity.class, Launcher.LIST);
			assertOpens(view, R.id.gotoMonth, PHOMonthVActivity.class, Launcher.MONTH);
			shadowOf(view).clickMenuItem(R.id.addEvent);
			// The new event must start at the shared date, the date the three views work on.
			assertEquals(PHOAgendaActivity.getCommonSelectedDate().getTimeInMillis(),
					Screen.creationAsked(view).getTimeInMillis());
		}

		// Today brings the month and the day view back to today (the list's is in its own test).
		Screen.tap(month.findViewById(R.id.monthVGridView), 15, 15); // previous month arrow
		shadowOf(month).clickMenuItem(R.id.gotoToday);
		assertNull(shadowOf(month).getNextStartedActivity());
		DayOfMonthCursor shown = Screen.field(month.findViewById(R.id.monthVGridView), "mCursor");
		// Both sides use the calendar's zero-based months.
		assertEquals(new PHOGregorianCalendar().get(PHOGregorianCalendar.MONTH), shown.getMonth());
		// the grid still works on the shared date, so a day tapped afterwards reaches the other views
		assertSame(PHOAgendaActivity.getCommonSelectedDate(), Screen.field(month.findViewById(R.id.monthVGridView), "mSelectedDate"));
		// A leftward swipe moves the day view to another day before Today is chosen.
		Screen.swipe(day.findViewById(R.id.dayScrollContent), 250, 600, 50, 600);
		shadowOf(day).clickMenuItem(R.id.gotoToday);
		assertNull(shadowOf(day).getNextStartedActivity());
		// The day number shown must be today's, formatted with "d" in the test's locale.
		assertEquals(DateFormat.format("d", new PHOGregorianCalendar()).toString(),
				((TextView) day.findViewById(R.id.dayNumber)).getText().toString());
	}

	@Test
	public void landscapeOpensWeekAndPortraitTheLastViewEvenAfterARestart() throws Exception {
		Activity month = AgendaTestEnv.launch();
		shadowOf(month).getNextStartedActivity();
		Activity day = Screen.menu(month, R.id.gotoDay);
		Screen.rotate(day, "land");
		// Rotating the day view to landscape starts the week view.
		Activity week = AgendaTestEnv.follow(day);
		assertEquals(PHOWeekActivity.class, week.getClass());
		Screen.rotate(week, "port");
		// The menu last chose the day view, so portrait starts it rather than the month view.
		Screen.assertOpened(week, PHODayActivity.class);

		PHOGenericAgendaActivity.lastUsedLaunchView = null; // a new process has only the preferences
		Screen.rotate(week, "port");
		Screen.assertOpened(week, PHODayActivity.class);
	}

	/** The item opens the screen; the day, list and month views are remembered, also in the preferences. */
	private static void assertOpens(Activity view, int item, Class<?> screen, Launcher remembered) {
		// Settings and calendar selection pass null and must leave the remembered view as it was.
		Launcher before = PHOGenericAgendaActivity.lastUsedLaunchView;
		shadowOf(view).clickMenuItem(item);
		Screen.assertOpened(view, screen);
		assertEquals(remembered == null ? before : remembered, PHOGenericAgendaActivity.lastUsedLaunchView);
		int saved = PHOPreferenceManager.getIntPreference(PHOGenericAgendaActivity.LAST_USED_VIEW);
		// The preference holds the enum's ordinal, so it maps back through Launcher.values().
		// Reordering the enum would change what saved values mean.
		assertEquals(PHOGenericAgendaActivity.lastUsedLaunchView, Launcher.values()[saved]);
	}
}
