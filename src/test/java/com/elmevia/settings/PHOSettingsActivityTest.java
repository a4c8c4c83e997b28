/*
 * Checks that preferences changed on the settings screen reach other screens: the school-holiday
 * zone changes which days PHODayInfoManager reports as school holidays, and the horoscope sign and
 * its display checkbox change the day view's pictogram and the horoscope screen it opens. Each
 * test starts from WebTestEnv.fresh() and launches the month screen before following to a
 * PHOSettingsActivity. It then sets a preference object directly and calls AgendaTestEnv.settle()
 * before asserting.
 */
package com.elmevia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.AgendaTestEnv;
import com.elmevia.WebTestEnv;
import com.elmevia.agenda.R;
import com.elmevia.day.PHODayActivity;
import com.elmevia.dayinfo.PHODayInfoGeneric;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.dayinfo.PHODayInfoSchoolHoliday;
import com.elmevia.timeutil.PHOGregorianCalendar;

import stubs.web.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PHOSettingsActivityTest {

	@Before
	public void setUp() throws Exception {
		WebTestEnv.fresh();
	}

	/**
	 * Builds a calendar for the date with a 0-based month, as in java.util.Calendar, so 1 is
	 * February. It returns true as soon as any day info for that date is a
	 * PHODayInfoSchoolHoliday, and false when the list is empty or holds none.
	 */
	private static boolean isSchoolHoliday(int year, int month, int day) {
		PHOGregorianCalendar cal = new PHOGregorianCalendar();
		cal.set(year, month, day);
		for (PHODayInfoGeneric info : PHODayInfoManager.manager().getDayInfoForDay(cal)) {
			if (info instanceof PHODayInfoSchoolHoliday)
				return true;
		}
		return false;
	}

	@Test
	public void zoneChosenOnFirstLaunchChangesTheSchoolHolidayDays() throws Exception {
		Activity month = AgendaTestEnv.launch();
		PHOSettingsActivity settings = (PHOSettingsActivity) AgendaTestEnv.follow(month);
		// Winter holidays 2027 (stand-in data): zone C from 6 to 21 February, zone A from 13 to 28.
		assertTrue(isSchoolHoliday(2027, 1, 8));
		assertFalse(isSchoolHoliday(2027, 1, 27));

		((ListPreference) settings.findPreference(settings.getString(R.string.settingsSchoolHolidayKey))).setValue("A");
		AgendaTestEnv.settle();
		// With zone A the two answers swap: 8 February comes before A's 13–28 span and 27 February
		// lies inside it.
		assertFalse(isSchoolHoliday(2027, 1, 8));
		assertTrue(isSchoolHoliday(2027, 1, 27));
	}

	@Test
	public void signAndHidingChosenFromTheMenuReachTheDayViewAndHoroscope() throws Exception {
		// The activity from this first launch is dropped; the month screen used below comes from
		// the second launch.
		AgendaTestEnv.launch();
		Activity month = AgendaTestEnv.launch();
		// Settings is reached here through the month menu item, then followed like any started
		// activity.
		shadowOf(month).clickMenuItem(R.id.gotoSettings);
		PHOSettingsActivity settings = (PHOSettingsActivity) AgendaTestEnv.follow(month);
		((ListPreference) settings.findPreference(settings.getString(R.string.settingsHoroSignKey))).setValue("Lion");
		AgendaTestEnv.settle();

		shadowOf(month).clickMenuItem(R.id.gotoDay);
		PHODayActivity day = (PHODayActivity) AgendaTestEnv.follow(month);
		ImageView picto = (ImageView) day.findViewById(R.id.day_horo_picto);
		assertEquals(View.VISIBLE, picto.getVisibility());
		// getCreatedFromResId shows which resource the pictogram was loaded from, so choosing Lion
		// must pick lion_c.
		assertEquals(R.drawable.lion_c, shadowOf(picto.getDrawable()).getCreatedFromResId());
		// Tapping the pictogram must start the horoscope screen, and its sign name must match the
		// chosen sign.
		picto.performClick();
		Activity horoscope = AgendaTestEnv.follow(day);
		assertEquals("Lion", ((TextView) horoscope.findViewById(R.id.signName)).getText().toString());

		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.settingsDisplayHoroKey))).setChecked(false);
		AgendaTestEnv.settle();
		assertEquals(View.INVISIBLE, picto.getVisibility());
	}
}
