/*
 * Robolectric tests of the day information fetched from the web service and of where it shows:
 * public holidays, school holidays, weather and the horoscope. The tests start or restart the app,
 * wait with settleUntil until a condition holds, and read per-endpoint request counts, which the
 * assertions show starting from zero again after each restart. The cache rules are driven by
 * setting the last-download preferences before a restart: holidays are reused at 14 days and
 * fetched again at 15, and weather is fetched again once it is from an earlier day. Other tests
 * redraw the month view through a recording canvas, open day and week views, and write settings
 * preferences directly to check that what shows changes.
 */
package com.elmevia.dayinfo;

import static com.elmevia.WebTestEnv.christmas;
import static com.elmevia.WebTestEnv.date;
import static com.elmevia.WebTestEnv.hasInfo;
import static com.elmevia.WebTestEnv.openDay;
import static com.elmevia.WebTestEnv.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.web.WebServiceStub.getRequestCount;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.AgendaTestEnv;
import com.elmevia.WebTestEnv;
import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.day.PHODayActivity;
import com.elmevia.fileutil.PHOFileUtilManager;
import com.elmevia.month.PHOMonthView;
import com.elmevia.settings.PHOPreferenceManager;
import com.elmevia.timeutil.PHOGregorianCalendar;
import com.elmevia.week.PHOWeekActivity;

import stubs.web.WebServiceStub;

