/*
 * Hosts the calendar list. On back press it passes each calendar the adapter recorded as toggled
 * to PHOEventsLoader.updateCalVisibility before the screen closes, and toggles are written back
 * only on that path.
 */
package com.elmevia.settings;

import android.os.Bundle;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.events.PHOCalendar;
import com.elmevia.events.PHOEventsLoader;

public class PHOCalendarSelectionActivity extends PHOMaGendaActivity {
        private PHOCalendarListAdapter _adapter;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.calendar_activity);

                final ListView lv = (ListView) findViewById(R.id.calendarSelectList);

                _adapter = new PHOCalendarListAdapter(this);
                lv.setAdapter(_adapter);
        }
 
        @Override 
        public void onBackPressed() { 
        	// The loop must run before super.onBackPressed finishes the activity; each modified
        	// calendar is updated once, however many times it was toggled.
        	for(PHOCalendar cal : _adapter.modifiedCalendars)
        		PHOEventsLoader.updateCalVisibility(cal); 
        	super.onBackPressed(); 
        } 
        
        @Override
        protected void onStart() {
                super.onStart();
                // Opens an analytics session for each time the screen is visible, closed again in
                // onStop.
                FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
        }

        @Override
        protected void onStop() {
                super.onStop();
                FlurryAgent.onEndSession(this);
        }	        
 }
