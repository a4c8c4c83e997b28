/*
 * Gives each test the same starting state. fresh registers and seeds a new CalendarProviderStub,
 * then resets the app's static managers, listener lists, download queues and counters by
 * reflection. addEvent writes events into that provider. start, launch and follow then build
 * activities from the intents the app sends. They settle after each one so that background loads
 * are delivered before the test inspects anything.
 */
package com.elmevia;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.PHOGenericAgendaActivity;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.city.PHOCityEventManager;
import com.elmevia.city.PHOCityMoodManager;
import com.elmevia.day.PHODayScrollViewContent;
import com.elmevia.dayinfo.PHODayInfoHolidaysManager;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.dayinfo.PHODaySaintsManager;
import com.elmevia.dayinfo.PHOHoroscopeManager;
import com.elmevia.dayinfo.PHOMeteoManager;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.month.PHOMonthView;
import com.elmevia.movies.PHOMovieManager;
import com.elmevia.proxy.PHOCityEvtMoodImgDownloadQueue;
import com.elmevia.proxy.PHOCityEvtMoodImgDownloadQueue.PHOImageType;
import com.elmevia.proxy.PHOImageCacheManager;
import com.elmevia.proxy.PHOProxyManager;
import com.elmevia.week.PHOWeekScrollViewContent;

import stubs.calendar.CalendarProviderStub;

/**
 * What the tests share: the calendar stand-in registered and seeded, the app's static singletons
 * forgotten (Robolectric keeps one class loader for the whole run), and the app launched as the
 * launcher does.
 */
public final class AgendaTestEnv {
	private AgendaTestEnv() {
	}

	/** A fresh app: new seeded calendar provider, no singleton or listener left from another test. */
	public static void fresh() throws Exception {
		// A new provider for each test, so events added by an earlier test are gone.
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
		CalendarProviderStub.seed(RuntimeEnvironment.getApplication().getContentResolver());
		// Marks the calendars as not loaded, so the events loader reads the newly seeded provider
		// rather than keeping an earlier test's data.
		setStatic(PHOEventsLoader.class, "isCalendarsLoaded", false);
		for (Class<?> c : new Class<?>[] { PHOCityMoodManager.class, PHOCityEventManager.class, PHOMovieManager.class,
				PHODaySaintsManager.class, PHODayInfoManager.class, PHOMeteoManager.class, PHODayInfoHolidaysManager.class,
				PHOHoroscopeManager.class }) {
			// Nulls the _instance field of every city, movie and day-info manager class.
			setStatic(c, "_instance", null);
		}
		for (Class<?> c : new Class<?>[] { PHODayScrollViewContent.class, PHOMonthView.class,
				PHOWeekScrollViewContent.class, PHOEventsLoader.class }) {
			((Collection<?>) getStatic(c, "listeners")).clear();
		}
		((Collection<?>) getStatic(PHODaySaintsManager.class, "_listeners")).clear();
		((Collection<?>) getStatic(PHODayInfoManager.class, "_listeners")).clear();
		// Clears the shared date and the remembered launch view, which tests such as the
		// first-launch one set or assert on.
		PHOAgendaActivity.setCommonSelectedDate(null);
		PHOGenericAgendaActivity.lastUsedLaunchView = null;
		// Download queues (one left waiting for a task of an earlier test would never start again),
		// proxy listeners, the image-cache index (read again from the preferences), the
		// running-activity count.
		setStatic(PHOProxyManager.class, "_cityEvtImgQueue", new PHOCityEvtMoodImgDownloadQueue(PHOImageType.PHOCityEvent));
		setStatic(PHOProxyManager.class, "_cityMoodImgQueue", new PHOCityEvtMoodImgDownloadQueue(PHOImageType.PHOCityMood));
		setStatic(PHOProxyManager.class, "_movieImgQueue", new PHOCityEvtMoodImgDownloadQueue(PHOImageType.PHOMovie));
		((Collection<?>) getStatic(PHOProxyManager.class, "_jsonListeners")).clear();
		setStatic(PHOImageCacheManager.class, "_filenameDict", null);
		// Zero running activities and no pending download, so lifecycle counting starts from
		// nothing.
		setStatic(PHOMaGendaActivity.class, "runningActivities", 0);
		setStatic(PHOMaGendaActivity.class, "shouldDownload", false);
	}

	/** An event of the Personnel calendar added as another calendar app would: days from today, local time, rule or none. */
	public static void addEvent(String title, int day, String time, int minutes, String rrule) {
		addEvent(1, title, day, time, minutes, rrule);
	}

	/** The same, in the calendar with the given id. */
	public static void addEvent(int calendarId, String title, int day, String time, int minutes, String rrule) {
		ZoneId zone = ZoneId.systemDefault();
		// The day offset is counted from today, and time is "HH:mm" in the device zone: day 1 at
		// "20:30" is tomorrow at 20:30 local time.
		long start = LocalDate.now().plusDays(day).atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli();
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		v.put(CalendarContract.Events.TITLE, title);
		v.put(CalendarContract.Events.DTSTART, start);
		v.put(CalendarContract.Events.EVENT_TIMEZONE, zone.getId());
		// A one-off event gets an end time. A recurring one gets a rule plus a duration in the
		// bare-seconds form instead: 90 minutes gives "P5400S".
		if (rrule == null) {
			v.put(CalendarContract.Events.DTEND, start + minutes * 60000L);
		} else {
			v.put(CalendarContract.Events.RRULE, rrule);
			v.put(CalendarContract.Events.DURATION, "P" + minutes * 60 + "S");
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
	}

	/** The launcher intent to the entry activity alone: the app's start, without the month view it opens. */
	public static Activity start() {
		// setup runs the whole creation lifecycle up to visible, so the activity has already sent
		// the intent that follow reads.
		return Robolectric.buildActivity(PHOAgendaActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Sends the launcher intent and returns the activity it leads to (the month view). */
	public static Activity launch() throws Exception {
		return follow(start());
	}

	/** Creates the activity that the given one started last, as the system would. */
	public static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so a second follow on the same
		// activity reads the next one.
		Intent next = shadowOf(from).getNextStartedActivity();
		String name = next.getComponent() != null ? next.getComponent().getClassName()
				// an implicit intent, resolved as the system does: with the type its data has
				: from.getPackageManager().resolveActivity(new Intent(next).setDataAndType(next.getData(),
						next.resolveType(from)), 0).activityInfo.name;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(cls, next).setup().get();
		settle();
		return activity;
	}

	/** Lets background loads finish and their results reach the main thread. */
	public static void settle() throws InterruptedException {
		// Six rounds of about 100 ms. Each sleep lets worker threads run, and each idle runs what
		// they posted to the main thread, which may itself post more work.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static Object getStatic(Class<?> c, String name) throws Exception {
		// getDeclaredField sees only the class's own fields. A renamed field throws
		// NoSuchFieldException, failing the test at once.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
