package com.elmevia.agenda;

import android.app.Activity;

import com.elmevia.city.PHOCityEventManager;
import com.elmevia.city.PHOCityMoodManager;

/**
 * This is the base activity for MaGenda, we use this to detect when we leave
 * the MaGenda app and do the city events fetching.
 */
public class PHOMaGendaActivity extends Activity {

	/**
	 * This is a counter, it just helps keeping track of how many activities
	 * are currently running.
	 */
	private static volatile int runningActivities = 0;
	/**
	 * If this is true, the city data has to be downloaded again.
	 */
	private static volatile Boolean shouldDownload = false;
	
	
	/**
	 * At this point the user is inside the app, so we count this activity as
	 * running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		incrementRunningActivities();
	}
	
	
	/**
	 * At this point we know someone left us and we have to trigger the launch
	 * of the timer that will try to find out if the user has really left the
	 * application or not.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		decrementRunningActivities();
	}
	
	
	/**
	 * Increments the number of running activities, downloading the city data
	 * first if the user came back to the application.
	 */
	public static void incrementRunningActivities() {
		// The download runs before counting, so it happens once, on the first resume after the app
		// was left. The flag is cleared right after.
		if(shouldDownload) {
			downloadCityThings();
			shouldDownload = false;
		}
		runningActivities++;
	}
	
	
	/**
	 * When we call this we decrement the number of running activities.
	 */
	public static void decrementRunningActivities() {
		runningActivities--;
		launchTimer();
	}
	
	
	/**
	 * Starts a thread that waits one second and, if no activity is running by
	 * then, flags the city data to be downloaded on the next resume.
	 */
	private static void launchTimer() {
		// Switching activities pauses A (count 1 to 0) and then resumes B (0 to 1) well within the
		// second, so no download is flagged. Only a count still at 0 after the pause means the app
		// was left.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// Nothing else holds this Runnable, so wait only returns after the
						// one-second timeout.
						wait(1000);
						if(runningActivities == 0)
							shouldDownload = true;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * Reloads the city events and the city mood.
	 */
	private static void downloadCityThings() {
		PHOCityEventManager.reloadCityEventsIfInstanceNotNull();
		PHOCityMoodManager.manager(true);
	}
}
