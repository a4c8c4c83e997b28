/*
 * Robolectric tests of the day screen, drawn with native graphics under the fr-FR locale. setUp
 * launches the agenda, drops the settings intent of the first launch, opens the day screen from
 * the month menu and draws its scrolling content so it has a size. The tests check the header, the
 * all-day list and the event columns, which are read by reflection from the content's
 * _orderedEvents field. They also tap, long-press and swipe at pixel positions computed from the
 * hour height and the hours border, and compare drawn pixels. The last test destroys separate day
 * and month screens and checks that static listener lists no longer hold them.
 */
package com.elmevia.day;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import android.app.Activity;
import android.graphics.*;
import android.text.format.DateFormat;
import android.view.*;
import android.widget.*;
import com.elmevia.*;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.dayinfo.PHODaySaintsManager;
import com.elmevia.events.PHOEvent;
import com.elmevia.horoscope.PHOHoroscopeActivity;
import com.elmevia.meteo.PHOMeteoActivity;
import com.elmevia.month.PHOMonthVActivity;
import com.elmevia.month.PHOMonthView;
import com.elmevia.movies.PHOMovieActivity;
import com.elmevia.timeutil.PHOGregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PHODayActivityTest {
	/**
	 * Hour height and the width of the left hours column in pixels. A y of HOUR * 9.75 = 487.5
	 * falls at 9:45, and any x beyond HOURS_BORDER falls in the event columns.
	 */
	private static final int HOUR = 50, HOURS_BORDER = 40; // sizes at density 1
	/**
	 * month is kept so a test can open a new day screen from its menu after adding events.
	 */
	private Activity month, day;
	private View content;

	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
		month = AgendaTestEnv.launch();
		// The first launch queues the settings screen, and taking that intent off the month's
		// queue keeps it out of the rest of the test.
		shadowOf(month).getNextStartedActivity(); // the first launch's settings screen
		day = Screen.menu(month, R.id.gotoDay);
		content = day.findViewById(R.id.dayScrollContent);
		// Drawing the content here gives it a laid-out width before the tests compute column
		// positions from getWidth.
		Screen.show(content);
	}

	@Test
	public void headerAllDayListColumnsTapsSwipesAndPictos() throws Exception {
		PHOGregorianCalendar today = new PHOGregorianCalendar();
		assertHeader(today);
		assertTrue(text(R.id.dayEphemeride).startsWith("St "));
		ListView allDay = day.findViewById(R.id.dayAllDayEvtList);
		assertEquals(View.VISIBLE, allDay.getVisibility());
		assertEquals(1, allDay.getAdapter().getCount());
		assertEquals("Pont", ((PHOEvent) allDay.getAdapter().getItem(0)).title);
		// The overlapping appointments side by side, the rest in the first column.
		assertEquals(asList(asList("Réunion d'équipe", "Revue de projet", "Cours de yoga"), asList("Dentiste")), columns());
		// The area right of the hours border is split into two columns, and three quarters of its
		// width is the middle of the second one. For example, with a width of 480 this gives 40 +
		// 440 * 3 / 4 = 370.
		float secondColumn = HOURS_BORDER + (content.getWidth() - HOURS_BORDER) * 3 / 4f;
		// At 9:45 in the second column the tap lands on the appointment that sits beside the
		// overlapping ones.
		Screen.tap(content, secondColumn, HOUR * 9.75f);
		assertEquals("Dentiste", Screen.detailsAsked(day));
		// A long press at 3:30 on an empty slot asks for a new event, and the assertions show its
		// start rounded down to 3:00 on the same day.
		Screen.longPress(content, secondColumn, HOUR * 3.5f);
		PHOGregorianCalendar begin = Screen.creationAsked(day);
		assertTrue(begin.isSameDay(today));
		assertEquals(3, begin.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, begin.get(Calendar.MINUTE));

		day.findViewById(R.id.day_horo_picto).performClick();
		Screen.assertOpened(day, PHOHoroscopeActivity.class);
		day.findViewById(R.id.day_meteo_picto).performClick();
		Screen.assertOpened(day, PHOMeteoActivity.class);
		((ViewGroup) day.findViewById(R.id.dayEphemeride).getParent()).getChildAt(1).performClick();
		Screen.assertOpened(day, PHOMovieActivity.class);

		// Dragging 200 px to the left at noon moves to the next day, and the reverse drag below
		// comes back to today.
		Screen.swipe(content, 250, HOUR * 12, 50, HOUR * 12);
		PHOGregorianCalendar tomorrow = (PHOGregorianCalendar) today.clone();
		tomorrow.add(Calendar.DATE, 1);
		assertHeader(tomorrow);
		// The all-day list is hidden on a day that has no all-day event.
		assertEquals(View.GONE, allDay.getVisibility());
		assertEquals(asList(asList("Déjeuner avec Anna")), columns());
		Screen.swipe(content, 50, HOUR * 12, 250, HOUR * 12);
		assertHeader(today);
	}

	@Test
	public void boatAreaIsDrawnAndATapOnItShowsTheImageViewer() throws Exception {
		Bitmap boat = BitmapFactory.decodeResource(day.getResources(), R.drawable.ico_bateau);
		// The boat icon is expected 3 px past the hours border and centred on 15:30: top = 775 -
		// height / 2.
		int left = HOURS_BORDER + 3, top = (int) (HOUR * 15.5f) - boat.getHeight() / 2;
		// The sample point is the icon's horizontal centre, three quarters of the way down, so it
		// lies inside the icon.
		int x = boat.getWidth() / 2, y = boat.getHeight() * 3 / 4;
		// An equal pixel shows the icon is drawn unscaled at the expected place.
		assertEquals(boat.getPixel(x, y), Screen.show(content).getPixel(left + x, top + y));

		// The tap is 2 px below 15:30, which is inside the icon area.
		Screen.tap(content, left + x, HOUR * 15.5f + 2);
		Activity viewer = AgendaTestEnv.follow(day);
		assertEquals(PHODummyImageViewer.class, viewer.getClass());
		// The viewer's content holds one layout whose first child is the image and whose second is
		// the title.
		ViewGroup layout = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((ImageView) layout.getChildAt(0)).getDrawable() != null);
		assertEquals(day.getString(R.string.dummy_image_title), ((TextView) layout.getChildAt(1)).getText().toString());
	}

	@Test
	public void aWeeklyRuleWithoutDaysRepeatsOnTheWeekdayItStarts() throws Exception {
		// The event starts 7 days ago at 11:00 for 60 minutes with no BYDAY, so it repeats on
		// today's weekday and fills the 11:00 slot of the first column.
		AgendaTestEnv.addEvent("Piscine", -7, "11:00", 60, "FREQ=WEEKLY");
		content = Screen.menu(month, R.id.gotoDay).findViewById(R.id.dayScrollContent);
		assertEquals(asList(asList("Réunion d'équipe", "Piscine", "Revue de projet", "Cours de yoga"), asList("Dentiste")),
				columns());
	}

	@Test
	public void plainMonthlyRulesAtOverlappingHoursTakeTwoColumns() throws Exception {
		// Both monthly events start today. 20:00 to 21:00 and 20:30 to 21:30 overlap, so the
		// second goes into the second column.
		AgendaTestEnv.addEvent("Loyer", 0, "20:00", 60, "FREQ=MONTHLY");
		AgendaTestEnv.addEvent("Relevé compteur", 0, "20:30", 60, "FREQ=MONTHLY");
		content = Screen.menu(month, R.id.gotoDay).findViewById(R.id.dayScrollContent);
		assertEquals(asList(asList("Réunion d'équipe", "Revue de projet", "Cours de yoga", "Loyer"),
				asList("Dentiste", "Relevé compteur")), columns());
	}

	@Test
	public void redrawnAfterASizeChangeAndLetGoOnceClosed() throws Exception {
		int x = HOURS_BORDER + 10, y = (int) (HOUR * 9.25f); // in Réunion d'équipe, 9:00 to 10:00
		int meeting = Screen.show(content).getPixel(x, y);
		// A nonzero pixel means the meeting was actually drawn at that point.
		assertNotEquals(0, meeting);
		// Narrowing the content by 100 px keeps x inside the first column, so the same colour
		// there shows the view was redrawn for its new size.
		content.layout(0, 0, content.getWidth() - 100, content.getHeight());
		assertEquals(meeting, Screen.show(content).getPixel(x, y));

		ActivityController<PHODayActivity> dayScreen = Robolectric.buildActivity(PHODayActivity.class).setup();
		ActivityController<PHOMonthVActivity> monthScreen = Robolectric.buildActivity(PHOMonthVActivity.class).setup();
		// The grid is read before destroy because the grid itself is checked against the listener
		// list below.
		View grid = monthScreen.get().findViewById(R.id.monthVGridView);
		dayScreen.pause().stop().destroy();
		monthScreen.pause().stop().destroy();
		// After destroy, neither the day screen nor the grid may remain in the static listener
		// list read by reflection.
		ArrayList<?> infoListeners = (ArrayList<?>) AgendaTestEnv.getStatic(PHODayInfoManager.class, "_listeners");
		assertFalse(infoListeners.contains(dayScreen.get()) || infoListeners.contains(grid));
		assertFalse(((ArrayList<?>) AgendaTestEnv.getStatic(PHODaySaintsManager.class, "_listeners")).contains(dayScreen.get()));
		assertFalse(((ArrayList<?>) AgendaTestEnv.getStatic(PHOMonthView.class, "listeners")).contains(monthScreen.get()));
	}

	/**
	 * Formats the expected texts with the same patterns under the fr-FR locale, so day and month
	 * names come out in French.
	 */
	private void assertHeader(PHOGregorianCalendar date) {
		assertEquals(DateFormat.format("d", date).toString(), text(R.id.dayNumber));
		assertEquals(DateFormat.format("EEEE", date).toString(), text(R.id.dayName));
		assertEquals(DateFormat.format("MMMM yyyy", date).toString(), text(R.id.monthName));
	}

	private String text(int id) {
		return ((TextView) day.findViewById(id)).getText().toString();
	}

	/**
	 * _orderedEvents holds one list per column. Screen.titles turns it into nested title lists
	 * that compare with asList(asList(...)).
	 */
	private Object columns() throws Exception {
		return Screen.titles(Screen.<ArrayList<ArrayList<PHOEvent>>>field(content, "_orderedEvents"));
	}
}
