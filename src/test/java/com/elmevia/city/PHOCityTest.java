/*
 * Runs under a French locale against WebServiceStub. It checks the month view's strip of city
 * images and its way into the city screen, then the events and moods lists and their detail
 * screens. It also covers adding events to the calendar, a failing or empty service, lists read
 * back from the cache on a later start, and listeners that screens must remove when destroyed. The
 * private helpers open screens by tapping a shown text and read the texts that are visible.
 */
package com.elmevia.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevia.AgendaTestEnv;
import com.elmevia.Screen;
import com.elmevia.WebTestEnv;
import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.month.PHOMonthVActivity;
import com.elmevia.settings.PHOPreferenceManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

import stubs.web.WebServiceStub;

/** Jobs 3, 14, 15: the month view's city strip and "Sorties" button (onImageClicked), city events, city moods. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PHOCityTest {
	/**
	 * The six city events in list order, with DAYS giving each one's offset in days from today.
	 * Each event follows a header for its day.
	 */
	private static final List<String> TITLES = Arrays.asList("Marché de Noël du Vieux-Port",
			"Concert du Chœur de la Méditerranée", "Lumières sur la Corniche", "Le Petit Sapin qui voulait voyager",
			"Salon des vins de Provence", "Réveillon sur le Vieux-Port");
	private static final int[] DAYS = { 0, 1, 2, 4, 7, 16 };
	/**
	 * The toast shown after an event is added to the calendar.
	 */
	private static final String ADDED = "Événement ajouté à votre agenda";

	@Before
	public void setUp() throws Exception {
		AgendaTestEnv.fresh();
		WebServiceStub.start();
	}

	@After
	public void tearDown() {
		// Turns the service's failing and empty switches back off after each test, so the next one
		// starts with answers.
		WebServiceStub.setFailing(false);
		WebServiceStub.setNoCityEvents(false);
	}

	@Test
	@Config(qualifiers = "+w1000dp")
	public void stripShowsEventImagesPaddedToTheWidthAndOpensTheCityScreen() throws Exception {
		Activity month = month();
		ViewGroup strip = (ViewGroup) month.findViewById(R.id.city_scroll_layout);
		// The strip's image width, 120 dp in pixels rounded up.
		int imgWidth = (int) Math.ceil(120 * month.getResources().getDisplayMetrics().density);
		int screen = month.getResources().getDisplayMetrics().widthPixels;
		assertTrue(screen > 6 * imgWidth);
		// The strip holds as many images as it takes to cover the screen: a 1000 px screen with
		// 120 px images gives (1000 + 119) / 120 = 9. The images past the sixth repeat the last
		// event.
		assertEquals((screen + imgWidth - 1) / imgWidth, strip.getChildCount());
		for (int i = 0; i < strip.getChildCount(); i++) {
			PHOCityHeaderImage image = (PHOCityHeaderImage) strip.getChildAt(i);
			assertEquals(TITLES.get(Math.min(i, 5)), image.getEvent().title);
			assertTrue(((ImageView) image.findViewById(R.id.header_img_img)).getDrawable() instanceof BitmapDrawable);
		}

		View scroll = month.findViewById(R.id.scroll_view);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart: a tap on the strip.
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// follow takes the intent the tap started, so the "Sorties" check below sees only its own.
		assertEquals(PHOEventMoodCityActivity.class, AgendaTestEnv.follow(month).getClass());
		assertEquals(PHOEventMoodCityActivity.class, open(month, "Sorties").getClass());
	}

	@Test
	public void cityEventsComeInDaySectionsAddToCalendarAndOpenTheirDetail() throws Exception {
		Activity events = open(cityScreen(), "Événements en ville");
		ListView list = (ListView) events.findViewById(android.R.id.list);
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < DAYS.length; i++) {
			// The expected rows, in pairs: a day header in French, then the event of that day.
			expected.add(day(DAYS[i], "EEEE d MMMM yyyy"));
			expected.add(TITLES.get(i));
		}
		List<String> firsts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			firsts.add(texts(list.getAdapter().getView(i, null, list)).get(0));
		}
		assertEquals(expected, firsts);

		// Row 3 is the second event, after two day headers and the first event.
		View concert = list.getAdapter().getView(3, null, list);
		// French writes the first of the month as "1er". The anchors make only a day of exactly
		// "1" change.
		String time = "Le " + day(1, "d").replaceFirst("^1$", "1er") + " " + day(1, "MMMM");
		assertEquals(Arrays.asList(TITLES.get(1), time, "Chants de Noël d'ici et d'ailleurs."), trimmed(texts(concert)));
		assertTrue(((ImageView) concert.findViewById(R.id.cityEvtImg)).getDrawable() instanceof BitmapDrawable);
		concert.findViewById(R.id.btAdd).performClick();
		assertEquals(ADDED, ShadowToast.getTextOfLatestToast());
		// Counts rows in the calendar with this title and calendar id 1.
		assertEquals(1, addedConcerts(events));

		concert.findViewById(R.id.cityEventCell).performClick();
		Activity detail = AgendaTestEnv.follow(events);
		List<String> shown = texts(detail.findViewById(android.R.id.content));
		assertEquals(TITLES.get(1), shown.get(0));
		assertEquals(time, shown.get(1).trim());
		assertTrue(shown.get(2).startsWith("Quarante choristes") && shown.get(2).contains("Église Saint-Cannat"));
		assertTrue(((ImageView) detail.findViewById(R.id.cityEventImg)).getDrawable() instanceof BitmapDrawable);
		// Clears the list's toast, so the check below reads the detail's own.
		ShadowToast.reset();
		detail.findViewById(R.id.btAdd).performClick();
		assertEquals(ADDED, ShadowToast.getTextOfLatestToast());
		// The detail adds a second copy of the event; the list's first copy is still there.
		assertEquals(2, addedConcerts(detail));
	}

	@Test
	public void cityMoodsShowTitleNoteImageAndTheDetailOpensTheLink() throws Exception {
		Activity moods = open(cityScreen(), "Envies du moment");
		ListView list = (ListView) moods.findViewById(android.R.id.list);
		// Five moods, with no day headers between them.
		assertEquals(5, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		List<String> row = Arrays.asList("Envie de grand air", "Une balade dans les calanques, de Callelongue à Marseilleveyre.");
		assertEquals(row, texts(first));
		assertTrue(((ImageView) first.findViewById(R.id.cityMoodImg)).getDrawable() instanceof BitmapDrawable);

		first.performClick();
		Activity detail = AgendaTestEnv.follow(moods);
		// The detail repeats the row's title and note.
		assertEquals(row, texts(detail.findViewById(android.R.id.content)));
		assertTrue(((ImageView) detail.findViewById(R.id.cityEventImg)).getDrawable() instanceof BitmapDrawable);
		detail.findViewById(R.id.moreBt).performClick();
		Intent link = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://smartagenda.cityvox.com/envies/2001.html"), link.getData());
	}

	@Test
	public void failingServiceShowsTheErrorAndOpeningAgainAsksAgain() throws Exception {
		WebServiceStub.setFailing(true);
		Activity city = cityScreen();
		Activity events = open(city, "Événements en ville");
		// With the service failing, the list screen shows the error text.
		assertTrue(texts(events.findViewById(android.R.id.content)).contains(
				"Impossible de charger les événements. Réessayez plus tard."));

		WebServiceStub.setFailing(false);
		WebServiceStub.resetRequestCounts();
		events = open(city, "Événements en ville");
		assertEquals(1, WebServiceStub.getRequestCount("EveSmartAgenda/getEves"));
		// Opening again sends one new request and fills 12 rows: six headers and six events.
		assertEquals(12, ((ListView) events.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void listsLeftAndBackWhileLoadingShowWhenTheirItemsCome() throws Exception {
		cityScreen();
		PHOCityEventManager events = PHOCityEventManager.manager();
		PHOCityMoodManager moods = PHOCityMoodManager.manager();
		Activity eventList, moodList;
		synchronized (events) { // the replies wait until both lists have been left and come back to
			synchronized (moods) {
				events.reloadCityEvents();
				moods.reloadCityMoods();
				// Both lists are created, paused and resumed while the replies are held back, so
				// their items arrive only after they came back.
				eventList = Robolectric.buildActivity(PHOCityEventLoaderActivity.class).setup().pause().resume().get();
				moodList = Robolectric.buildActivity(PHOCityMoodLoaderActivity.class).setup().pause().resume().get();
				assertFalse(eventList.findViewById(android.R.id.list).isShown());
			}
		}
		AgendaTestEnv.settle();
		// Released and settled, both lists show the items that arrived late.
		assertTrue(eventList.findViewById(android.R.id.list).isShown());
		assertTrue(moodList.findViewById(android.R.id.list).isShown());
	}

	@Test
	public void closedScreensNoLongerHearFromTheManagers() throws Exception {
		PHOAgendaActivity.setCommonSelectedDate(new PHOGregorianCalendar());
		List<ActivityController<?>> screens = Arrays.asList(Robolectric.buildActivity(PHOMonthVActivity.class).setup(),
				Robolectric.buildActivity(PHOCityEventLoaderActivity.class).setup(),
				Robolectric.buildActivity(PHOCityMoodLoaderActivity.class).setup());
		AgendaTestEnv.settle();
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		// Each destroyed screen must have removed itself, or the managers would keep calling
		// destroyed activities.
		assertEquals(0, ((List<?>) Screen.field(PHOCityEventManager.manager(), "_listeners")).size());
		assertEquals(0, ((List<?>) Screen.field(PHOCityMoodManager.manager(), "_listeners")).size());
	}

	@Test
	public void noCityEventsShowsTheEmptyText() throws Exception {
		WebServiceStub.setNoCityEvents(true);
		Activity events = open(cityScreen(), "Événements en ville");
		assertTrue(texts(events.findViewById(android.R.id.content)).contains("Aucun événement pour le moment"));
	}

	@Test
	public void listsAreReadBackFromTheCacheOnTheNextStart() throws Exception {
		Activity city = cityScreen();
		open(city, "Événements en ville");
		open(city, "Envies du moment");

		// fresh resets statics but leaves files and preferences, so with the service failing both
		// lists can only come from what the first start saved.
		AgendaTestEnv.fresh();
		WebServiceStub.setFailing(true);
		city = cityScreen();
		ListView events = (ListView) open(city, "Événements en ville").findViewById(android.R.id.list);
		// Row 1, since row 0 is the first day header.
		assertEquals(TITLES.get(0), texts(events.getAdapter().getView(1, null, events)).get(0));
		ListView moods = (ListView) open(city, "Envies du moment").findViewById(android.R.id.list);
		assertEquals(5, moods.getAdapter().getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // image files really decoded, a missing one not
	public void detailOpenedWhileCachedImagesArriveShowsItsOwn() throws Exception {
		// First start: the strip's images downloaded and cached; the first one's file is lost since.
		ViewGroup strip = (ViewGroup) month().findViewById(R.id.city_scroll_layout);
		String first = ((PHOCityHeaderImage) strip.getChildAt(0)).getEvent().imgUrl;
		// The "imageCacheDict" preference is a JSON object mapping each image URL to its file name
		// in the cache directory.
		String file = new JSONObject(PHOPreferenceManager.getStrPreference("imageCacheDict")).getString(first);
		assertTrue(new File(strip.getContext().getCacheDir(), file).delete());

		// Offline second start: the other images come from the cache right after the first one is tried.
		AgendaTestEnv.fresh();
		WebServiceStub.setFailing(true);
		PHOAgendaActivity.setCommonSelectedDate(new PHOGregorianCalendar());
		// Only created, so the month view has started its loads but the main looper has not run
		// yet.
		Robolectric.buildActivity(PHOMonthVActivity.class).create();
		// Half a second for the worker to read the saved events and try the first image.
		Thread.sleep(500); // the events file read, the first image asked; the main thread has not run yet
		// The detail for event 1002. The test expects it to wait for its own cached image, not
		// take one meant for another event.
		Intent concert = new Intent().putExtra(PHOCityEventMoodDetailActivity.DETAIL_TYPE, PHOCityEventMoodDetailActivity.TYPE_EVENT)
				.putExtra(PHOCityEventMoodDetailActivity.CITY_EVT_MOOD_ID, 1002L);
		ActivityController<PHOCityEventMoodDetailActivity> controller = Robolectric.buildActivity(
				PHOCityEventMoodDetailActivity.class, concert).create();
		Activity detail = controller.get();
		// The progress indicator shows while the image is missing; once settled, it is gone and a
		// bitmap is shown.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imgProgress).getVisibility());
		AgendaTestEnv.settle();
		assertEquals(View.GONE, detail.findViewById(R.id.imgProgress).getVisibility());
		assertTrue(((ImageView) detail.findViewById(R.id.cityEventImg)).getDrawable() instanceof BitmapDrawable);
		controller.destroy();
		// Destroying the detail must take it off the events manager's listeners.
		assertFalse(((List<?>) Screen.field(PHOCityEventManager.manager(), "_listeners")).contains(detail));
	}

	@Test
	public void aListGivenToListenersStaysAsGivenWhenTheEventsComeAgain() throws Exception {
		PHOAgendaActivity.setCommonSelectedDate(new PHOGregorianCalendar());
		ActivityController<PHOMonthVActivity> month = Robolectric.buildActivity(PHOMonthVActivity.class).setup();
		AgendaTestEnv.settle();
		List<ArrayList<PHOCityEvent>> given = new ArrayList<>(), copies = new ArrayList<>();
		// Keeps each list the listener receives and a copy taken when it arrives.
		PHOCityEventManager.manager().addCityEventListener(new PHOCityEventManager.PHOCityEventListener() {
			public void cityEvtsCreated(ArrayList<PHOCityEvent> cityEvtsArr) {
				given.add(cityEvtsArr);
				copies.add(new ArrayList<>(cityEvtsArr));
			}

			public void cityEvtImageReceived(PHOCityEvent evt) {
			}
		});
		// Paused for 1.5 s and resumed: away for more than a second, so the events are asked for
		// again.
		month.pause(); // the user leaves the app and comes back: the events are asked again
		Thread.sleep(1500);
		month.resume();
		assertTrue(WebTestEnv.settleUntil(() -> given.size() == 2));
		assertEquals(6, given.get(1).size());
		// Comparing what was received with the copies would catch a list that was cleared or
		// refilled in place after it was handed over.
		assertEquals(copies, given);
	}

	/** The month view as the launcher opens it, the first launch's settings screen left aside. */
	private static Activity month() throws Exception {
		Activity month = AgendaTestEnv.launch();
		// Drops every started intent, the first launch's settings screen among them.
		shadowOf(month).clearNextStartedActivities();
		return month;
	}

	private static Activity cityScreen() throws Exception {
		return open(month(), "Sorties");
	}

	/** Taps the view showing the text and creates the activity it starts. */
	private static Activity open(Activity from, String text) throws Exception {
		ArrayList<View> found = new ArrayList<View>();
		// Uses the first view whose text matches.
		from.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// performClick returns true only when a click listener ran.
		assertTrue(found.get(0).performClick());
		return AgendaTestEnv.follow(from);
	}

	private static String day(int offset, String pattern) {
		// The date offset days from today, formatted in French with the pattern.
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern(pattern, Locale.FRENCH));
	}

	private static int addedConcerts(Activity a) {
		// Queries the calendar's events for the second event's title in calendar 1.
		Cursor c = a.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null,
				"title = ? AND calendar_id = 1", new String[] { TITLES.get(1) }, null);
		assertNotNull(c);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The non-empty texts of the visible views, in layout order. */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A view that is not VISIBLE hides its whole subtree, so hidden texts never reach the
		// lists the tests compare.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out;
	}

	private static List<String> trimmed(List<String> texts) {
		List<String> out = new ArrayList<String>();
		for (String t : texts) {
			// Trims surrounding spaces from each text before the lists are compared.
			out.add(t.trim());
		}
		return out;
	}
}
