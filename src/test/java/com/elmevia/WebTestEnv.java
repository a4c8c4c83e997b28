/*
 * Prepares and waits for the screens that depend on WebServiceStub. fresh resets the app through
 * AgendaTestEnv and then puts the service back to answering with zeroed request counts.
 * settleUntil repeats AgendaTestEnv.settle until a condition holds. The remaining helpers build
 * dates, open the day view, click views and find views by their text.
 */
package com.elmevia;

import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.day.PHODayActivity;
import com.elmevia.dayinfo.PHODayInfoGeneric;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

import stubs.web.WebServiceStub;

/** What the tests of the web-fed jobs share: the web stand-in, waiting, the day view and its pictos. */
public final class WebTestEnv {
	private WebTestEnv() {
	}

	/** A fresh app (AgendaTestEnv.fresh) and the web stand-in running, answering, its counts at 0. */
	public static void fresh() throws Exception {
		// The app is reset before the service is started, so no manager left from an earlier test
		// can send the first requests.
		AgendaTestEnv.fresh();
		WebServiceStub.start();
		WebServiceStub.setFailing(false);
		WebServiceStub.resetRequestCounts();
	}

	/** Settles until done holds, at most about 12 seconds; returns whether it holds. */
	public static boolean settleUntil(Callable<Boolean> done) throws Exception {
		// Twenty rounds of about 600 ms each, plus a final check after the last round, make 21
		// checks in all.
		for (int i = 0; i < 20; i++) {
			if (holds(done)) {
				return true;
			}
			AgendaTestEnv.settle();
		}
		return holds(done);
	}

	/** The app fills its lists on worker threads: a look while one is being filled counts as not yet. */
	private static boolean holds(Callable<Boolean> done) throws Exception {
		try {
			return done.call();
		} catch (ConcurrentModificationException e) {
			return false;
		}
	}

	/** Local noon of a date (month 1-12). */
	public static PHOGregorianCalendar date(int year, int month, int day) {
		PHOGregorianCalendar cal = new PHOGregorianCalendar();
		// Months are zero-based in the calendar, hence month - 1. Noon keeps the day the same
		// under any daylight-saving shift.
		cal.set(year, month - 1, day, 12, 0, 0);
		return cal;
	}

	/** This year's Christmas, a public holiday in every year the stand-in serves. */
	public static PHOGregorianCalendar christmas() {
		return date(new PHOGregorianCalendar().get(Calendar.YEAR), 12, 25);
	}

	/** Whether the day-info manager has an entry of that kind for the day. */
	public static boolean hasInfo(PHOGregorianCalendar day, Class<? extends PHODayInfoGeneric> kind) {
		for (PHODayInfoGeneric info : PHODayInfoManager.manager().getDayInfoForDay(day)) {
			// Exact class comparison: an entry of a subclass of kind does not count.
			if (info.getClass() == kind) {
				return true;
			}
		}
		return false;
	}

	/** The day view on a date, opened as the menu opens it once the shared date is set. */
	public static PHODayActivity openDay(PHOGregorianCalendar date) throws Exception {
		// Set before the activity is built, since setup runs its creation at once.
		PHOAgendaActivity.setCommonSelectedDate(date);
		PHODayActivity day = Robolectric.buildActivity(PHODayActivity.class).setup().get();
		AgendaTestEnv.settle();
		return day;
	}

	/** Clicks a view (its onClick attribute calls the activity) and returns the activity it started, if any. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T click(Activity from, View v) throws Exception {
		v.performClick();
		// peekNextStartedActivity leaves the intent in place, so follow can still take it. No
		// started activity returns null.
		return shadowOf(from).peekNextStartedActivity() == null ? null : (T) AgendaTestEnv.follow(from);
	}

	/** The first view under root showing that text. */
	public static View withText(View root, String text) {
		// contentEquals compares characters only, so styled text matches plain text.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		// Depth-first in child order, returning the first match.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
