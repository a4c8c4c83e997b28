/*
 * Robolectric tests of the agenda's scrolling event list, run in a French locale on data seeded by
 * AgendaTestEnv. Most tests call open(), which reaches the list screen from the month view's menu
 * and sets the shared screen and list fields; rows() and drag() depend on those fields, so open()
 * must run first. rows() renders every adapter position and turns each one into either a
 * day-section title or an event's title and time text. section() builds the expected titles
 * relative to the real current day, so the expected lists stay correct on any date. drag() plays a
 * finger drag and then waits, which drives paging at both ends of the list.
 */
package com.elmevia.list;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import android.app.Activity;
import android.graphics.*;
import android.text.format.DateFormat;
import android.view.*;
import android.widget.*;
import com.elmevia.*;
import com.elmevia.agenda.R;
import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.events.PHOCalendar;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PHOEventListActivityTest {
	/**
	 * Rows that repeat on several seeded days, kept as constants so the expected lists stay short;
	 * each is a title and its time text joined by one space, the way rows() builds them.
	 */
	private static final String YOGA = "Cours de yoga De 18:30 à 19:30", WEEKEND = "Week-end à la mer Toute la journée";
	/**
	 * Set by open() or by a test itself; section() reads its localized strings from it.
	 */
	private Activity screen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// A fresh environment for each test keeps events or state from an earlier test from
		// leaking into the expected rows.
		AgendaTestEnv.fresh();
	}

	/** The list view, opened from the month view's menu. */
	private void open() throws Exception {
		Activity month = AgendaTestEnv.launch();
		shadowOf(month).getNextStartedActivity(); // the first launch's settings screen
		screen = Screen.menu(month, R.id.gotoList);
		list = screen.findViewById(R.id.mainList);
		// The list is shown once so it has a layout before the tests read visible positions or
		// drag across it.
		Screen.show(list);
	}

	@Test
	public void daySectionsMoreAtBothEndsAndTodayScrollsToToday() throws Exception {
		open();
		// The first window covers today through two weeks ahead: every day from 0 to 4, then only
		// the weekly yoga on days 7 and 14. That makes 18 rows, the same count the search test
		// expects after clearing. Days 5 and 6 have no events, so they get no section.
		List<String> first = asList(section(0), "Pont Toute la journée", "Réunion d'équipe De 09:00 à 10:00",
				"Dentiste De 09:30 à 10:15", "Revue de projet De 14:00 à 15:30", YOGA, section(1),
				"Déjeuner avec Anna De 12:30 à 13:30", section(2), WEEKEND, section(3), WEEKEND, section(4), WEEKEND,
				section(7), YOGA, section(14), YOGA);
		assertEquals(first, rows());

		// Six upward finger moves of 250 px each carry the list to its end, and reaching the end
		// loads the next page, which holds day 21.
		for (int i = 0; i < 6; i++) {
			drag(280, 30); // towards later days: more come when the end shows
		}
		// Each pull loads earlier days when the top shows, and that load can push the first
		// visible position above 0 again, so the loop stops only once the top stays reached.
		while (list.getFirstVisiblePosition() > 0) {
			drag(30, 280); // back up: earlier days come when the top shows
		}
		// After both loads the list holds 26 rows: 6 earlier rows for days -14, -7 and -1, the
		// first 18 rows unchanged at 6..23, and day 21 at 24..25. The subList bounds below depend
		// on those counts.
		List<String> all = rows();
		List<String> earlier = asList(section(-14), YOGA, section(-7), YOGA, section(-1), "Appel client De 16:00 à 16:30");
		assertEquals(earlier, all.subList(0, 6));
		assertEquals(first, all.subList(6, 24));
		assertEquals(asList(section(21), YOGA), all.subList(24, 26));

		int today = all.indexOf(section(0));
		drag(280, 30);
		drag(280, 30);
		// Two more drags must carry today's section out of view above the top, so the menu action
		// below has something to scroll back to.
		assertTrue(list.getFirstVisiblePosition() > today);
		shadowOf(screen).clickMenuItem(R.id.gotoToday);
		// Ten rounds of 300 ms plus a redraw leave the smooth scroll to today time to finish
		// before its position is checked.
		for (int i = 0; i < 10; i++) {
			Screen.idle(300);
			Screen.show(list);
		}
		assertTrue(list.getFirstVisiblePosition() <= today && today <= list.getLastVisiblePosition());
	}

	@Test
	public void searchMatchesTitlesAndDescriptionsAlsoAmongEventsWithoutDescription() throws Exception {
		open();
		EditText search = screen.findViewById(R.id.listSearchText);
		search.setText("TAPIS"); // in the yoga class's description; the dentist has none
		assertEquals(asList(section(0), YOGA, section(7), YOGA, section(14), YOGA), rows());
		search.setText("réunion");
		// The lowercase query matches a capitalised title, so matching ignores case.
		assertEquals(asList(section(0), "Réunion d'équipe De 09:00 à 10:00"), rows());
		search.setText("anna"); // the header names the section of the first result shown
		// The idle lets the pinned section header catch up with the filtered list.
		Screen.idle(100);
		assertEquals(asList(section(1), "Déjeuner avec Anna De 12:30 à 13:30"), rows());
		assertEquals(section(1), ((TextView) screen.findViewById(R.id.sectionHeader)).getText().toString());
		((ViewGroup) search.getParent()).getChildAt(1).performClick(); // the clear button
		// Clearing the search brings back all 18 rows of the first window.
		assertEquals(18, list.getAdapter().getCount());
	}

	@Test
	public void todayStaysInViewWhenEarlierDaysArePutInFront() throws Exception {
		// Daily for 11 occurrences from 12 days back, this covers days -12 through -2.
		AgendaTestEnv.addEvent("Footing", -12, "07:00", 30, "FREQ=DAILY;COUNT=11"); // every day of the past days
		open();
		// One drag moves away from the top, so going back to today has to scroll up and reach the
		// top, and reaching the top inserts earlier days in front of today.
		drag(280, 30);
		shadowOf(screen).clickMenuItem(R.id.gotoToday); // back at the top: earlier days come in front
		for (int i = 0; i < 10; i++) {
			Screen.idle(300);
			Screen.show(list);
		}
		int today = rows().indexOf(section(0));
		// A position above 0 shows that earlier days were put in front of today's section.
		assertTrue(today > 0);
		assertTrue(list.getFirstVisiblePosition() <= today && today <= list.getLastVisiblePosition());
	}

	@Test
	public void clearTappedEarlyAndACalendarShownAgainAfterAnEmptyList() throws Exception {
		// Launching seeds the calendars; hiding all three then leaves the list with nothing to
		// show.
		AgendaTestEnv.launch();
		for (int id : new int[] { 1, 2, 3 }) {
			showCalendar(id, false);
		}
		// The screen is built directly, not through the menu, so the test can drive its lifecycle
		// by hand.
		org.robolectric.android.controller.ActivityController<PHOEventListActivity> controller =
				Robolectric.buildActivity(PHOEventListActivity.class).setup();
		screen = controller.get();
		((ViewGroup) screen.findViewById(R.id.listSearchText).getParent()).getChildAt(1).performClick(); // before the list comes
		// The clear button is pressed before loading finishes; once loading settles, the list must
		// still be empty.
		AgendaTestEnv.settle();
		list = screen.findViewById(R.id.mainList);
		assertEquals(0, list.getAdapter().getCount());

		showCalendar(2, true); // on the calendar screen, then back
		// The stop and restart cycle is what the screen goes through on coming back from the
		// calendar screen, and it must reload calendar 2's events.
		controller.pause().stop().restart().start().resume();
		assertTrue(rows().contains("Réunion d'équipe De 09:00 à 10:00"));
	}

	@Test
	public void aDayOfNextYearScrolledToKeepsItsYear() throws Exception {
		PHOGregorianCalendar day = new PHOGregorianCalendar(); // a yoga day in June next year
		int year = day.get(Calendar.YEAR);
		// Stepping by whole weeks from today keeps to the weekly yoga day; the loop stops at the
		// first such day that falls in next year, from June on.
		while (day.get(Calendar.YEAR) == year || day.get(Calendar.MONTH) < Calendar.JUNE) {
			day.add(Calendar.DATE, 7);
		}
		Activity month = AgendaTestEnv.launch();
		// The shared selected date is set before the list opens, so the list starts on that
		// far-off day.
		PHOAgendaActivity.setCommonSelectedDate(day);
		screen = Screen.menu(month, R.id.gotoList);
		list = screen.findViewById(R.id.mainList);
		Screen.show(list);
		// A short drag makes the list update the shared selected date from the day it has scrolled
		// to; that date must still be in next year.
		drag(280, 200);
		assertEquals(year + 1, PHOAgendaActivity.getCommonSelectedDate().get(Calendar.YEAR));
	}

	private static void showCalendar(int id, boolean visible) {
		// Changing the flag alone is not enough: updateCalVisibility passes it on to the loader.
		PHOCalendar cal = PHOEventsLoader.getCalendar(id);
		cal.visible = visible;
		PHOEventsLoader.updateCalVisibility(cal);
	}

	private void drag(int fromY, int toY) throws InterruptedException {
		Screen.move(list, 160, fromY, 160, toY, 100, 1000);
		// The 2 s wait plus settle() leaves time for the fling and for any page load it starts.
		Screen.idle(2000);
		AgendaTestEnv.settle();
	}

	/** What each row shows: a day section, or an event's title and time, its title and dot in its colour. */
	private List<String> rows() {
		View[] views = new View[list.getAdapter().getCount()];
		for (int i = 0; i < views.length; i++) {
			// Passing a null convertView renders a new view for every adapter position, so rows
			// off screen are included too.
			views[i] = list.getAdapter().getView(i, null, list);
		}
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < views.length; i++) {
			TextView section = views[i].findViewById(R.id.listSectionTitle);
			TextView title = views[i].findViewById(R.id.listCellTitle);
			// A visible section title marks a day-section row; any other row is an event.
			if (section.getVisibility() == View.VISIBLE) {
				rows.add(section.getText().toString());
				continue;
			}
			// An event row's title colour and its dot's SRC_IN filter must both equal the event's
			// own colour.
			int colour = ((PHOEvent) list.getAdapter().getItem(i)).color;
			assertEquals(colour, title.getCurrentTextColor());
			assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN),
					((ImageView) views[i].findViewById(R.id.listCellDot)).getDrawable().getColorFilter());
			rows.add(title.getText() + " " + ((TextView) views[i].findViewById(R.id.listCellTime)).getText());
		}
		return rows;
	}

	/** The title of the day section the given number of days from today. */
	private String section(int days) {
		PHOGregorianCalendar date = new PHOGregorianCalendar();
		date.add(Calendar.DATE, days);
		// Days -1, 0 and 1 use the localized yesterday, today and tomorrow words. Any other day is
		// a weekday and date, with the year added only when the day falls in another year; near
		// the end of December, for example, section(21) shows a year.
		if (days >= -1 && days <= 1) {
			return screen.getString(days == 0 ? R.string.today : days == 1 ? R.string.tomorrow : R.string.yesterday);
		}
		boolean thisYear = date.get(Calendar.YEAR) == new PHOGregorianCalendar().get(Calendar.YEAR);
		return DateFormat.format(thisYear ? "EEEE dd MMM" : "EEEE dd MMM yyyy", date).toString();
	}
}
