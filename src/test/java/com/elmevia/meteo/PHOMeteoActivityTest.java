/*
 * Robolectric test of the weather screen, reached from the day view and fed by the stubbed web
 * service that WebTestEnv prepares. The test starts the agenda and waits until the weather manager
 * holds 7 forecasts. It then opens today's day view, taps the weather picto, and checks the title,
 * the list and the detail. Picking a list row must change the detail, the shared selected date and
 * the row colours. assertDetail reads each expected value from the manager's forecast for that
 * date, so the checks follow whatever the stub returns.
 */
package com.elmevia.meteo;

import static com.elmevia.WebTestEnv.openDay;
import static com.elmevia.WebTestEnv.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevia.AgendaTestEnv;
import com.elmevia.WebTestEnv;
import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.day.PHODayActivity;
import com.elmevia.dayinfo.PHODayInfoMeteo;
import com.elmevia.dayinfo.PHOMeteoManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

/** Job 17: the day view's weather picto opens the day's detail and the forecast list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
public class PHOMeteoActivityTest {

	@Before
	public void setUp() throws Exception {
		WebTestEnv.fresh();
	}

	@Test
	public void pictoOpensTheDayAndTheForecastPickingADayChangesDetailAndSharedDate() throws Exception {
		AgendaTestEnv.start();
		// The count of 7 rows checked below depends on this load finishing first.
		assertTrue(settleUntil(() -> PHOMeteoManager.manager().getSortedMeteo().size() == 7));
		PHODayActivity day = openDay(new PHOGregorianCalendar());
		// click() returns the activity that the tap started.
		Activity meteo = WebTestEnv.click(day, day.findViewById(R.id.day_meteo_picto));
		assertEquals(PHOMeteoActivity.class, meteo.getClass());

		assertEquals("Météo à Paris", text(meteo, R.id.meteo_title));
		ListView list = meteo.findViewById(R.id.meteoList);
		assertEquals(7, list.getAdapter().getCount());
		assertDetail(meteo, 0);

		// List positions count days from today, so row 3 is the day three days ahead.
		shadowOf(list).performItemClick(3);
		assertDetail(meteo, 3);
		PHOGregorianCalendar inThreeDays = new PHOGregorianCalendar();
		inThreeDays.add(Calendar.DATE, 3);
		// Picking a day also moves the shared date that the other views use.
		assertTrue(PHOAgendaActivity.getCommonSelectedDate().isSameDay(inThreeDays));
		int selected = meteo.getResources().getColor(R.color.meteo_day_selected_text);
		assertEquals(selected, cellDay(list, 3).getCurrentTextColor());
		// Only the picked row takes the selected colour; today's row loses it.
		assertTrue(selected != cellDay(list, 0).getCurrentTextColor());
	}

	/** The detail shows the forecast of that many days from today, as the service sent it. */
	private static void assertDetail(Activity meteo, int daysFromToday) {
		PHOGregorianCalendar date = new PHOGregorianCalendar();
		date.add(Calendar.DATE, daysFromToday);
		PHODayInfoMeteo forecast = PHOMeteoManager.manager().getDayInfoForDay(date);
		// The first day of a month takes the French ordinal suffix, so the detail reads "1er" and
		// not "1".
		String pattern = date.getDay() == 1 ? "EEEE d'er' MMM yyyy" : "EEEE d MMM yyyy";
		assertEquals(DateFormat.format(pattern, date).toString(), text(meteo, R.id.meteo_day));
		// The felt temperature must be a whole number, with an optional minus sign, followed by "
		// C".
		assertTrue(text(meteo, R.id.meteo_felt_value).matches("-?\\d+ C"));
		assertEquals(forecast.getTempFelt(), text(meteo, R.id.meteo_felt_value));
		// The large temperature is the felt value without its unit.
		assertEquals(forecast.getTempFelt().replace(" C", ""), text(meteo, R.id.meteo_temp));
		assertEquals(forecast.getTempMax(), text(meteo, R.id.meteo_temp_max_value));
		assertEquals(forecast.getTempMin(), text(meteo, R.id.meteo_temp_min_value));
		assertTrue(text(meteo, R.id.meteo_wind_value).endsWith(" km/h"));
		assertEquals(forecast.getWindDir(), text(meteo, R.id.meteo_wind_dir_label));
		assertEquals(3, text(meteo, R.id.meteo_desc).split("\n").length);
		assertNotNull(((ImageView) meteo.findViewById(R.id.meteo_picto)).getDrawable());
	}

	private static TextView cellDay(ListView list, int position) {
		// A row is rendered new from the adapter so its text colour shows the current selection.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.meteo_cell_day);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