/** Job 20 (day-info data) and what it shows: holiday colours, weather icons, saints, settings changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
public class PHODayInfoManagerTest {
	/**
	 * These are the request paths counted by counts(), in the order holidays, school holidays,
	 * weather.
	 */
	private static final String HOLIDAYS = "/jours-feries", SCHOOL = "/vacances-scolaires", METEO = "Meteo/getPrevisionMeteo";
	/** In the stand-in's school year: off in every zone; off in zone A but not in zone C (the default). */
	private static final PHOGregorianCalendar SCHOOL_DAY = date(2026, 12, 21), ZONE_A_DAY = date(2027, 2, 25);

	@Before
	public void setUp() throws Exception {
		WebTestEnv.fresh();
	}

	/**
	 * Returns true only once the manager exists and all three kinds of data are loaded: a holiday
	 * on christmas(), a school holiday on SCHOOL_DAY and weather for today. It is the usual wait
	 * condition after a start.
	 */
	private static boolean ready() {
		return PHODayInfoManager.manager() != null && hasInfo(christmas(), PHODayInfoHoliday.class)
				&& hasInfo(SCHOOL_DAY, PHODayInfoSchoolHoliday.class) && hasInfo(new PHOGregorianCalendar(), PHODayInfoMeteo.class);
	}

	/**
	 * The array order follows HOLIDAYS, SCHOOL, METEO, so {0, 0, 1} means only the weather was
	 * requested.
	 */
	private static int[] counts() {
		return new int[] { getRequestCount(HOLIDAYS), getRequestCount(SCHOOL), getRequestCount(METEO) };
	}

	/** A new start of the app: statics forgotten, preferences and cache files kept, launcher intent sent. */
	private static void restart() throws Exception {
		WebTestEnv.fresh();
		AgendaTestEnv.start();
	}

	/**
	 * Returns the epoch millis of now minus the given days, the form written into the
	 * last-download preferences below.
	 */
	private static long daysAgo(int days) {
		PHOGregorianCalendar cal = new PHOGregorianCalendar();
		cal.add(Calendar.DATE, -days);
		return cal.getTimeInMillis();
	}

	@Test
	public void downloadedCachedReusedFifteenDaysAndWeatherOnceADay() throws Exception {
		// Service down: nothing shows and nothing is kept, so the next start asks again.
		WebServiceStub.setFailing(true);
		AgendaTestEnv.start();
		// The test waits until each endpoint has been asked exactly once against the failing
		// service, then settles so the failure handling finishes before anything is checked.
		assertTrue(settleUntil(() -> counts()[0] == 1 && counts()[1] == 1 && counts()[2] == 1));
		AgendaTestEnv.settle();
		assertFalse(hasInfo(christmas(), PHODayInfoHoliday.class) || hasInfo(new PHOGregorianCalendar(), PHODayInfoMeteo.class));
		assertNull(PHOFileUtilManager.readFile(PHODayInfoHolidaysManager.HOLIDAY_FILENAME));
		// -1 means no successful holiday download is recorded, which is why the next start asks
		// again.
		assertEquals(-1L, (long) PHOPreferenceManager.getLongPreference("last_holiday_dl_day"));

		restart();
		assertTrue(settleUntil(PHODayInfoManagerTest::ready));
		// This start gets answers, since ready needs data and no cache file exists yet, and it
		// makes one request per endpoint.
		assertArrayEquals(new int[] { 1, 1, 1 }, counts());
		assertTrue(PHOFileUtilManager.readFile(PHODayInfoHolidaysManager.HOLIDAY_FILENAME).contains("Noël"));
		assertTrue(PHOFileUtilManager.readFile(PHODayInfoHolidaysManager.SCHOOL_HOLIDAY_FILENAME).contains("Vacances de Noël"));
		// The weather cache file is meteo.json, and its content is checked for the "date_controle"
		// entry.
		assertTrue(PHOFileUtilManager.readFile("meteo.json").contains("date_controle"));

		// Same day: everything from the cache files.
		restart();
		assertTrue(settleUntil(PHODayInfoManagerTest::ready));
		AgendaTestEnv.settle();
		// Started again on the same day, all three kinds of data come from the cache files without
		// a single request.
		assertArrayEquals(new int[] { 0, 0, 0 }, counts());

		// Holidays downloaded 14 days ago are kept; weather from yesterday is asked again.
		PHOPreferenceManager.setPreference("last_holiday_dl_day", daysAgo(14));
		PHOPreferenceManager.setPreference("last_meteo_dl_day", daysAgo(1));
		restart();
		// The test waits for the weather request too, because ready may already hold from the
		// cache before that request is made.
		assertTrue(settleUntil(() -> ready() && counts()[2] == 1));
		AgendaTestEnv.settle();
		assertArrayEquals(new int[] { 0, 0, 1 }, counts());

		// 15 days: both holiday lists again.
		PHOPreferenceManager.setPreference("last_holiday_dl_day", daysAgo(15));
		restart();
		assertTrue(settleUntil(() -> ready() && counts()[0] == 1 && counts()[1] == 1));
		AgendaTestEnv.settle();
		assertArrayEquals(new int[] { 1, 1, 0 }, counts());
		// Read from the cache, then downloaded: Christmas holds Noël and the school holidays once each.
		assertEquals(2, PHODayInfoHolidaysManager.manager().getDayInfoForDay(christmas()).size());
	}

	@Test
	public void holidayColoursAndWeatherIconsShowInMonthDayAndWeekViews() throws Exception {
		Activity month = AgendaTestEnv.launch();
		assertTrue(settleUntil(PHODayInfoManagerTest::ready));
		// The resource colours are compared with the paint colours that drawMonth records.
		int holiday = month.getResources().getColor(R.color.holiday_day_number);
		int school = month.getResources().getColor(R.color.school_holiday_day_number);
		PHOGregorianCalendar today = new PHOGregorianCalendar();
		PHODayInfoMeteo meteo = PHOMeteoManager.manager().getDayInfoForDay(today);

		// Month view: today's weather icon right before today's number; Christmas in the holiday colour.
		List<Object> drawn = drawMonth(month, today);
		// This is the position of today's month icon in drawing order, and the next entry must be
		// today's number.
		int at = drawn.indexOf(meteo.getMonthBmp());
		assertTrue(at >= 0);
		// Entries are recorded as "number@colour", so the prefix pins the day number whatever its
		// colour.
		assertTrue(((String) drawn.get(at + 1)).startsWith(today.getDay() + "@"));
		// The 25 of the christmas() month is drawn in the holiday colour.
		assertTrue(drawMonth(month, christmas()).contains("25@" + holiday));

		// Day view: day number colours, the saint, the weather picto only on a day with weather.
		PHODayActivity noel = openDay(christmas());
		assertEquals(holiday, dayNumber(noel).getCurrentTextColor());
		assertEquals("St Noël", ((TextView) noel.findViewById(R.id.dayEphemeride)).getText().toString());
		assertEquals(school, dayNumber(openDay(SCHOOL_DAY)).getCurrentTextColor());
		PHODayActivity plain = openDay(date(2026, 12, 2));
		assertEquals(month.getResources().getColor(R.color.day_day_number), dayNumber(plain).getCurrentTextColor());
		// A day with no weather keeps its weather picto INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, plain.findViewById(R.id.day_meteo_picto).getVisibility());
		ImageView picto = openDay(today).findViewById(R.id.day_meteo_picto);
		assertEquals(View.VISIBLE, picto.getVisibility());
		// assertSame requires the very bitmap object the manager holds, not an equal copy.
		assertSame(meteo.getDayBmp(), ((BitmapDrawable) picto.getDrawable()).getBitmap());

		// Week view: the label of the 25th.
		PHOAgendaActivity.setCommonSelectedDate(christmas());
		Activity week = Robolectric.buildActivity(PHOWeekActivity.class).setup().get();
		boolean found = false;
		// All seven labels are scanned for one ending in " 25", and found makes sure that day
		// appeared in the week at all.
		for (int id : new int[] { R.id.wMonday, R.id.wTuesday, R.id.wWednesday, R.id.wThursday, R.id.wFriday, R.id.wSaturday, R.id.wSunday }) {
			TextView label = week.findViewById(id);
			if (label.getText().toString().endsWith(" 25")) {
				found = true;
				assertEquals(holiday, label.getCurrentTextColor());
			}
		}
		assertTrue(found);
	}

	@Test
	public void zoneAndSignChangesInTheSettingsChangeWhatShows() throws Exception {
		Activity app = AgendaTestEnv.start();
		assertTrue(settleUntil(PHODayInfoManagerTest::ready));
		// Under the default zone the ZONE_A_DAY has no school holiday, which is the baseline for
		// the change below.
		assertFalse(hasInfo(ZONE_A_DAY, PHODayInfoSchoolHoliday.class));
		PHODayActivity day = openDay(new PHOGregorianCalendar());
		ImageView horoPicto = day.findViewById(R.id.day_horo_picto);
		assertEquals(View.VISIBLE, horoPicto.getVisibility());

		// As the settings screen writes them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("school_holiday_zone", "A")
				.putString("horoscope_sign", "Lion").commit();
		// The test waits until today's horoscope exists with the sign Lion, which shows the
		// preference change was picked up without a restart.
		assertTrue(settleUntil(() -> hasInfo(new PHOGregorianCalendar(), PHODayInfoHoroscope.class)
				&& "Lion".equals(PHOHoroscopeManager.manager().getDayInfoForDay(new PHOGregorianCalendar()).getSign())));
		assertTrue(hasInfo(ZONE_A_DAY, PHODayInfoSchoolHoliday.class));
		assertEquals(app.getResources().getColor(R.color.school_holiday_day_number),
				dayNumber(openDay(ZONE_A_DAY)).getCurrentTextColor());
		// horoPicto belongs to the day screen opened before the change, so the lion_c drawable
		// shows the open screen was updated in place.
		assertEquals(R.drawable.lion_c, shadowOf(horoPicto.getDrawable()).getCreatedFromResId());

		// Turning display_horoscope off removes today's horoscope data and makes the picto
		// INVISIBLE.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_horoscope", false).commit();
		AgendaTestEnv.settle();
		assertFalse(hasInfo(new PHOGregorianCalendar(), PHODayInfoHoroscope.class));
		assertEquals(View.INVISIBLE, horoPicto.getVisibility());
	}

	private static TextView dayNumber(PHODayActivity day) {
		return day.findViewById(R.id.dayNumber);
	}

	/**
	 * Redraws the month view on a date through a recording canvas: the day numbers it draws as
	 * "number@colour", the bitmaps it draws as themselves, in drawing order.
	 */
	private static List<Object> drawMonth(Activity month, PHOGregorianCalendar date) throws Exception {
		// The month grid's private mBitmap and mCanvas fields are reached by reflection.
		PHOMonthView view = month.findViewById(R.id.monthVGridView);
		final List<Object> drawn = new ArrayList<Object>();
		Field bitmap = PHOMonthView.class.getDeclaredField("mBitmap");
		bitmap.setAccessible(true);
		// The recorder draws into the view's own bitmap, so rendering still happens. Only the
		// four-argument drawText and the Rect-based drawBitmap are recorded, and other overloads
		// pass through unseen.
		Canvas recording = new Canvas((Bitmap) bitmap.get(view)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text + "@" + paint.getColor());
				super.drawText(text, x, y, paint);
			}

			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
				drawn.add(b);
				super.drawBitmap(b, src, dst, paint);
			}
		};
		Field canvas = PHOMonthView.class.getDeclaredField("mCanvas");
		canvas.setAccessible(true);
		// Replacing mCanvas sends the view's cell drawing through the recorder.
		canvas.set(view, recording);
		view.goToDate(date);
		// The recorded calls arrive through mCanvas, and the canvas passed to draw is a fresh
		// bitmap of the view's size.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return drawn;
	}
}
