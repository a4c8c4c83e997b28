/*
 * Runs the week screen under Robolectric with French resources and checks what it shows and how it
 * reacts to touch. The first test seeds a cached holiday entry for today, launches the month
 * screen, rotates it to landscape and follows to the week activity. It then checks the day labels,
 * all-day lists and per-day event columns, a tap and a long press mapped from coordinates, and a
 * swipe each way that moves by one week. The second test narrows the laid-out view and checks that
 * what it draws is not blank.
 */
package com.elmevia.week;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import android.app.Activity;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.*;
import com.elmevia.*;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHODayInfoHolidaysManager;
import com.elmevia.events.PHOEvent;
import com.elmevia.fileutil.PHOFileUtilManager;
import com.elmevia.settings.PHOPreferenceManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PHOWeekActivityTest {
	/**
	 * Ids in Monday-to-Sunday order, so index i is the column i days after Monday.
	 */
	private static final int[] LABELS = { R.id.wMonday, R.id.wTuesday, R.id.wWednesday, R.id.wThursday, R.id.wFriday,
			R.id.wSaturday, R.id.wSunday };
	private static final int[] ALL_DAY = { R.id.wAllMonday, R.id.wAllTuesday, R.id.wAllWednesday, R.id.wAllThursday,
			R.id.wAllFriday, R.id.wAllSaturday, R.id.wAllSunday };
	/**
	 * Set by the first test before assertWeek reads its views.
	 */
	private Activity week;

	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
	}

	@Test
	public void sevenDaysFromMondayHolidayLabelsAllDayListsTapsAndSwipes() throws Exception {
		// Today is a public holiday in the holiday list downloaded, and cached, earlier today.
		PHOGregorianCalendar today = new PHOGregorianCalendar();
		// The holiday file gives the day in epoch seconds, hence the division by 1000. Storing
		// today's millis as the last download day marks the file as already fetched today.
		PHOFileUtilManager.writeFile(PHODayInfoHolidaysManager.HOLIDAY_FILENAME,
				"[{\"title\":\"Fête\",\"day\":\"" + today.getTimeInMillis() / 1000 + "\"}]");
		PHOPreferenceManager.setPreference("last_holiday_dl_day", today.getTimeInMillis());
		Activity month = AgendaTestEnv.launch();
		shadowOf(month).getNextStartedActivity(); // the first launch's settings screen
		Screen.rotate(month, "land");
		week = AgendaTestEnv.follow(month);
		View content = week.findViewById(R.id.weekScrollContent);
		Screen.show(content);

		// goToLastDayOfWeek(MONDAY) is expected to move the clone back to this week's Monday.
		// todayColumn is the day count between the two dates, for example 3 on a Thursday.
		PHOGregorianCalendar monday = (PHOGregorianCalendar) today.clone();
		monday.goToLastDayOfWeek(Calendar.MONDAY);
		int todayColumn = today.intervalTo(Calendar.DATE, monday);
		assertWeek(monday, todayColumn);
		// Read by reflection: for each day, a list of side-by-side sub-columns, each a list of
		// events. Today's first sub-column must hold three events and the second the dentist.
		ArrayList<ArrayList<ArrayList<PHOEvent>>> days = Screen.field(content, "_orderedEvents");
		assertEquals(asList(asList("Réunion d'équipe", "Revue de projet", "Cours de yoga"), asList("Dentiste")),
				Screen.titles(days.get(todayColumn)));
		// The coordinates assume a 40-pixel gutter on the left, seven day columns each one pixel
		// wider than an even share, and 50 pixels per hour. For a 1000-pixel width, dayWidth is
		// 960 / 7 + 1 = 138. The tap at 50 * 9.75 is 9:45, three quarters across today's column,
		// which lands in its second sub-column.
		int dayWidth = (content.getWidth() - 40) / 7 + 1;
		float secondColumn = 40 + dayWidth * todayColumn + dayWidth * 3 / 4f;
		Screen.tap(content, secondColumn, 50 * 9.75f);
		assertEquals("Dentiste", Screen.detailsAsked(week));
		// 5.5 day widths is the middle of column 5, which is Saturday since column 0 is Monday.
		// The requested creation must fall on that date, at hour 3, because 3:30 lies in that
		// hour.
		Screen.longPress(content, 40 + dayWidth * 5.5f, 50 * 3.5f); // Saturday, empty at 3:30
		PHOGregorianCalendar saturday = (PHOGregorianCalendar) monday.clone();
		saturday.add(Calendar.DATE, 5);
		PHOGregorianCalendar asked = Screen.creationAsked(week);
		assertTrue(asked.isSameDay(saturday));
		assertEquals(3, asked.get(Calendar.HOUR_OF_DAY));

		// A leftward drag from x 250 to 50 must show the next week, so today's column becomes
		// todayColumn - 7, which no label index reaches and so no label takes the holiday colour;
		// the rightward drag returns to this week.
		Screen.swipe(content, 250, 600, 50, 600);
		monday.add(Calendar.DATE, 7);
		assertWeek(monday, todayColumn - 7);
		Screen.swipe(content, 50, 600, 250, 600);
		monday.add(Calendar.DATE, -7);
		assertWeek(monday, todayColumn);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void redrawnAfterASizeChange() throws Exception {
		Activity month = AgendaTestEnv.launch();
		Screen.rotate(month, "land");
		View content = AgendaTestEnv.follow(month).findViewById(R.id.weekScrollContent);
		Screen.show(content);
		// Narrowing the layout by 100 pixels forces a size change; a blank ARGB_8888 bitmap at the
		// new size is what the redrawn view must differ from.
		content.layout(0, 0, content.getWidth() - 100, content.getHeight());
		Bitmap blank = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		assertFalse(Screen.show(content).sameAs(blank));
	}

	/** Labels from Monday (today's in the holiday colour) and each day's all-day list, as seeded. */
	private void assertWeek(PHOGregorianCalendar monday, int todayColumn) {
		PHOGregorianCalendar date = (PHOGregorianCalendar) monday.clone();
		for (int i = 0; i < 7; i++, date.add(Calendar.DATE, 1)) {
			TextView label = week.findViewById(LABELS[i]);
			assertEquals(DateFormat.format("E d", date).toString(), label.getText().toString());
			// Only today's label takes the holiday colour, since the seeded holiday file names
			// only today.
			int colour = i == todayColumn ? R.color.holiday_day_number : R.color.day_day_number;
			assertEquals(week.getResources().getColor(colour), label.getCurrentTextColor());
			int offset = i - todayColumn;
			// Offsets are counted from today. Pont is expected on today alone and Week-end à la
			// mer on today+2 to today+4; other days must hide their list as INVISIBLE, and a shown
			// list must hold exactly one item.
			String allDay = offset == 0 ? "Pont" : offset >= 2 && offset <= 4 ? "Week-end à la mer" : null;
			ListView list = week.findViewById(ALL_DAY[i]);
			assertEquals(allDay == null ? View.INVISIBLE : View.VISIBLE, list.getVisibility());
			if (allDay != null) {
				assertEquals(1, list.getAdapter().getCount());
				assertEquals(allDay, ((PHOEvent) list.getAdapter().getItem(0)).title);
			}
		}
	}
}
