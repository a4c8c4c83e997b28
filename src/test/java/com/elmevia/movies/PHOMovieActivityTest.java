/*
 * Robolectric tests of the cinema screen against a stubbed web service that counts requests by
 * path. openMovies opens today's day view and taps its Cinéma button. assertPosters waits until
 * the pager shows six films, all with images, then checks that the pager, its indicator and the
 * hidden loader agree. The tests cover films kept between openings, a lost cache file, a city with
 * no result, the enlarged search, a switch to another city, and a failing service with retry.
 * Request counts start over with WebTestEnv.fresh().
 */
package com.elmevia.movies;

import static com.elmevia.WebTestEnv.openDay;
import static com.elmevia.WebTestEnv.settleUntil;
import static com.elmevia.WebTestEnv.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.web.WebServiceStub.getRequestCount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.WebTestEnv;
import com.elmevia.agenda.R;
import com.elmevia.day.PHODayActivity;
import com.elmevia.fileutil.PHOFileUtilManager;
import com.elmevia.timeutil.PHOGregorianCalendar;
import com.viewpagerindicator.CirclePageIndicator;

import stubs.web.WebServiceStub;

/** Job 18: the day view's cinema button opens the films around the cinema city. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
public class PHOMovieActivityTest {
	/**
	 * The path part that getRequestCount matches for the films list.
	 */
	private static final String FILMS = "Cinema/getFilms";

	@Before
	public void setUp() throws Exception {
		WebTestEnv.fresh();
	}

	private static PHOMovieActivity openMovies() throws Exception {
		PHODayActivity day = openDay(new PHOGregorianCalendar());
		// The button is found by its text anywhere in the day view's window.
		return WebTestEnv.click(day, withText(day.getWindow().getDecorView(), "Cinéma"));
	}

	private static boolean shows(PHOMovieActivity movies, int layoutId) {
		return movies.findViewById(layoutId).getVisibility() == View.VISIBLE;
	}

	/** The pager shows the city's films (6 around Paris, as around Bièvres within 25 km), posters loaded. */
	private static void assertPosters(PHOMovieActivity movies) throws Exception {
		// Posters arrive after the list itself, so the wait covers both the visible pager and
		// every film's image.
		assertTrue(settleUntil(() -> shows(movies, R.id.pager_layout) && PHOMovieManager.manager().getMovieList().size() == 6
				&& PHOMovieManager.manager().getMovieList().stream().allMatch(m -> m.img != null)));
		ViewPager pager = movies.findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
		assertTrue(((ImageView) pager.getChildAt(0)).getDrawable() != null);
		// The circle indicator is bound to the pager: picking its third circle shows the third poster.
		((CirclePageIndicator) movies.findViewById(R.id.indicator)).setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.GONE, movies.findViewById(R.id.loaderLayout).getVisibility());
	}

	@Test
	public void postersOfTheDefaultCinemaCityInAPagerWithItsIndicator() throws Exception {
		PHOMovieActivity movies = openMovies();
		assertEquals("Cinémas autour de Paris", ((TextView) movies.findViewById(R.id.interstitielText)).getText().toString());
		assertPosters(movies);
		// The first opening makes one films request and one photo request for each of the six
		// films.
		assertEquals(1, getRequestCount(FILMS));
		assertEquals(6, getRequestCount("/photos/"));

		// The second opening reuses the films already loaded, so the films count stays at 1.
		assertPosters(openMovies()); // opened again, the films already loaded
		assertEquals(1, getRequestCount(FILMS));
	}

	@Test
	public void theWeeksFileLostIsAskedAgainAtTheNextStart() throws Exception {
		assertPosters(openMovies());
		PHOFileUtilManager.deleteFile("movies.json");
		WebTestEnv.fresh();
		assertPosters(openMovies());
		// Counts start over with fresh(), so this 1 is a new request, made because the file was
		// lost.
		assertEquals(1, getRequestCount(FILMS));
	}

	@Test
	public void noCinemaInTheCityThenEnlargingFindsThoseWithin25KmUntilAnotherCityIsPicked() throws Exception {
		// As the city chooser sets it: Bièvres has no cinema, Paris and Versailles are within 25 km.
		PHOMovieManager.manager().setCodeInsee("91064", "Bièvres", "91570", "2.2130", "48.7550");
		PHOMovieActivity movies = openMovies();
		assertTrue(settleUntil(() -> shows(movies, R.id.noResultLayout)));
		assertEquals("Aucune séance trouvée autour de Bièvres", ((TextView) movies.findViewById(R.id.noResultText)).getText().toString());

		WebTestEnv.click(movies, withText(movies.findViewById(R.id.noResultLayout), "Élargir"));
		// The loader shows as soon as Élargir is tapped, before the enlarged reply arrives.
		assertTrue(shows(movies, R.id.loaderLayout));
		assertPosters(movies);
		// The second request is the enlarged search; the manager then keeps 25 km as its
		// enlargement.
		assertEquals(2, getRequestCount(FILMS));
		assertEquals(25, PHOMovieManager.manager().getCurrentEnlargementInKm());

		// Another cinema city is picked: its first search is within the city alone.
		PHOMovieManager.manager().setCodeInsee("05157", "Saint-Véran", "05350", "6.8680", "44.7010");
		// After another city is picked the enlargement no longer applies, so this city's first
		// search finds nothing.
		PHOMovieActivity other = openMovies();
		assertTrue(settleUntil(() -> shows(other, R.id.noResultLayout)));
		assertEquals("Aucune séance trouvée autour de Saint-Véran", ((TextView) other.findViewById(R.id.noResultText)).getText().toString());
	}

	@Test
	public void serviceDownShowsTheErrorScreenAndRetryLoads() throws Exception {
		// While failing, the stub makes the films request fail, so the error screen appears.
		WebServiceStub.setFailing(true);
		PHOMovieActivity movies = openMovies();
		assertTrue(settleUntil(() -> shows(movies, R.id.errorLayout)));
		assertTrue(withText(movies.findViewById(R.id.errorLayout), "Impossible de charger les films.") != null);

		WebServiceStub.setFailing(false);
		WebTestEnv.click(movies, withText(movies.findViewById(R.id.errorLayout), "Réessayer"));
		assertTrue(shows(movies, R.id.loaderLayout));
		assertPosters(movies);
		// Two films requests were made: the failed one and the retry.
		assertEquals(2, getRequestCount(FILMS));
	}
}
