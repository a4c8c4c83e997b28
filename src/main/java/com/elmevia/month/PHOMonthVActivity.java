/*
 * Runs the month screen: a month grid on top and, below it, the events of the day picked in the
 * grid. The activity registers as the grid's listener, so a day pick calls daySelected, which
 * pushes that day's events into the list adapter. On every resume the grid jumps to the shared
 * selected date and redraws, and onDestroy removes the listener again. A tap on an event opens its
 * details, and a true LAUNCH_SETTINGS extra opens settings as soon as the screen is created.
 */
package com.elmevia.month;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.PHOGenericAgendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.city.PHOCityHeaderScrollview;
import com.elmevia.city.PHOEventMoodCityActivity;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Calendar;

public class PHOMonthVActivity extends PHOGenericAgendaActivity implements PHOMonthView.PHOMonthViewListener {
	
	private ListView _lv;
	private PHOMonthView _monthGrid;
	
	/**
	 * First day of the week for the default locale, read once at creation and exposed through
	 * getStartDay.
	 */
	private int mStartDay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mStartDay = Calendar.getInstance().getFirstDayOfWeek();
        
        setContentView(R.layout.month_activity);
        
        // Create month view
        _monthGrid = (PHOMonthView)findViewById(R.id.monthVGridView);
        // Paired with removeMonthViewListener in onDestroy.
        _monthGrid.addMonthViewListener(this);
        
		// Scrollview
		PHOCityHeaderScrollview headerScroll = (PHOCityHeaderScrollview) findViewById(R.id.header_scrollview);
		headerScroll.setActivity(this);

        // Create events list
        _lv =  (ListView)findViewById(R.id.monthVListView);
        // The list stays empty until the grid reports a selected day through daySelected.
        _lv.setAdapter(new PHOMonthEventAdapter(this));
        
		// Held in a final local because this inside the listener class would refer to the
		// listener, not the activity.
		final Activity activity = this;
        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PHOEvent event  = (PHOEvent) parent.getAdapter().getItem(position);
				PHOEventsLoader.openEventDetails(activity, event);
            }
        });
        
		Bundle extras = getIntent().getExtras();
		// Settings open only when the key is present and set to true.
		if (extras != null && extras.containsKey(LAUNCH_SETTINGS)) {
			if (extras.getBoolean(LAUNCH_SETTINGS)) {
				launchSettingsView();
			}
		}

    }

    int getStartDay() {
        return mStartDay;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The grid's listener list is shared by every month view, so this one leaves it.
        _monthGrid.removeMonthViewListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same grid view as _monthGrid, found again by id.
        PHOMonthView monthGrid = (PHOMonthView)findViewById(R.id.monthVGridView);
        PHOGregorianCalendar selectedDate = PHOAgendaActivity.getCommonSelectedDate();
        
        // Picks up a date set elsewhere, such as by a tap in the meteo list, before redrawing;
        // goToDate comes first so updateView draws the new month.
        monthGrid.goToDate(selectedDate);
        monthGrid.updateView();
    }
        
	/**
	 * Listener callback from the grid; a null list is turned into an empty one by the adapter.
	 */
	public void daySelected(ArrayList<PHOEvent> eventList, PHOGregorianCalendar day) {
		((PHOMonthEventAdapter) _lv.getAdapter()).setEventListAndDay(eventList, day);
	}

	public void onImageClicked(View v) {
		Intent myIntent = new Intent(PHOMonthVActivity.this, PHOEventMoodCityActivity.class);
		PHOMonthVActivity.this.startActivity(myIntent);
		// Opens the city mood screen with the push-right animation pair.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	protected void gotoToday() {
		// Jumps the grid to today; the event list updates only if the grid calls daySelected.
		_monthGrid.goToToday();
	}

	/**
	 * Extras key read in onCreate as a boolean.
	 */
	public static final String LAUNCH_SETTINGS = "launch_settings";
}
