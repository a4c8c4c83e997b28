/*
 * Robolectric test of city-event image loading through the city-event manager. A Recorder listener
 * keeps the manager's event list and the ids of events in the order their images arrive. Launching
 * the agenda starts the downloads from the stub: there must be one photo request per event, and
 * images must arrive in list order. After a restart the images come back with no photo request at
 * all.
 */
package com.elmevia.proxy;

import static com.elmevia.WebTestEnv.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.web.WebServiceStub.getRequestCount;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.elmevia.AgendaTestEnv;
import com.elmevia.WebTestEnv;
import com.elmevia.city.PHOCityEvent;
import com.elmevia.city.PHOCityEventManager;

/** Job 21: city-event images (as moods' and films') come one at a time, are cached and read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
public class PHOCityEvtMoodImgDownloadQueueTest {
	private static final String PHOTOS = "/photos/";

	@Before
	public void setUp() throws Exception {
		WebTestEnv.fresh();
	}

	/** Listens to the city-event manager: its list, and the events whose image arrived, in order. */
	private static class Recorder implements PHOCityEventManager.PHOCityEventListener {
		/**
		 * Replaced as a whole on each list callback, not merged.
		 */
		List<PHOCityEvent> events = new ArrayList<PHOCityEvent>();
		/**
		 * Event ids in the order the image callbacks came.
		 */
		List<Long> imageOrder = new ArrayList<Long>();

		public void cityEvtsCreated(ArrayList<PHOCityEvent> list) {
			events = list;
		}

		public void cityEvtImageReceived(PHOCityEvent evt) {
			imageOrder.add(evt.id);
		}

		boolean allImages() {
			// Stays false until a non-empty list has arrived, so settleUntil cannot pass on an
			// empty start.
			return !events.isEmpty() && events.stream().allMatch(e -> e.img != null);
		}

		void assertImagesOfThePhotos() {
			for (PHOCityEvent e : events) {
				// Every image comes from a .png URL and is decoded 64 px wide.
				assertTrue(e.imgUrl.endsWith(".png"));
				assertEquals(64, e.img.getWidth());
			}
		}
	}

	@Test
	public void downloadedOneAtATimeCachedAndReadFromTheCacheAfterARestart() throws Exception {
		// The month view's city strip uses the manager; a listener added first sees every image.
		Recorder first = new Recorder();
		PHOCityEventManager.manager().addCityEventListener(first);
		AgendaTestEnv.launch();
		assertTrue(settleUntil(first::allImages));
		first.assertImagesOfThePhotos();
		// One photo request for each event means no image was downloaded twice.
		assertEquals(first.events.size(), getRequestCount(PHOTOS));
		// One at a time, in the list's order.
		List<Long> listOrder = new ArrayList<Long>();
		first.events.forEach(e -> listOrder.add(e.id));
		// Equal lists show the images were delivered strictly one after another, in the list's
		// order.
		assertEquals(listOrder, first.imageOrder);

		// Next start: the images come from the cache files, through the index kept in the preferences.
		WebTestEnv.fresh();
		Recorder second = new Recorder();
		PHOCityEventManager.manager().addCityEventListener(second);
		assertTrue(settleUntil(second::allImages));
		second.assertImagesOfThePhotos();
		// No photo request after the restart shows that every image was read from the cache.
		assertEquals(0, getRequestCount(PHOTOS));
	}
}
