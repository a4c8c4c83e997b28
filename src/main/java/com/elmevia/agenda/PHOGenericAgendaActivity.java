package com.elmevia.agenda;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.elmevia.day.PHODayActivity;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.list.PHOEventListActivity;
import com.elmevia.month.PHOMonthVActivity;
import com.elmevia.settings.PHOCalendarSelectionActivity;
import com.elmevia.settings.PHOPreferenceManager;
import com.elmevia.settings.PHOSettingsActivity;
import com.elmevia.week.PHOWeekActivity;

/**
 * This is the application's dispatch manager. Any activity that is
 * launched and has it's main menu can be the starting point of the system.
 * This is the place where most of the activity forking is managed.
 */
public abstract class PHOGenericAgendaActivity extends PHOMaGendaActivity {

	/**
	 * Constants are saved by ordinal under LAST_USED_VIEW. Reordering them, or inserting new ones
	 * before existing ones, changes which view a saved value restores.
	 */
	public enum Launcher {TODAY, ADD_EVENT, MONTH, DAY, LIST, WEEK, CAL, SETTINGS}
	
	/**
	 * The view that was used last time.
	 */
	public static Launcher lastUsedLaunchView;
	
	
	public static final String LAST_USED_VIEW = "lastUsedLaunchView";
	
	
	/**
	 * This override makes orientation changes possible on the activity.
	 * Landscape shows the week view, portrait goes back to the last used view.
	 * @param newConfig the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape never updates lastUsedLaunchView, so returning to portrait restores the view
		// used before rotating.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			launchView(Launcher.WEEK);
		else {
			// The static is null after a process restart. It is rebuilt from the saved ordinal,
			// where -1 means nothing was saved yet and falls back to the month view.
			if(lastUsedLaunchView == null) {
				Integer val = PHOPreferenceManager.getIntPreference(LAST_USED_VIEW);
				if(val.equals(PHOPreferenceManager.DEFAULT_INT_VALUE))
					lastUsedLaunchView = Launcher.MONTH;
				else {
					lastUsedLaunchView = Launcher.values()[val];
				}
			}
			launchView(lastUsedLaunchView);
		}
		// The new view is launched before the framework handles the change.
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * This is android's method to create the menu when it does not exist.
	 * @param menu is android's own menu class.
	 * @return whether the menu should be shown, never in the week view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;
		// The class comparison is exact, so only PHOWeekActivity itself hides the menu, not its
		// subclasses. Returning false keeps the menu from showing.
		if(!getClass().equals(PHOWeekActivity.class)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_menu, menu);
			ret = true;
		}
		return ret;
	}
	
	
	/**
	 * This the main callback, called every time the user clicks on any of the main menu buttons.
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Unknown ids are left to the framework.
        boolean ret = true;
		switch (item.getItemId()) {
            case R.id.gotoSettings:
            	launchView(Launcher.SETTINGS);
            	break;
            case R.id.gotoToday:
            	launchView(Launcher.TODAY);
                break;
            case R.id.addEvent:
            	launchView(Launcher.ADD_EVENT);
            	break;
            case R.id.gotoList:
            	launchView(Launcher.LIST);
            	break;
            case R.id.gotoMonth:
            	launchView(Launcher.MONTH);
            	break;
            case R.id.gotoDay:
            	launchView(Launcher.DAY);
            	break;
            case R.id.selectCal:
            	launchView(Launcher.CAL);
            	break;
            default :
            	ret = super.onOptionsItemSelected(item);
            	break;
        	}
		return ret;
	}
	
	
	/**
	 * This is the function that switches views.
	 * @param view it's the view to switch to.
	 */
	private void launchView(Launcher view) {
		// Only DAY, LIST and MONTH are remembered and persisted. The other targets leave the last
		// used view unchanged, so rotating back to portrait never lands on them.
		switch(view) {
		case DAY :
        	lastUsedLaunchView = Launcher.DAY;
        	PHOPreferenceManager.setPreference(LAST_USED_VIEW, Launcher.DAY.ordinal());
			launchDayCalendarView();
			break;
		case LIST :
        	lastUsedLaunchView = Launcher.LIST;
        	PHOPreferenceManager.setPreference(LAST_USED_VIEW, Launcher.LIST.ordinal());
			launchEventListView();
			break;
		case MONTH :
			lastUsedLaunchView = Launcher.MONTH;
			PHOPreferenceManager.setPreference(LAST_USED_VIEW, Launcher.MONTH.ordinal());
			launchMonthCalendarView();
			break;
		case WEEK :
			launchWeekCalendarView();
			break;
		case SETTINGS :
			launchSettingsView();
			break;
		case TODAY :
			gotoToday();
			break;
		case CAL :
			launchCalendarSelectionView();
			break;
		case ADD_EVENT :
			addEvent();
			break;
		}
	}
	
	
	/**
	 * This goes to today, whether we're in month, day or list view.
	 */
	protected abstract void gotoToday();
	
	
	/**
	 * Minor utility function that forks to the month view activity.
	 */
	private void launchMonthCalendarView() {
		// Unlike the entry activity's launchers, these do not finish, so the current view stays on
		// the back stack.
		FlurryAgent.logEvent("MONTH_VIEW", null);
		Intent intent = new Intent(this, PHOMonthVActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * This function launches the android list view activity.
	 */
	private void launchEventListView() {
		FlurryAgent.logEvent("LIST_VIEW", null);
		Intent intent = new Intent(this, PHOEventListActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * This is the function that triggers the activity fork, creating an intent
	 * and triggering the day view.
	 */
	private void launchDayCalendarView() {
		FlurryAgent.logEvent("DAY_VIEW", null);
		Intent intent = new Intent(this, PHODayActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * This is the function that triggers the activity fork, creating an intent
	 * and triggering the week view.
	 */
	private void launchWeekCalendarView() {
		FlurryAgent.logEvent("WEEK_VIEW", null);
		Intent intent = new Intent(this, PHOWeekActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Creates an intent and launches the calendar selection view.
	 */
	private void launchCalendarSelectionView() {
		FlurryAgent.logEvent("CALENDAR_SELECT_VIEW", null);
		Intent intent = new Intent(this, PHOCalendarSelectionActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Creates the intent and launches the settings view.
	 */
	protected void launchSettingsView() {
		Intent intent = new Intent(this, PHOSettingsActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * This adds an event to the calendar. It forks to the event creation view
	 * at the commonly selected date.
	 */
	private void addEvent() {
		// Without a shared date, the creation view opens at the current time.
		PHOEventsLoader.openEventCreation(this, PHOAgendaActivity.getCommonSelectedDate(), null);
	}

	@Override
	protected void onStart()
	{
	       super.onStart();
	       FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
	}

	@Override
	protected void onStop()
	{
	       super.onStop();
	       FlurryAgent.onEndSession(this);
	}
}
