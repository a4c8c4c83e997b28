/*
 * Reaches the horoscope screen as a user does. The app is started, "Gémeau" is stored as the
 * horoscope_sign preference, and the test waits until today's horoscope info is loaded for that
 * sign. It then opens today's day view and clicks its sign picto. The screen must show the sign's
 * name and picture. Its love, work and health texts and star counts must match one entry of
 * res/raw/gemeau.json. The overall stars must be the rounded-up mean of the three notes. Pictures
 * are identified by the resource each drawable was created from, read through Robolectric shadows.
 */
package com.elmevia.horoscope;

import static com.elmevia.WebTestEnv.hasInfo;
import static com.elmevia.WebTestEnv.openDay;
import static com.elmevia.WebTestEnv.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.AgendaTestEnv;
import com.elmevia.WebTestEnv;
import com.elmevia.agenda.R;
import com.elmevia.day.PHODayActivity;
import com.elmevia.dayinfo.PHODayInfoHoroscope;
import com.elmevia.dayinfo.PHOHoroscopeManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

/** Job 16: the day view's sign picto opens today's horoscope of the chosen sign. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
public class PHOHoroscopeActivityTest {

	@Before
	public void setUp() throws Exception {
		WebTestEnv.fresh();
	}

	@Test
	public void signPictoOpensTodaysHoroscopeOfTheChosenSign() throws Exception {
		Activity app = AgendaTestEnv.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("horoscope_sign", "Gémeau").commit();
		// The wait requires the loaded info to carry the new sign, not just any horoscope, so the
		// screen opened next shows Gémeau.
		assertTrue(settleUntil(() -> hasInfo(new PHOGregorianCalendar(), PHODayInfoHoroscope.class)
				&& "Gémeau".equals(PHOHoroscopeManager.manager().getDayInfoForDay(new PHOGregorianCalendar()).getSign())));
		PHODayActivity day = openDay(new PHOGregorianCalendar());
		Activity horo = WebTestEnv.click(day, day.findViewById(R.id.day_horo_picto));
		assertEquals(PHOHoroscopeActivity.class, horo.getClass());

		assertEquals("Gémeau", text(horo, R.id.signName));
		assertEquals(R.drawable.gemeau_w, shadowOf(horo.findViewById(R.id.signPicto).getBackground()).getCreatedFromResId());
		// Texts and stars are those of one day of res/raw/gemeau.json; the overall stars the rounded-up mean.
		Object[][] parts = { { "love", R.id.loveDesc, R.id.loveStar }, { "work", R.id.workDesc, R.id.workStar },
				{ "health", R.id.healthDesc, R.id.healthStar } };
		// Every entry of the raw file is tried, since the check does not depend on which entry the
		// screen chose.
		JSONArray days = raw(horo, R.raw.gemeau);
		int matching = 0, sum = 0;
		for (int i = 0; i < days.length(); i++) {
			boolean same = true;
			int notes = 0;
			for (Object[] part : parts) {
				JSONObject p = days.getJSONObject(i).getJSONObject((String) part[0]);
				// An entry matches only if every part has the same text and the same number of lit
				// stars.
				same &= p.getString("text").equals(text(horo, (Integer) part[1]))
						&& p.getInt("note") == stars(horo, (Integer) part[2], R.drawable.small_star_on);
				notes += p.getInt("note");
			}
			if (same) {
				matching++;
				// The sum kept is that of the last matching entry.
				sum = notes;
			}
		}
		// At least one entry of the file must match what is shown.
		assertTrue(matching > 0);
		// Integer division rounds the mean up, e.g. notes 4, 3 and 3 give (10 + 2) / 3 = 4 stars
		// for a mean of 3.33.
		assertEquals((sum + 2) / 3, stars(horo, R.id.bigStar, R.drawable.star_on));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static final int[] SMALL = { R.id.smallStar1, R.id.smallStar2, R.id.smallStar3, R.id.smallStar4, R.id.smallStar5 };
	private static final int[] BIG = { R.id.bigStar1, R.id.bigStar2, R.id.bigStar3, R.id.bigStar4, R.id.bigStar5 };

	/** How many of the row's five stars show the "on" picture. */
	private static int stars(Activity a, int rowId, int onResource) {
		ViewGroup row = a.findViewById(rowId);
		int on = 0;
		// A PHOBigStar row holds the bigStar image ids; any other row holds the smallStar ids.
		for (int id : row instanceof PHOBigStar ? BIG : SMALL) {
			// A star counts as lit only when its drawable was created from the given "on"
			// resource.
			on += shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == onResource ? 1 : 0;
		}
		return on;
	}

	private static JSONArray raw(Activity a, int id) throws Exception {
		try (InputStream in = a.getResources().openRawResource(id)) {
			// The whole resource is read as UTF-8 and parsed as a single JSON array;
			// try-with-resources closes the stream.
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
