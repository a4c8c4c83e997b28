/*
 * Shows one event's details on screen, looked up by the "eventId" long passed in the launching
 * intent. updateFields fills the title, date range, description, location and calendar name from
 * the event, and it runs both on creation and on every resume, so the view is redrawn after
 * returning from another screen. The modify button opens PHOEventModifActivity with the same id.
 * The delete button first asks for confirmation, then deletes the event through PHOEventsLoader
 * and closes this screen.
 */
package com.elmevia.eventmodif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elmevia.agenda.R;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

public class PHOEventDetailActivity extends Activity {
	/**
	 * Event shown here, fetched once in onCreate; every redraw and both the modify and delete
	 * actions use this same object.
	 */
	private PHOEvent _event;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.event_detail);
        
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, or this call fails on null.
        long eventId = extras.getLong("eventId");
        
        // updateFields reads _event's fields at once, so the lookup must find an event for this
        // id.
        _event = PHOEventsLoader.getEventWithId(eventId);
       	updateFields();
       	
        Button modifyBt = (Button)findViewById(R.id.eventDetailModify);
        modifyBt.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent(getApplicationContext(), PHOEventModifActivity.class);
        		intent.putExtra("eventId", _event.id);
        		startActivity(intent);
        	}
        });
        Button deleteBt = (Button)findViewById(R.id.eventDetailDelete);
        deleteBt.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showConfirmDelete();
        	}
        });
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// onResume also follows onCreate, so on first start the fields are filled twice; on return
    	// from the modify screen this redraws from _event.
    	updateFields();
    }
    
    private void updateFields() {
    	TextView title = (TextView)findViewById(R.id.eventDetailTitle);
        title.setText(_event.title);
        
        TextView eventDate = (TextView)findViewById(R.id.eventDetailDate);
        PHOGregorianCalendar start = _event.startDate;
        PHOGregorianCalendar end = _event.endDate;
        String dateStr = "";
        // Timed event: the text starts with the weekday, date and time. An end on the same day
        // adds only its hour, an end on another day adds the full date and time, and no end adds
        // "A jamais".
        if (!_event.allDay) {
            dateStr = (String) DateFormat.format("'Du ' EEEE dd MMMM yyyy 'à' kk:mm", start);
            if (end != null) {
            	if (start.isSameDay(end)) {
            		dateStr += "\nJusqu'à ";
            		dateStr += DateFormat.format("kk:mm", end);
            	}
            	else {
            		dateStr += "\nJusqu'au ";
            		dateStr += DateFormat.format("EEEE dd MMMM yyyy 'à' kk:mm", end);
            	}
            }
            else {
            	dateStr += "\nA jamais";
            }
        }
        else {
        	// All-day event shows dates without times. Start and end on one day give a single "Le"
        	// line, while no end gives the start date followed by "A jamais".
        	if (end != null) {
            	if (start.isSameDay(end)) {
            		dateStr = (String) DateFormat.format("'Le ' EEEE dd MMMM yyyy", start);
            	}
            	else {
            		dateStr = (String) DateFormat.format("'Du ' EEEE dd MMMM yyyy", start);
            		dateStr += "\nJusqu'au ";
            		dateStr += DateFormat.format("EEEE dd MMMM yyyy", end);
            	}
            }
            else {
            	dateStr = (String) DateFormat.format("'Du ' EEEE dd MMMM yyyy", start);
            	dateStr += "\nA jamais";
            }
        }
        TextView description = (TextView)findViewById(R.id.eventDetailDescription);
        // A null or empty description hides both its heading and its text view instead of leaving
        // a blank section.
        if (_event.description != null && !_event.description.equals("")) {
        	description.setText(_event.description);
        }
        else {
        	findViewById(R.id.eventDetailDescriptionTitle).setVisibility(View.GONE);
        	description.setVisibility(View.GONE);
        }
        TextView location = (TextView)findViewById(R.id.eventDetailLocation);
        if (_event.location != null && !_event.location.equals("")) {
        	location.setText(_event.location);
        }
        else {
        	findViewById(R.id.eventDetailLocationTitle).setVisibility(View.GONE);
        	location.setVisibility(View.GONE);        	
        }
        
        TextView calendar = (TextView)findViewById(R.id.eventDetailCalendar);
        // Assumes the event's calendarId resolves to a calendar, since its name is read directly.
        calendar.setText(PHOEventsLoader.getCalendar(_event.calendarId).name);
        
        eventDate.setText(dateStr);
    }
    
    private void showConfirmDelete() {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create(); 
    	alertDialog.setMessage(getString(R.string.confirmDelete)); 
    	alertDialog.setButton(getString(R.string.delete), new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int which) { 
    			delete(); 
    		} 
    	}); 
    	// The cancel listener does nothing, so that button only dismisses the dialog.
    	alertDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int which) { 
    		} 
    	}); 
    	alertDialog.show();
    }
    
    private void delete() {
    	PHOEventsLoader.deleteEvent(_event);
    	// Closes the screen so it no longer shows the removed event.
    	finish();
    }
}
