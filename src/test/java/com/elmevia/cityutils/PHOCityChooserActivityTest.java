/*
 * Robolectric tests of the city chooser that the settings screen opens for the weather city and
 * for the cinema city. setUp launches the app as on a first launch and keeps a controller for the
 * settings activity that launch starts. openChooser taps a settings row through that controller,
 * so it must run after setUp, and search and pickFirst then act on the chooser it returns. The
 * assertions follow the picked city into the weather manager, the stub request counts, the toast,
 * the settings summary and a newly built movie screen.
 */
package com.elmevia.cityutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;
import android.preference.Preference;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevia.AgendaTestEnv;
import com.elmevia.WebTestEnv;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHODayInfoMeteo;
import com.elmevia.dayinfo.PHOMeteoManager;
import com.elmevia.movies.PHOMovie;
import com.elmevia.movies.PHOMovieActivity;
import com.elmevia.movies.PHOMovieManager;
import com.elmevia.settings.PHOSettingsActivity;

import stubs.web.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PHOCityChooserActivityTest {
	/**
	 * Kept as a controller rather than as the bare activity, so a test can pause and resume the
	 * settings and then read the refreshed preference summary.
	 */
	private ActivityController<PHOSettingsActivity> _settings;

	/** First launch: the month view opens the settings, kept here so they can be resumed. */
	@Before
	public void setUp() throws Exception {
		WebTestEnv.fresh();
		// The settings are built from the intent the launched month view queued, so they receive
		// whatever extras that launch put in it.
		_settings = Robolectric.buildActivity(PHOSettingsActivity.class,
				shadowOf(AgendaTestEnv.launch()).getNextStartedActivity()).setup();
		// Lets the work posted by the launch run before any test reads or taps the settings list.
		AgendaTestEnv.settle();
	}

	/** Taps the settings row with the given key; returns the chooser its intent opens. */
	private PHOCityChooserActivity openChooser(int keyRes) throws Exception {
		PHOSettingsActivity settings = _settings.get();
		ListView lv = settings.getListView();
		ListAdapter adapter = lv.getAdapter();
		// Every row is scanned and every row whose Preference key equals the resolved key string
		// is clicked, not only the first match.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (settings.getString(keyRes).equals(((Preference) adapter.getItem(i)).getKey()))
				lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
		}
		// follow returns the activity the settings screen started, and the cast throws
		// ClassCastException if the tapped row opened anything other than the chooser.
		return (PHOCityChooserActivity) AgendaTestEnv.follow(settings);
	}

	/** Types key by key into the search field, letting each search thread and handler run. */
	private static ArrayList<String> search(PHOCityChooserActivity chooser, String text) throws Exception {
		EditText field = (EditText) chooser.findViewById(R.id.listSearchText);
		// Clearing the field first lets a second search in the same chooser start from empty. For
		// example, "9157" replaces "sain" instead of making "sain9157".
		field.setText("");
		for (char c : text.toCharArray()) {
			// Appending one character at a time and settling after each makes every prefix run its
			// own search, as typing would, and the rows read below come from the last one.
			field.append(String.valueOf(c));
			AgendaTestEnv.settle();
		}
		ArrayList<String> shown = new ArrayList<String>();
		ListAdapter adapter = chooser.getListView().getAdapter();
		// A list with no adapter yet gives an empty result instead of a NullPointerException.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Cursor c = (Cursor) adapter.getItem(i);
			// Each row becomes "commune codepostal", for example "Bièvres 91570", the form the
			// tests compare against.
			shown.add(c.getString(c.getColumnIndex("commune")) + " " + c.getString(c.getColumnIndex("codepostal")));
		}
		return shown;
	}

	/**
	 * The list must hold at least one row. Tapping row 0 must finish the chooser at once, and the
	 * settle lets the toast and the request caused by the choice happen before the caller asserts.
	 */
	private static void pickFirst(PHOCityChooserActivity chooser) throws Exception {
		ListView lv = chooser.getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
		assertTrue(chooser.isFinishing());
		AgendaTestEnv.settle();
	}

	/**
	 * Joins every sorted weather day as "min/max " so two weather states can be compared as
	 * strings. The result is empty when the manager holds no weather.
	 */
	private static String weather() {
		StringBuilder s = new StringBuilder();
		for (PHODayInfoMeteo m : PHOMeteoManager.manager().getSortedMeteo())
			s.append(m.getTempMin()).append('/').append(m.getTempMax()).append(' ');
		return s.toString();
	}

	@Test
	public void weatherCityFoundByNameAndPostalCodeIsPickedAndItsWeatherAsked() throws Exception {
		// Captured while Paris is still the weather city, so it can be compared with the weather
		// once Bièvres is chosen.
		String parisWeather = weather();
		PHOCityChooserActivity chooser = openChooser(R.string.settingsMeteoKey);
		assertEquals("Paris", ((TextView) chooser.findViewById(R.id.selected_city_name)).getText().toString());
		assertTrue(search(chooser, "sain").containsAll(Arrays.asList("Saint-Véran 05350", "Saint-Étienne 42000")));
		// The cursor behind the "sain" rows is kept so the test can check it was closed once the
		// next search replaced it.
		Cursor sain = ((CursorAdapter) chooser.getListAdapter()).getCursor();
		assertEquals(Arrays.asList("Bièvres 91570"), search(chooser, "9157"));
		assertTrue(sain.isClosed()); // a search the list no longer shows is closed

		// This is a baseline rather than zero, because the launch may already have asked for
		// weather, and the pick must add exactly one request.
		int asked = WebServiceStub.getRequestCount("Meteo/getPrevisionMeteo");
		pickFirst(chooser);
		assertEquals("Ville de la météo : Bièvres", ShadowToast.getTextOfLatestToast());
		assertEquals("Bièvres", PHOMeteoManager.manager().getCityName());
		assertEquals(asked + 1, WebServiceStub.getRequestCount("Meteo/getPrevisionMeteo"));
		assertFalse(weather().isEmpty());
		assertFalse(weather().equals(parisWeather));
		// The summary check below passes only after this pause and resume of the kept settings.
		_settings.pause().resume();
		PHOSettingsActivity settings = _settings.get();
		assertTrue(settings.findPreference(settings.getString(R.string.settingsMeteoKey)).getSummary().toString()
				.endsWith("actuellement : Bièvres"));
	}

	@Test
	public void cinemaCityPickedIsTheOneTheMoviesAreAskedFor() throws Exception {
		PHOCityChooserActivity chooser = openChooser(R.string.settingsCinemaKey);
		assertEquals("Paris", ((TextView) chooser.findViewById(R.id.selected_city_name)).getText().toString());
		assertEquals(Arrays.asList("Versailles 78000"), search(chooser, "versa"));
		pickFirst(chooser);
		assertEquals("Ville des cinémas : Versailles", ShadowToast.getTextOfLatestToast());

		// The movie screen asks again, now for the films of Versailles' one cinema (Paris has six).
		int asked = WebServiceStub.getRequestCount("Cinema/getFilms");
		// Built after the pick, so this movie screen starts from the newly chosen cinema city, and
		// the settle lets its film request complete.
		PHOMovieActivity movies = Robolectric.buildActivity(PHOMovieActivity.class).setup().get();
		AgendaTestEnv.settle();
		assertEquals(asked + 1, WebServiceStub.getRequestCount("Cinema/getFilms"));
		assertTrue(((TextView) movies.findViewById(R.id.interstitielText)).getText().toString().endsWith("Versailles"));
		ArrayList<String> names = new ArrayList<String>();
		for (PHOMovie movie : PHOMovieManager.manager().getMovieList())
			names.add(movie.name);
		assertEquals(Arrays.asList("Mission Antarctique", "La Cuisine de Mamie Rose", "Robots en vacances"), names);
	}

	@Test
	public void textMatchingNoCommuneShowsAnEmptyList() throws Exception {
		PHOCityChooserActivity chooser = openChooser(R.string.settingsMeteoKey);
		assertTrue(search(chooser, "zzz").isEmpty());
		// With no matches the list stays visible with zero rows rather than being hidden.
		assertEquals(View.VISIBLE, chooser.getListView().getVisibility());
		// Typing without picking leaves the weather city as it was.
		assertEquals("Paris", PHOMeteoManager.manager().getCityName());
	}
}
