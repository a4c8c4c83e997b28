/*
 * Checks the entry activity on a first launch and on the next one. It must finish itself, create
 * the day-info manager, reset an old shared date to today, and open the month view. On the first
 * launch the month view also starts settings; on the second it does not.
 */
package com.elmevia.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import com.elmevia.AgendaTestEnv;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.month.PHOMonthVActivity;
import com.elmevia.settings.PHOSettingsActivity;
import com.elmevia.timeutil.PHOGregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class PHOAgendaActivityTest {

	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
	}

	@Test
	public void firstLaunchOpensMonthViewAndSettingsNextLaunchMonthViewAlone() throws Exception {
		PHOGregorianCalendar old = new PHOGregorianCalendar();
		// A date a year back, so the assertion below shows that the entry activity replaced it
		// with today.
		old.add(Calendar.YEAR, -1);
		PHOAgendaActivity.setCommonSelectedDate(old);

		// Built without the launcher intent, so this also covers a start by any other intent.
		PHOAgendaActivity entry = Robolectric.buildActivity(PHOAgendaActivity.class).setup().get();
		assertTrue(entry.isFinishing());
		assertTrue(PHODayInfoManager.manager() != null);
		assertTrue(PHOAgendaActivity.getCommonSelectedDate().isSameDay(new PHOGregorianCalendar()));
		Activity month = AgendaTestEnv.follow(entry);
		assertEquals(PHOMonthVActivity.class, month.getClass());
		// Only the first launch leaves a settings screen queued after the month view.
		Intent settings = shadowOf(month).getNextStartedActivity();
		assertEquals(PHOSettingsActivity.class.getName(), settings.getComponent().getClassName());

		// The first launch has already been recorded, so this launch goes to the month view alone.
		Activity secondMonth = AgendaTestEnv.launch();
		assertEquals(PHOMonthVActivity.class, secondMonth.getClass());
		assertNull(shadowOf(secondMonth).getNextStartedActivity());
	}
}
