/*
 * Shows the preference screen built from the preferences XML and logs an analytics event when it
 * opens. On every resume it appends the weather city chosen in PHOMeteoManager to the weather
 * entry's summary. It also keeps PHOMaGendaActivity's shared running-activities counter in step,
 * incrementing it in onResume and decrementing it in onPause.
 */
package com.elmevia.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHOMeteoManager;

public class PHOSettingsActivity extends PreferenceActivity {

	private PreferenceScreen _moviePref;
	private PreferenceScreen _meteoPref;
	private PreferenceScreen _preferenceScreen;
	
	//strings to add meteo location choosen by the user
	private String _movieSummary;
	private String _movieSummaryAddition;
	private String _meteoSummary;
	private String _meteoSummaryAddition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		_preferenceScreen = getPreferenceScreen();
				
		//meteo
		String meteoKey = getString(R.string.settingsMeteoKey);
		// The weather key must name a PreferenceScreen in the XML, or this cast fails.
		_meteoPref = (PreferenceScreen)_preferenceScreen.findPreference(meteoKey);
		_meteoSummary = getString(R.string.settingsMeteoSubtitle);
		_meteoSummaryAddition = getString(R.string.settingsMeteoSubtitleAddition);
		
		FlurryAgent.logEvent("SETTINGS_OPENED", null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		PHOMaGendaActivity.incrementRunningActivities();
		//handle dynamic change of meteo location summary
	   	String meteoCityChosen = PHOMeteoManager.manager().getCityName();
    	
    	// With no city chosen the summary set by the XML stays; with subtitle S, addition A and
    	// city Lyon it becomes S A Lyon.
    	if  (meteoCityChosen != null) {
    		String addition = " "+_meteoSummaryAddition+" "+meteoCityChosen;
    		String newMeteoSummary = _meteoSummary+ addition;
    		_meteoPref.setSummary(newMeteoSummary);	
    	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PHOMaGendaActivity.decrementRunningActivities();
	}
		
	/* Click on validation button */
	public void onChangesValidated(View v) {
		
		
	}
	
	/* Click on Cancel button */
	public void onChangesCancelled(View v) {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        FlurryAgent.onEndSession(this); 
        
	}
}
