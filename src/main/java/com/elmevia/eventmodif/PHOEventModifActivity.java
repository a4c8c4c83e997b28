/*
 * Shows a form for editing an existing calendar event or creating a new one, then saves it through
 * PHOEventsLoader. onCreate fills the form in one of three ways: from the event named by the
 * "eventId" extra, from the "startDate"/"endDate" millisecond extras, or from the current time. It
 * keeps the edited start and end in two calendar fields. Each date or time button opens a picker
 * dialog keyed by one of four index constants. A picker's result travels through the shared dict
 * map into updateDate, which changes the calendar and rewrites the button text. Pickers are seeded
 * by parsing that button text back, so the display and parse patterns must match.
 */
package com.elmevia.eventmodif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.elmevia.agenda.R;
import com.elmevia.events.PHOCalendar;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PHOEventModifActivity extends Activity {

      /**
       * The picker dialogs are kept in fields so that updateDateOrTime can reset their values on
       * dismiss. Each one is assigned only when onCreateDialog builds the dialog for its index.
       */
      private DatePickerDialog _startDateDialog;
      private DatePickerDialog _endDateDialog;
      private TimePickerDialog _startTimeDialog;
      private TimePickerDialog _endTimeDialog;
      
      /**
       * These hold the start and end being edited. The pickers write into them, and fillEvent
       * hands these same objects to the event on save.
       */
      private PHOGregorianCalendar _newStartDate;
      private PHOGregorianCalendar _newEndDate;
      /**
       * Set only when the eventId extra names a loaded event. Whether it is non-null decides if
       * save modifies an event or adds a new one.
       */
      private PHOEvent _event;                    // Might be null
      
      /**
       * Keys of the shared dict map, which carries picker values between the listeners,
       * getDateOrHourDict, updateDate and updateDateOrTime.
       */
      private final String DAY_KEY = "DAY_KEY";
      private final String MONTH_KEY = "MONTH_KEY";
      private final String YEAR_KEY = "YEAR_KEY";
      private final String HOUR_KEY = "HOUR_KEY";
      private final String MINUTE_KEY = "MINUTE_KEY";
      
      /**
       * These serve both as dialog ids for showDialog/onCreateDialog and as the selector in every
       * switch below.
       */
      private final int START_DATE_IDX = 0;
      private final int END_DATE_IDX = 1;
      private final int START_TIME_IDX = 2;
      private final int END_TIME_IDX = 3;
      
      
      @Override
  public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.event_modify);
          
          final Spinner calSpinner = (Spinner) findViewById(R.id.modifyCalendar);

          // The spinner lists only editable calendars, in calendarIdsArray order. fillEvent
          // rebuilds the same filtered list to turn the selected position back into a calendar id.
          ArrayList<String> calNames = new ArrayList<String>();
          for (Integer calId : PHOEventsLoader.calendarIdsArray) {
              PHOCalendar cal = PHOEventsLoader.getCalendar(calId);
              if (cal.canEdit()) {
                  calNames.add(cal.name);
              }
          }
          
          ArrayAdapter<String> calAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, calNames);
          calAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          calSpinner.setAdapter(calAdapter);

          Bundle extras = getIntent().getExtras();
          if (extras != null) {
              // An eventId extra takes precedence over startDate. If the id matches no loaded
              // event, nothing is set here and the now-plus-one-hour default below applies.
              if (extras.containsKey("eventId")) {
                  long eventId = extras.getLong("eventId");
                  _event = PHOEventsLoader.getEventWithId(eventId);
                  CheckBox checkAllDay = (CheckBox) findViewById(R.id.modifyAllDay);
        	
                  if (_event != null) {   // Modify event
        
            	// Set title
            	EditText title = (EditText) findViewById(R.id.modifyTitle);
            	title.setText(_event.title);
            	
            	// Copies are edited so that picking dates never touches the loaded event's own
            	// calendars; only save assigns the edited ones to it.
            	_newStartDate = (PHOGregorianCalendar)_event.startDate.clone();
            	_newEndDate = (PHOGregorianCalendar)_event.endDate.clone();

            	// Set dates and times
            	updateDateBtText(START_DATE_IDX);
            	updateDateBtText(END_DATE_IDX);    
          
            	// For all-day events the time buttons are hidden and not filled. onCheckboxClicked
            	// fills them from the working calendars if the box is later cleared.
            	if (!_event.allDay) {
            		// Set times
                	updateDateBtText(START_TIME_IDX);
            		updateDateBtText(END_TIME_IDX);
            	} else {
            		// Make time button disappear
            		findViewById(R.id.modifyStartHour).setVisibility(View.GONE);
            		findViewById(R.id.modifyEndHour).setVisibility(View.GONE);
            		
            		checkAllDay.setChecked(true);
            	}
        
            	// Set description, location & calendar name
            	EditText description = (EditText) findViewById(R.id.modifyDescription);
            	description.setText(_event.description);
            	EditText location = (EditText) findViewById(R.id.modifyLocation);
            	location.setText(_event.location);
          
            	String calName = PHOEventsLoader.getCalendar(_event.calendarId).name;
              
            	// Matches by name, so if two editable calendars share a name the first one is
            	// selected.
            	int position = calNames.indexOf(calName);
            	calSpinner.setSelection(position);
              }
          } else if (extras.containsKey("startDate")) { 
        	  // Init start and end date / time
        	  
        	  _newStartDate = new PHOGregorianCalendar();
        	  // Both extras are epoch milliseconds read with getLong, so the start keeps whatever
        	  // seconds the caller passed.
        	  long startDateInMilli = extras.getLong("startDate");
        	  _newStartDate.setTimeInMillis(startDateInMilli);
        	  
        	  long endDateInMilli;
        	  if (extras.containsKey("endDate")) {
        		  endDateInMilli = extras.getLong("endDate");
        	  } else {
        		  // One hour, so a start of 10:00 with no endDate gives an end of
        		  // 11:00.
        		  endDateInMilli = startDateInMilli + DateUtils.HOUR_IN_MILLIS;
        	  }
        	  
        	  _newEndDate = new PHOGregorianCalendar();
        	  _newEndDate.setTimeInMillis(endDateInMilli);
        		
        	  updateDateBtText(START_DATE_IDX);            	
        	  updateDateBtText(END_DATE_IDX);
        	  updateDateBtText(START_TIME_IDX);            	
        	  updateDateBtText(END_TIME_IDX);
          }
      }
      // No event found and no dates given: start now, for an hour.
      if (_newStartDate == null) {
    	  // Init start and end date / time
          _newStartDate = new PHOGregorianCalendar();
          _newEndDate = new PHOGregorianCalendar();
          // Calendar.add carries into the date, so a start of 23:30 gives an end of 00:30 on the
          // next day.
          _newEndDate.add(Calendar.HOUR_OF_DAY, 1);
      
          updateDateBtText(START_DATE_IDX);            	
    	  updateDateBtText(END_DATE_IDX);
      	  updateDateBtText(START_TIME_IDX);            	
      	  updateDateBtText(END_TIME_IDX);
      }
      
      addListeners();
  }
  
  /**
   * Checking the box only hides the time buttons; the working calendars keep their times, and
   * fillEvent stores them alongside allDay. Unchecking redraws both time buttons from those
   * calendars before showing them, so the kept times reappear.
   */
  public void onCheckboxClicked(View v) {
	  
	  boolean checked = ((CheckBox) v).isChecked();
	  
	  if (checked) {
		  // Hide start & end hour
		  findViewById(R.id.modifyStartHour).setVisibility(View.GONE);
		  findViewById(R.id.modifyEndHour).setVisibility(View.GONE);
	  } else {
		  updateDateBtText(START_TIME_IDX);
          updateDateBtText(END_TIME_IDX);
    
		  // Make start & end hour appear
		  findViewById(R.id.modifyStartHour).setVisibility(View.VISIBLE);
		  findViewById(R.id.modifyEndHour).setVisibility(View.VISIBLE);
	  }
  }

  public void onItemSelected(AdapterView<?> parent, View v, int position,
          long id) {
  }
  
  public void onNothingSelected(AdapterView<?> parent) {
      Spinner calSpinner = (Spinner) findViewById(R.id.modifyCalendar);
      calSpinner.setSelection(0);
      
  }

  /**
   * Each date or time button passes its index to showDialog. Activity builds the dialog through
   * onCreateDialog on the first call for an id and reuses it on later calls.
   */
  private void addListeners() {
      // Start date
      Button startDateBt = (Button) findViewById(R.id.modifyStartDate);
      startDateBt.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    		  showDialog(START_DATE_IDX);
    	  }
      });
      
      // End date
      Button endDateBt = (Button) findViewById(R.id.modifyEndDate);
      endDateBt.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    		  showDialog(END_DATE_IDX);
    	  }
      });
      
      // Start time
      Button startTimeBt = (Button) findViewById(R.id.modifyStartHour);
      startTimeBt.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    		  showDialog(START_TIME_IDX);
    	  }
      });
      
      // End time
      Button endTimeBt = (Button) findViewById(R.id.modifyEndHour);
      endTimeBt.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    		  showDialog(END_TIME_IDX);
    	  }
      });
      
      // Ok button
	  Button okBt = (Button) findViewById(R.id.eventModifOK);
	  okBt.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  save();
		  }
	  });
      
      // Cancel button
      Button cancelBt = (Button) findViewById(R.id.eventModifCancel);
      cancelBt.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    		  cancel();
    	  }
      });
  }
  
  /**
   * The listener reuses the shared dict map. clear() drops stale hour and minute keys, then
   * updateDate reads the map at once. monthOfYear is zero-based like Calendar.MONTH, so it is
   * stored unchanged.
   */
  private DatePickerDialog.OnDateSetListener _startDateSetListener = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	  dict.clear();
    	  dict.put(DAY_KEY, dayOfMonth);
    	  dict.put(MONTH_KEY, monthOfYear);
    	  dict.put(YEAR_KEY, year);
    	  updateDate(START_DATE_IDX, dict);
      }
      
  };
  
  private DatePickerDialog.OnDateSetListener _endDateSetListener = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	  dict.clear();
    	  dict.put(DAY_KEY, dayOfMonth);
    	  dict.put(MONTH_KEY, monthOfYear);
    	  dict.put(YEAR_KEY, year);
    	  updateDate(END_DATE_IDX, dict);
      }
      
  };
  
  /**
   * TimePicker reports hourOfDay on the 0 to 23 scale, which matches Calendar.HOUR_OF_DAY, so it
   * is passed through as is.
   */
  private TimePickerDialog.OnTimeSetListener _startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	  dict.clear();
    	  dict.put(HOUR_KEY, hourOfDay);
    	  dict.put(MINUTE_KEY, minute);
    	  updateDate(START_TIME_IDX, dict);
      }		
	};
	
	private TimePickerDialog.OnTimeSetListener _endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
	  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		  dict.clear();
		  dict.put(HOUR_KEY, hourOfDay);
		  dict.put(MINUTE_KEY, minute);
    	  updateDate(END_TIME_IDX, dict);
	  }
	  
	};
    
    /**
     * Shared scratch map. onCreateDialog and updateDateOrTime replace it with the map from
     * getDateOrHourDict, while the picker listeners clear and refill whichever map it holds. The
     * listeners are declared above it but only read it when called, after construction is done.
     */
    private HashMap<String, Integer> dict = new HashMap<String, Integer>();
    
    /**
     * Seeds each picker from the text its button shows, parsed by getDateOrHourDict, rather than
     * from the working calendars. Time pickers are created in 24-hour mode to match the "kk:mm"
     * button text.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      
      dict.clear();
      
      dict = getDateOrHourDict(id);
      
      switch(id) {             

      case START_DATE_IDX:
    	  _startDateDialog = new DatePickerDialog(this,
                            _startDateSetListener,
                            dict.get(YEAR_KEY), dict.get(MONTH_KEY), dict.get(DAY_KEY));
    	  // Fires on every dismiss, including after Set, when the set listener has already
    	  // rewritten the button. Resetting the picker from the button text means a reused dialog
    	  // reopens on the saved value, not on values scrolled to but not confirmed.
    	  _startDateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				PHOEventModifActivity.this.updateDateOrTime(START_DATE_IDX);
			}
		});
    	  dialog = _startDateDialog;
    	  break;
    	  
      case END_DATE_IDX:
    	  _endDateDialog = new DatePickerDialog(this,
                 _endDateSetListener,
                 dict.get(YEAR_KEY), dict.get(MONTH_KEY), dict.get(DAY_KEY));
    	  _endDateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					PHOEventModifActivity.this.updateDateOrTime(END_DATE_IDX);
				}
			});
    	  dialog = _endDateDialog;
    	  break;
          
      case START_TIME_IDX:
    	  _startTimeDialog = new TimePickerDialog(this,
                 _startTimeSetListener,
                 dict.get(HOUR_KEY), dict.get(MINUTE_KEY), true);
    	  _startTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					PHOEventModifActivity.this.updateDateOrTime(START_TIME_IDX);
				}
			});
    	  dialog = _startTimeDialog;
    	  break;
    	  
      case END_TIME_IDX:
    	  _endTimeDialog = new TimePickerDialog(this,
                 _endTimeSetListener,
                 dict.get(HOUR_KEY), dict.get(MINUTE_KEY), true);
    	  _endTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					PHOEventModifActivity.this.updateDateOrTime(END_TIME_IDX);
				}
			});
    	  dialog = _endTimeDialog;
    	  break;

      default:
    	  dialog = null;
      }
      
      return dialog;
    }
    
    /**
     * Parses a button's text with the same pattern updateDateBtText used to write it. Date indexes
     * yield day, month and year; time indexes yield hour and minute. For example, start time text
     * "14:30" gives HOUR_KEY 14 and MINUTE_KEY 30. If parsing throws, the stack trace is printed
     * and the map is returned without those keys; an unknown index returns an empty map.
     */
    private HashMap<String, Integer> getDateOrHourDict(int idx) {
    	HashMap<String, Integer> toReturn = new HashMap<String, Integer>();
    	
    	switch(idx) {
    	
    		case START_DATE_IDX:
    		{
    			SimpleDateFormat format = new SimpleDateFormat("E dd MMM yyyy");
    			String text = ((Button)findViewById(R.id.modifyStartDate)).getText().toString();
    			Date date;
    			try {
					date = format.parse(text);
					
	    			// Only the fields that were parsed are read back. The date part of a time-only
	    			// parse is ignored.
	    			PHOGregorianCalendar cal = new PHOGregorianCalendar();
	    			cal.setTime(date);
					toReturn.put(DAY_KEY, cal.get(Calendar.DAY_OF_MONTH));
					toReturn.put(MONTH_KEY, cal.get(Calendar.MONTH));
					toReturn.put(YEAR_KEY, cal.get(Calendar.YEAR));
				} catch (ParseException e) {
					e.printStackTrace();
				}   			
    			break;
    		}
    			
    		case END_DATE_IDX:
    		{
    			SimpleDateFormat format = new SimpleDateFormat("E dd MMM yyyy");
    			String text = ((Button)findViewById(R.id.modifyEndDate)).getText().toString();
    			Date date;
    			try {
					date = format.parse(text);
					
    				PHOGregorianCalendar cal = new PHOGregorianCalendar();
	    			cal.setTime(date);
					toReturn.put(DAY_KEY, cal.get(Calendar.DAY_OF_MONTH));
					toReturn.put(MONTH_KEY, cal.get(Calendar.MONTH));
					toReturn.put(YEAR_KEY, cal.get(Calendar.YEAR));
					
				} catch (ParseException e) {
					e.printStackTrace();
				}   			
    			break;
    		}
    		case START_TIME_IDX:
    		{
    			SimpleDateFormat format = new SimpleDateFormat("kk:mm");
    			String text = ((Button)findViewById(R.id.modifyStartHour)).getText().toString();
    			Date date;
    			try {
					date = format.parse(text);
					
    				PHOGregorianCalendar cal = new PHOGregorianCalendar();
	    			cal.setTime(date);
					toReturn.put(HOUR_KEY, cal.get(Calendar.HOUR_OF_DAY));
					toReturn.put(MINUTE_KEY, cal.get(Calendar.MINUTE));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				         			
    			break;
    		}
    		case END_TIME_IDX:
    		{
    			SimpleDateFormat format = new SimpleDateFormat("kk:mm");
    			String text = ((Button)findViewById(R.id.modifyEndHour)).getText().toString();
    			Date date;
    			try {
					date = format.parse(text);
					
    				PHOGregorianCalendar cal = new PHOGregorianCalendar();
	    			cal.setTime(date);
					toReturn.put(HOUR_KEY, cal.get(Calendar.HOUR_OF_DAY));
					toReturn.put(MINUTE_KEY, cal.get(Calendar.MINUTE));
				} catch (ParseException e) {
					e.printStackTrace();
				}
    			break;
    		}
    	}
    	return toReturn;
    }

    
    /**
     * Copies the picker values from dict into the matching working calendar, then redraws that
     * single button. A date change keeps the calendar's time fields and a time change keeps its
     * date; start and end are edited independently.
     */
    private void updateDate(int idx, HashMap<String, Integer> dict) {
    	switch(idx) {
		case START_DATE_IDX:
			_newStartDate.set(Calendar.DAY_OF_MONTH, dict.get(DAY_KEY));
	        _newStartDate.set(Calendar.MONTH, dict.get(MONTH_KEY));
	        _newStartDate.set(Calendar.YEAR, dict.get(YEAR_KEY));
	        break;
	        
		case END_DATE_IDX:
			_newEndDate.set(Calendar.DAY_OF_MONTH, dict.get(DAY_KEY));
			_newEndDate.set(Calendar.MONTH, dict.get(MONTH_KEY));
			_newEndDate.set(Calendar.YEAR, dict.get(YEAR_KEY));
	        break;
	        
		case START_TIME_IDX:
			_newStartDate.set(Calendar.HOUR_OF_DAY, dict.get(HOUR_KEY));
			_newStartDate.set(Calendar.MINUTE, dict.get(MINUTE_KEY));
	        break;
	        
		case END_TIME_IDX:
			_newEndDate.set(Calendar.HOUR_OF_DAY, dict.get(HOUR_KEY));
			_newEndDate.set(Calendar.MINUTE, dict.get(MINUTE_KEY));
	        break;
		}
    	updateDateBtText(idx);
    }
    
    /**
     * Writes one button's text from the working calendars, using the patterns getDateOrHourDict
     * parses back. The null guards skip the update while the calendars are unset.
     */
    private void updateDateBtText(int idx) {
    	CharSequence text;
    	
    	switch(idx) {
		case START_DATE_IDX:
			
			if (_newStartDate != null) {
				Button startDateBt = (Button) findViewById(R.id.modifyStartDate);
				text = DateFormat.format("E dd MMM yyyy", _newStartDate);
				startDateBt.setText(text);
			}
	        break;
	        
		case END_DATE_IDX:
			if (_newEndDate != null) {
    			Button endDateBt = (Button) findViewById(R.id.modifyEndDate);
				text = DateFormat.format("E dd MMM yyyy", _newEndDate);
            	endDateBt.setText(text);
			}
	        break;
	        
		case START_TIME_IDX:
        if (_newStartDate != null) {
            Button startTimeBt = (Button) findViewById(R.id.modifyStartHour);
            text = DateFormat.format("kk:mm", _newStartDate);
            startTimeBt.setText(text);
        }
        break;
        
    case END_TIME_IDX:
	    if (_newStartDate != null) {
	        Button endTimeBt = (Button) findViewById(R.id.modifyEndHour);
	        text = DateFormat.format("kk:mm", _newEndDate);
	        endTimeBt.setText(text);
	    }
	    break;
		}
    }
    
    /**
     * Called only from a dialog's dismiss listener, so the dialog field for idx has already been
     * set by onCreateDialog. It re-parses the button text and pushes it into the existing picker.
     */
    private void updateDateOrTime(int idx) {
    	dict = getDateOrHourDict(idx);
    	switch(idx) {
        	case START_DATE_IDX:
        		_startDateDialog.updateDate(dict.get(YEAR_KEY), dict.get(MONTH_KEY), dict.get(DAY_KEY));
        		break;
        		
        	case END_DATE_IDX:
        		_endDateDialog.updateDate(dict.get(YEAR_KEY), dict.get(MONTH_KEY), dict.get(DAY_KEY));
        		break;
        		
        	case START_TIME_IDX:
        		_startTimeDialog.updateTime(dict.get(HOUR_KEY), dict.get(MINUTE_KEY));
        		break;
        		
        	case END_TIME_IDX:
        		_endTimeDialog.updateTime(dict.get(HOUR_KEY), dict.get(MINUTE_KEY));
        		break;
    	}
    }
  
  /**
   * Back does not leave directly. It asks whether to save: the first button saves and finishes,
   * the second discards and finishes. Dismissing the alert any other way leaves the user on the
   * form.
   */
  @Override
  public void onBackPressed() {
	  AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	  alertDialog.setMessage(getString(R.string.confirmCancelModif));
      alertDialog.setButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                  save();
            }
      });
      alertDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
                cancel();
          }
    });
      alertDialog.show();
  }
  
   
  /**
   * Leaves without writing anything. Edits exist only in the cloned calendars and the form views,
   * so the loaded event keeps its values.
   */
  private void cancel() {
      finish();
  }
  
  /**
   * A loaded event is filled in place and passed to modifyEvent; otherwise a fresh PHOEvent is
   * filled and added. The screen closes either way.
   */
  private void save() {
      if (_event != null) { // Modify event
          fillEvent(_event);
          PHOEventsLoader.modifyEvent(_event);
      } else {
          PHOEvent eventToAdd = new PHOEvent();
          fillEvent(eventToAdd);
          PHOEventsLoader.addEvent(eventToAdd);
      }
      finish();
  }
  
  /**
   * Copies every form field into event. The working calendar objects are assigned by reference, so
   * after this the event and this screen share them.
   */
  private void fillEvent(PHOEvent event) {
      EditText titleEt = (EditText) findViewById(R.id.modifyTitle);
      event.title = titleEt.getText();
      event.startDate = _newStartDate;
      event.endDate = _newEndDate;
      
      EditText descriptionEt = (EditText) findViewById(R.id.modifyDescription);
      event.description = descriptionEt.getText();
      
      EditText locationEt = (EditText) findViewById(R.id.modifyLocation);
      event.location = locationEt.getText();
      
      CheckBox allDay = (CheckBox) findViewById(R.id.modifyAllDay);
      event.allDay = allDay.isChecked();
      
      Spinner calSpinner = (Spinner) findViewById(R.id.modifyCalendar);
      int posSelected = calSpinner.getSelectedItemPosition();
      // The spinner only lists editable calendars
      ArrayList<Integer> editableCalIds = new ArrayList<Integer>();
      for (Integer calId : PHOEventsLoader.calendarIdsArray) {
          if (PHOEventsLoader.getCalendar(calId).canEdit()) {
              editableCalIds.add(calId);
          }
      }
      // The index lines up because this list uses the same canEdit filter over calendarIdsArray,
      // in the same order, as the spinner names in onCreate. For example, with A read-only and B
      // and C editable, spinner position 1 maps to C's id.
      event.calendarId = editableCalIds.get(posSelected);
  }
}
