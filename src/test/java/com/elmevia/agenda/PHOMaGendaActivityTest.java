/*
 * Drives the lifecycles of the entry, month and day activities by hand and counts the requests
 * WebServiceStub receives. It checks that moving between the app's screens causes no reload, that
 * a return after more than a second away asks once for each list, and that failed loads do not
 * block later returns.
 */
package com.elmevia.agenda;

import static com.elmevia.WebTestEnv.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.web.WebServiceStub.getRequestCount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;

import com.elmevia.AgendaTestEnv;
import com.elmevia.Screen;
import com.elmevia.WebTestEnv;
import com.elmevia.city.PHOCityEventManager;
import com.elmevia.day.PHODayActivity;
import com.elmevia.month.PHOMonthVActivity;

import stubs.web.WebServiceStub;

/** Job 19: back in the app after more than a second away, city events and moods are asked again. */
@RunWith(RobolectricTestRunner.class)
public class PHOMaGendaActivityTest {
	/**
	 * The service paths for city events and city moods.
	 */
	private static final String EVENTS = "EveSmartAgenda/getEves", MOODS = "EveSmartAgenda/getEnvies";

	@Before
	public void setUp() throws Exception {
		WebTestEnv.fresh();
	}

	@Test
	public void comingBackAfterMoreThanASecondAwayReloadsCityEventsAndMoods() throws Exception {
		ActivityController<PHOAgendaActivity> entry = Robolectric.buildActivity(PHOAgendaActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// The intent the entry sent is taken before the entry is torn down, and the month view is
		// built from it so the test owns its controller.
		Intent next = shadowOf(entry.get()).getNextStartedActivity();
		entry.pause().stop().destroy(); // it finished itself
		ActivityController<PHOMonthVActivity> month = Robolectric.buildActivity(PHOMonthVActivity.class, next).setup();
		// The launch itself asks once for the events.
		assertTrue(settleUntil(() -> getRequestCount(EVENTS) == 1));
		Thread.sleep(1100); // past the check that followed the entry's pause
		AgendaTestEnv.settle();
		// From here, only the requests that the returns below cause are counted.
		WebServiceStub.resetRequestCounts();

		// Going from screen to screen of the app is not leaving it (created first: the host is slow).
		ActivityController<PHODayActivity> day = Robolectric.buildActivity(PHODayActivity.class).create().start().postCreate(null);
		month.pause();
		day.resume().visible();
		// Over a second passes while day is resumed, after month was paused, so the app is never
		// left.
		Thread.sleep(1300);
		day.pause();
		month.resume();
		AgendaTestEnv.settle();
		// Neither list was asked for again.
		assertEquals(0, getRequestCount(EVENTS) + getRequestCount(MOODS));

		// Away for more than a second.
		month.pause().stop();
		Thread.sleep(1300);
		month.restart().start().resume();
		assertTrue(settleUntil(() -> getRequestCount(EVENTS) == 1 && getRequestCount(MOODS) == 1));

		// A load that failed does not stop the next return from asking again.
		assertTrue(settleUntil(() -> !(Boolean) Screen.field(PHOCityEventManager.manager(), "_isLoading")));
		WebServiceStub.setFailing(true);
		// Two failing returns in a row: the counts must reach 2 and then 3, each ending with the
		// manager in its error state.
		for (int expected = 2; expected <= 3; expected++) {
			month.pause().stop();
			Thread.sleep(1300);
			month.restart().start().resume();
			final int count = expected;
			assertTrue(settleUntil(() -> getRequestCount(EVENTS) == count && PHOCityEventManager.manager().loadedWithError()));
		}
	}
}
