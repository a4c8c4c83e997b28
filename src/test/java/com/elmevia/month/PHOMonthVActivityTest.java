/*
 * Robolectric test of the natively drawn month grid and the day list beneath it. assertDots reads
 * pixels from a bitmap of the grid to find the event dots, and the tests also check today's mark
 * and the selection mark. cell() works out a day's box from the grid's private cursor and size
 * fields, so the pixel checks follow the real layout. Taps, a long press, swipes and the arrow
 * taps then change the selection, request event details or a new event, and move between months.
 * The day list is checked for title, time text and dot filter on each row.
 */
package com.elmevia.month;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import android.app.Activity;
import android.graphics.*;
import android.view.View;
import android.widget.*;
import com.elmevia.*;
import com.elmevia.agenda.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PHOMonthVActivityTest {
	private static final int DOT = 0xFFE65100, DISC = 0xFF90CAF9, WHITE = 0xFFFFFFFF;
	private static final int BLUE = 0xFF1E88E5, RED = 0xFFE53935, GREEN = 0xFF43A047;
	/**
	 * Fixed once per test instance, so every check uses the same day.
	 */
	private final LocalDate today = LocalDate.now();
	private PHOMonthView grid;

	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
	}

	@Test
	public void dotsTodayAndSelectionDrawnTapListsDayEventsFlingAndArrowsChangeMonth() throws Exception {
		Activity month = AgendaTestEnv.launch();
		shadowOf(month).getNextStartedActivity(); // the first launch's settings screen
		grid = month.findViewById(R.id.monthVGridView);
		ListView list = month.findViewById(R.id.monthVListView);
		Bitmap screen = Screen.show(grid);
		assertDots(screen, today);
		// A pixel 10 px below the centre falls inside the disc that marks the selected day.
		assertEquals(DISC, pixel(screen, today, 10)); // today is selected: a disc
		assertRows(list, "Pont", "Toute la journée", GREEN, "Réunion d'équipe", "De 09:00 à 10:00", RED,
				"Dentiste", "De 09:30 à 10:15", BLUE, "Revue de projet", "De 14:00 à 15:30", RED,
				"Cours de yoga", "De 18:30 à 19:30", BLUE);

		// The other day is tomorrow, or yesterday when today is the month's last day, so the tap
		// always lands in the month on screen.
		boolean lastDay = today.getDayOfMonth() == today.lengthOfMonth();
		LocalDate other = today.plusDays(lastDay ? -1 : 1);
		Screen.tap(grid, cell(other)[4], cell(other)[5]);
		screen = Screen.show(grid);
		assertEquals(DISC, pixel(screen, other, 10));
		// Once today is no longer selected it is drawn as a ring: 10 px below the centre is the
		// white inside, and 16 px is the ring itself.
		assertEquals(WHITE, pixel(screen, today, 10)); // today: a ring
		assertEquals(DISC, pixel(screen, today, 16));
		String title = lastDay ? "Appel client" : "Déjeuner avec Anna";
		assertRows(list, title, lastDay ? "De 16:00 à 16:30" : "De 12:30 à 13:30", lastDay ? RED : BLUE);
		View row = list.getChildAt(0);
		// Tapping the middle of the first row asks for that event's details.
		Screen.tap(list, row.getWidth() / 2, row.getTop() + row.getHeight() / 2);
		assertEquals(title, Screen.detailsAsked(month));
		Screen.longPress(grid, cell(other)[4], cell(other)[5]);
		assertEquals(other.getDayOfMonth(), Screen.creationAsked(month).getDay());

		LocalDate next = today.withDayOfMonth(1).plusMonths(1);
		// A swipe from x 250 to x 50 moves to the next month, and the reverse swipe comes back.
		Screen.swipe(grid, 250, 150, 50, 150);
		assertDots(Screen.show(grid), next);
		Screen.swipe(grid, 50, 150, 250, 150);
		assertDots(Screen.show(grid), today);
		// The arrows sit 15 px in from the grid's top corners: the right one moves forward, the
		// left one back.
		Screen.tap(grid, grid.getWidth() - 15, 15); // the arrows beside the month name
		assertDots(Screen.show(grid), next);
		Screen.tap(grid, 15, 15);
		assertDots(Screen.show(grid), today);
	}

	@Test
	public void listedTimesAreTheEventsOwnMinutes() throws Exception {
		// An event from 18:40 lasting 35 minutes must be listed as ending at 19:15, with its
		// minutes as they are.
		AgendaTestEnv.addEvent("Cinéma", 0, "18:40", 35, null);
		ListView list = AgendaTestEnv.launch().findViewById(R.id.monthVListView);
		List<String> times = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			times.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.monthCellTime)).getText().toString());
		}
		assertTrue(times.toString(), times.contains("De 18:40 à 19:15"));
	}

	/** The grid shows the date's month, with a dot exactly on the days the seeded calendars fill. */
	private void assertDots(Bitmap screen, LocalDate inMonth) throws Exception {
		// The cursor's month is zero-based, and LocalDate's is one-based.
		assertEquals(inMonth.getMonthValue() - 1, Screen.<DayOfMonthCursor>field(grid, "mCursor").getMonth());
		for (int d = 1; d <= inMonth.lengthOfMonth(); d++) {
			LocalDate day = inMonth.withDayOfMonth(d);
			long off = ChronoUnit.DAYS.between(today, day);
			// A day is busy if it lies 1 day back to 4 days ahead, or is a whole number of weeks
			// from today and no more than 14 days back. So offsets 7, 14 and 21 are busy and
			// offset 5 is not. Java's remainder of -14 by 7 is 0, so past weeks count as well.
			boolean busy = (off >= -1 && off <= 4) || (off >= -14 && off % 7 == 0);
			// The dot is sampled 7 px right of the box's left edge and 7 px above its bottom.
			assertEquals(day.toString(), busy, screen.getPixel(cell(day)[0] + 7, cell(day)[3] - 7) == DOT);
		}
	}

	/** Title, time text and dot colour of each row of the day's list. */
	private static void assertRows(ListView list, Object... cells) {
		View[] rows = new View[list.getAdapter().getCount()];
		// Each row takes three values, so the adapter's count must be a third of the cells.
		assertEquals(cells.length / 3, rows.length);
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
		}
		for (int i = 0; i < rows.length; i++) {
			assertEquals(cells[3 * i], ((TextView) rows[i].findViewById(R.id.monthCellTitle)).getText().toString());
			assertEquals(cells[3 * i + 1], ((TextView) rows[i].findViewById(R.id.monthCellTime)).getText().toString());
			assertEquals(new PorterDuffColorFilter((Integer) cells[3 * i + 2], PorterDuff.Mode.SRC_IN),
					((ImageView) rows[i].findViewById(R.id.monthCellDot)).getDrawable().getColorFilter());
		}
	}

	private int pixel(Bitmap screen, LocalDate day, int belowCenter) throws Exception {
		return screen.getPixel(cell(day)[4], cell(day)[5] + belowCenter);
	}

	/** left, top, right, bottom and centre of a day's box, laid out under the month and day names. */
	private int[] cell(LocalDate day) throws Exception {
		DayOfMonthCursor shown = Screen.field(grid, "mCursor");
		int w = Screen.field(grid, "mCellWidth"), h = Screen.field(grid, "mCellHeight"), border = Screen.field(grid, "mBorder");
		int row = shown.getRowOf(day.getDayOfMonth()), col = shown.getColumnOf(day.getDayOfMonth());
		// Each column adds the cell width plus a 1 px separator after the border. The rows start
		// below 30 px for the month name and 17 px for the day names. For example, with border 5
		// and width 40, column 2 starts at 5 + 41 * 2 = 87.
		int left = border + (w + 1) * col, top = 30 + 17 + h * row;
		// The first column's box starts at -1, and the last column's box stretches over the border
		// plus 2 px. The centre is then taken from this widened box.
		int[] r = { col == 0 ? -1 : left, top, left + w + (col == 6 ? border + 2 : 0), top + h };
		return new int[] { r[0], r[1], r[2], r[3], r[0] + (r[2] - r[0]) / 2, top + h / 2 };
	}
}
