package com.elmevia.agenda;

import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.elmevia.city.PHOCityEventManager;
import com.elmevia.day.PHODayActivity;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.list.PHOEventListActivity;
import com.elmevia.month.PHOMonthVActivity;
import com.elmevia.settings.PHOPreferenceManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

/**
 * This is the main android activity of the application.
 */
public class PHOAgendaActivity extends PHOMaGendaActivity {
	
	/**
	 * This tag is used for the preferences.
	 */
	private static final String HAS_ALREADY_BEEN_LAUNCHED_KEY = "already_launched_key";
	/**
	 * This is our main activity.
	 * @param savedInstanceState the state we can restore if the activity was
	 * stopped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	/**
	 * This is called when the activity is in the foreground again. We initialize
	 * the day managers here, reset the common date and fork to the month view.
	 */
	@Override
	protected void onResume() {
		// super.onResume counts this activity as running, and may start the city download, before
		// the managers are set up and the view forks.
		super.onResume();
		
		PHODayInfoManager.manager(this);
		// Every return to this entry point resets the shared date to now.
		commonSelectedDate = new PHOGregorianCalendar();
		// Marks the month view as last used, so a later rotation back to portrait returns to it.
		PHOGenericAgendaActivity.lastUsedLaunchView = PHOGenericAgendaActivity.Launcher.MONTH;
		launchMonthCalendarView();
	}
	
	
	/**
	 * Reloads the city events when the activity is restarted.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    PHOCityEventManager.manager().reloadCityEvents();
	}
	
	
	/**
	 * Minor utility function that forks to the month view activity. On the
	 * very first launch the settings are requested as well.
	 */
	private void launchMonthCalendarView() {
		Boolean hasBeenLaunched = PHOPreferenceManager.getBoolPreference(HAS_ALREADY_BEEN_LAUNCHED_KEY);
		Intent intent = new Intent(this, PHOMonthVActivity.class);
		// The preference is written before the month view starts, so settings are requested only
		// on the very first launch.
		if(!hasBeenLaunched) {
			intent.putExtra("launch_settings", true);
			PHOPreferenceManager.setPreference(HAS_ALREADY_BEEN_LAUNCHED_KEY, true);
		}
		startActivity(intent);
		// Finishing removes this dispatcher from the back stack, so back never returns to it.
		finish();
	}
	
	
	/**
	 * This function launches the android list view activity.
	 */
	private void launchEventListView() {
		Intent intent = new Intent(this, PHOEventListActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	/**
	 * This is the function that triggers the activity fork, creating an intent
	 * and triggering the day view.
	 */
	private void launchDayCalendarView() {
		Intent intent = new Intent(this, PHODayActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	/**
	 * The date shared by all the views.
	 */
	private static PHOGregorianCalendar commonSelectedDate;
	/**
	 * Never returns null. When no date is set, a fresh calendar for now is built on each call and
	 * is not stored.
	 */
	public static PHOGregorianCalendar getCommonSelectedDate() {
		return commonSelectedDate != null ? commonSelectedDate : new PHOGregorianCalendar();
	}
	public static void setCommonSelectedDate(PHOGregorianCalendar cal) {
		commonSelectedDate = cal;
	}
	

	@Override
	protected void onStart()
	{
	       super.onStart();
	       // Paired with onEndSession in onStop.
	       FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
	}

	@Override
	protected void onStop()
	{
	       super.onStop();
	       FlurryAgent.onEndSession(this);
	}
}
