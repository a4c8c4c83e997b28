/*
 * Reads calendars and event instances from the platform calendar provider through the application
 * context, and writes events and calendar visibility back to it. getEventsForDay queries the
 * instances between a day's start and end and keeps rows whose calendar is known and visible. It
 * builds PHOEvent objects from them and caches each one by id in eventDict, which getEventWithId
 * reads. Calendars are loaded lazily into calendarDict and calendarIdsArray on the first call of
 * getEventsForDay or areEventsToDisplay, with column names chosen by API level. addEvent and
 * modifyEvent share fillContentValue, and every provider URI used here is built on
 * getCalendarUriBase.
 */
package com.elmevia.events;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

public class PHOEventsLoader extends ContentProvider {
	
	/**
	 * Used both when reading and when writing all-day events, so they round-trip as whole UTC
	 * days.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final String STARTDAY = "startDay";
	private static final String ENDDAY = "endDay";
	private static final String[] PROJECTION = new String[] { STARTDAY, ENDDAY };
	/**
	 * Event filters for areEventsToDisplay: API 10 and below use the hidden column, later levels
	 * the visible column.
	 */
	private static final String SELECTION_BEFORE_GINGER = "hidden=0";
	private static final String SELECTION_AFTER_GINGER = "visible=1";
	
	public static ArrayList<PHOEvent> eventsArray;
	/**
	 * Keyed by calendar id and null until loadAllCalendar gets a non-empty cursor. getCalendar
	 * returns null while it is null.
	 */
	private static HashMap<Integer, PHOCalendar> calendarDict;
	/**
	 * Calendar ids in cursor order, replaced together with calendarDict on each non-empty load.
	 */
	public static ArrayList<Integer> calendarIdsArray;

	/**
	 * Filled only by getEventsForDay and emptied only by deleteEvent. A later load of the same id
	 * replaces the entry.
	 */
	private static HashMap<Long, PHOEvent> eventDict = new HashMap<Long, PHOEvent>();
	
	public static Boolean isLoaded = true;
	/**
	 * Once true, calendars are reloaded only when getEventsForDay meets a calendar id missing from
	 * calendarDict.
	 */
	private static Boolean isCalendarsLoaded = false;
	
	//Listeners
	public interface PHOEventLoaderListener extends EventListener {
		void eventLoadingComplete();
	}
	
	/**
	 * ArrayList keeps duplicates: adding a listener twice notifies it twice, and one remove drops
	 * only the first copy.
	 */
	private static ArrayList<PHOEventLoaderListener> listeners = new ArrayList<PHOEventLoaderListener>();

	/**
	 * These provider operations return fixed zeros and nulls. All real work is done by the static
	 * methods against the system calendar provider.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Returns a new list on each call, sorted by the provider on startDay. The list is empty when
	 * the cursor is null or has no rows.
	 */
	public static ArrayList<PHOEvent> getEventsForDay (PHOGregorianCalendar dayDate) {

		if (!isCalendarsLoaded) {
			loadAllCalendar();
			isCalendarsLoaded = true;
		}
		Context ctx = PHOAgendaApplication.getInstance();
		long startTimestamp = dayDate.getBeginDayTimestampInMilli();
		long endTimestamp = dayDate.getEndDayTimestampInMilli();
		
        Uri eventsURIBase = Uri.parse(getCalendarUriBase(ctx) + "instances/when");
	    ContentResolver cr = ctx.getContentResolver();
		Uri.Builder builder = eventsURIBase.buildUpon();
        // The two appended ids give the path instances/when/<start>/<end>, so only instances
        // overlapping that day's range come back.
        ContentUris.appendId(builder, startTimestamp);
        ContentUris.appendId(builder, endTimestamp);
       
        //Define a projection (Fields to get)
        ArrayList<PHOEvent> eventsArrayTmp = new ArrayList<PHOEvent>();
        // The getString and getLong indexes below follow this array's order, so reordering it
        // means changing every index, for example 12 for calendar_id.
        Cursor cursor = cr.query(builder.build(), 
        						new String[]{	"event_id",
        										"title", 
        										"dtstart", 
        										"dtend", 
        										"rdate", 
        										"rrule", 
        										"allDay", 
        										"duration", 
        										"eventLocation", 
        										"description", 
        										"startMinute",
        										"endMinute",
        										"calendar_id"
        						}, null, null, STARTDAY );
        if (cursor != null) {
	        if (cursor.getCount() != 0) {
	        	HashSet<PHOGregorianCalendar> eventStartArray = new HashSet<PHOGregorianCalendar>();
	      	  	
	      	  	while (cursor.moveToNext()) {
	      	  		String calId = cursor.getString(12);
	
					// A calendar added since the calendars were read is read now. A row whose
					// calendar still cannot be read is left out.
					PHOCalendar calendar = getCalendar(Integer.parseInt(calId));
					// Each row whose calendar is still unknown after a reload triggers another
					// full calendars query.
					if (calendar == null) {
						loadAllCalendar();
						calendar = getCalendar(Integer.parseInt(calId));
					}
					if (calendar != null && calendar.visible) {
		      	  		String id = cursor.getString(0);
		      	  		String title = cursor.getString(1);
		      	  		String start = cursor.getString(2);
		      	  		String end = cursor.getString(3);
		      	  		String rdate = cursor.getString(4);
		      	  		String rrule = cursor.getString(5);
		      	  		String allDay = cursor.getString(6);
		      	  		String duration = cursor.getString(7);
		      	  		String location = cursor.getString(8);
		      	  		String description = cursor.getString(9);
		      	  		Long startMinute = cursor.getLong(10);
		      	  		Long endMinute = cursor.getLong(11);
						
						PHOEvent event = new PHOEvent();
						// Long.parseLong throws NumberFormatException on a non-numeric id, which
						// is not caught here.
						event.id = Long.parseLong(id);
						event.calendarId = Integer.parseInt(calId);
						event.color = calendar.color;
						event.title = title;
						// When dtstart is null, the text "null" or not a number, startDate keeps
						// the value it was constructed with, because parse failures are swallowed.
						event.startDate = new PHOGregorianCalendar();
						if ( !(start == null) ) {
							if ( !(start.equalsIgnoreCase("null")) ) {
								try {
									event.startDate.setTimeInMillis(Long.parseLong(start) );
								} catch (Exception e) {
								}
							}
						}
						event.endDate = new PHOGregorianCalendar();
						if ( !(end == null) ) {
							if ( !(end.equalsIgnoreCase("null")) ) {
								try {
									event.endDate.setTimeInMillis(Long.parseLong(end) );
								} catch (Exception e) {
								}
							}
						}
						// All-day events are kept on whole UTC days: their dates are read at the device's
						// midnight (before the rule, which reads the start's day). They end at the midnight
						// after their last day. Taking a minute off keeps them inside that day, so an end
						// of 00:00 becomes 23:59 the day before.
						if ( !(allDay == null) && allDay.equalsIgnoreCase("1") ) {
							event.allDay = true;
							// Example: with the device at UTC−5, an event stored at 00:00 UTC
							// falls at 19:00 the previous local day. Reading the day in UTC picks
							// the right day, and startDate is set to local 00:00 of that day.
							toMidnight(event.startDate, event.startDate.getTimeInMillis(), UTC, 0);
							toMidnight(event.endDate, event.endDate.getTimeInMillis(), UTC, 0);
							//Remove 1min from the endDate
							event.endDate.add(Calendar.MINUTE, -1);
						} else {
							event.allDay = false;
						}
						// Columns may come back as null or the text "null", and both leave the
						// field unset.
						if ( !(duration == null) ) {
							if ( !(duration.equalsIgnoreCase("null")) ) {
								event.setDuration(duration);
							}
						}
						if ( !(rrule == null) ) {
							if ( !(rrule.equalsIgnoreCase("null")) ) {
								event.setRrule(rrule);
							}
						}
						if ( !(rdate == null) ) {
							if ( !(rdate.equalsIgnoreCase("null")) ) {
				    	   		event.rdate = rdate;
							}
						}
						// location and description match only lowercase "null" with equals, while
						// the fields above ignore case.
						if ( !(location == null) ) {
							if ( !(location.equals("null")) ) {
								event.location = location;
							}
						}
						if ( !(description == null) ) {
							if ( !(description.equals("null")) ) {
								event.description = description;
							}
						}
						event.startMinute = startMinute;
						event.endMinute = endMinute;
						// The list and the cache hold the same object, so later changes to an
						// event show in both.
						eventsArrayTmp.add(event);
						eventDict.put(event.id, event);
					}
	      	  	}
	        }
	        cursor.close();
        }
        
        return eventsArrayTmp;
	}
	
	/**
	 * Returns true when the query throws or yields a null cursor, so a failed check counts as
	 * having events. The calendars are loaded first, as in getEventsForDay.
	 */
	public static Boolean areEventsToDisplay () {
		if (!isCalendarsLoaded) {
			loadAllCalendar();
			isCalendarsLoaded = true;
		}
		Context ctx = PHOAgendaApplication.getInstance();
		String selection;
		if ( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ) {
		    selection = SELECTION_AFTER_GINGER;
		} else {
		    selection = SELECTION_BEFORE_GINGER;
		}
        Uri eventsURIBase = Uri.parse(getCalendarUriBase(ctx) + "events");
	    ContentResolver cr = ctx.getContentResolver();
		try {
			// A null projection returns every column, but only the row count is used.
			Cursor cursor = cr.query(eventsURIBase, null, selection, null, null);
	        if (cursor != null) {
				Boolean result = cursor.getCount() > 0 ? true : false;
		        cursor.close();
		        return result;
			}
		} catch (Exception e) {
			return true;
		}
        return true;
	}
	
	private static void loadAllCalendar () {
		Context ctx = PHOAgendaApplication.getInstance();
        Uri eventsURIBase = Uri.parse(getCalendarUriBase(ctx) + "calendars");
	    ContentResolver cr = ctx.getContentResolver();
	    Boolean afterVersion10;
	    String[] columnNames;
	    if ( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ) {
	    	columnNames = new String[]{	"_id", "name", "visible",
	    			"calendar_access_level", "calendar_color", "sync_events" };
	    	afterVersion10 = true;
		} else {
	    	columnNames = new String[]{	"_id", "name", "hidden", 
				"access_level", "color", "sync_events" };
			afterVersion10 = false;
	    }
	    Cursor cursor = null;
        try {
        	cursor = cr.query(eventsURIBase, columnNames, null, null, null);
        } catch (Exception e) {
        	// The columns do not match this platform, try the other naming
        	if (afterVersion10) {
		    	columnNames = new String[]{	"_id", "name", "hidden", 
					"access_level", "color", "sync_events" };
				afterVersion10 = false;
        	} else {
		    	columnNames = new String[]{	"_id", "name", "visible",
		    			"calendar_access_level", "calendar_color", "sync_events" };
		    	afterVersion10 = true;
        	}
        }
        // This query runs in every case with the current column names. On success its cursor
        // replaces the first one, which is closed. If it throws, the first cursor, possibly null,
        // is kept.
        try {
        	Cursor retried = cr.query(eventsURIBase, columnNames, null, null, null);
        	if (cursor != null) {
        		cursor.close();
        	}
        	cursor = retried;
        } catch (Exception e) {}
	                        
        // A null or empty cursor leaves calendarDict and calendarIdsArray as they were, null on
        // the first call.
        if (cursor != null) {
        	if (cursor.getCount() != 0) {
        		calendarDict = new HashMap<Integer, PHOCalendar>();
        		calendarIdsArray = new ArrayList<Integer>();
	      	  	for (int i = 0; i < cursor.getCount(); i++) {
            		cursor.moveToNext();
            		PHOCalendar cal = new PHOCalendar();
	      	  		cal.id = cursor.getInt(0);
	      	  		cal.name = cursor.getString(1);
	      	  		// The newer column is a visible flag, so nonzero means visible. The older one
	      	  		// is a hidden flag, so hidden=1 gives visible false.
	      	  		if (afterVersion10) {
	      	  			if (cursor.getInt(2) == 0) {
	      	  				cal.visible = false;
	      	  			} else {
	      	  				cal.visible = true;
	      	  			}
	      	  		} else {
		      	  		if (cursor.getInt(2) == 0) {
		      	  			cal.visible = true;
		      	  		} else {
		      	  			cal.visible = false;
		      	  		}
	      	  		}
	      	  		// Compared against the CalendarContract access levels in
	      	  		// PHOCalendar.canViewDetail and canEdit.
	      	  		cal.access = cursor.getInt(3);
	      	  		cal.color = cursor.getInt(4);
	      	  		if (cursor.getInt(5) == 0) {
	      	  			cal.synced = false;
	      	  		} else {
	      	  			cal.synced = true;
	      	  		}
	      	  		calendarDict.put(cal.id, cal);
		      	  	calendarIdsArray.add(cal.id);
	    	  	}
        	}
        	cursor.close();
        }
	}
	
	/**
	 * Does not trigger loading, so it returns null before the first load and for any unknown id.
	 */
	public static PHOCalendar getCalendar (Integer calId) {
		if (calendarDict != null) {
			if (calendarDict.containsKey(calId)) {
				return calendarDict.get(calId);
			} else {
				return null;
			}
		} else {
			return null;
		}
		
	}
	
	/**
	 * Sends the full set from fillContentValue to events/<id>. The update count is ignored and
	 * eventDict is not touched.
	 */
	public static void modifyEvent (PHOEvent event) {
		Context ctx = PHOAgendaApplication.getInstance();
		ContentValues eventCV = fillContentValue(event);
		
        Uri eventsURIBase = Uri.parse(getCalendarUriBase(ctx) + "events");
        eventsURIBase = ContentUris.withAppendedId(eventsURIBase, event.id);
        ContentResolver cr = ctx.getContentResolver();
        cr.update(eventsURIBase, eventCV, null, null);
	}
	
	/**
	 * The inserted row's URI is discarded, so event.id and eventDict are left unchanged.
	 */
	public static void addEvent (PHOEvent event) {
		Context ctx = PHOAgendaApplication.getInstance();
		ContentValues eventCV = fillContentValue(event);
		
        Uri eventsURIBase = Uri.parse(getCalendarUriBase(ctx) + "events");
        ContentResolver cr = ctx.getContentResolver();
        cr.insert(eventsURIBase, eventCV);
	}
	
	/**
	 * title and startDate must be non-null, and for all-day events so must endDate. eventTimezone
	 * is always written as UTC.
	 */
	private static ContentValues fillContentValue (PHOEvent event) {
		ContentValues eventCV = new ContentValues();
		
        String newTitle = event.title.toString();
        eventCV.put("calendar_id", event.calendarId);
        eventCV.put("title", newTitle);
        eventCV.put("dtstart", event.startDate.getTimeInMillis());
        if (event.endDate != null) {
        	eventCV.put("dtend", event.endDate.getTimeInMillis());
        }
        eventCV.put("eventTimezone", "UTC");
        if ( ! (event.description == null) ) {
        	eventCV.put("description", event.description.toString());
        }
        if ( ! (event.location == null) ) {
        	eventCV.put("eventLocation", event.location.toString());
        }
        if (event.allDay) {
        	eventCV.put("allDay", 1);
        	// Whole UTC days: the first day's 00:00 UTC to the 00:00 UTC after the last day.
        	Calendar utc = Calendar.getInstance(UTC);
        	// These puts replace the dtstart and dtend set above. Example: a start at 10:00 local
        	// on day D gives 00:00 UTC of D. An end read back as 23:59 on day D+1 gives 00:00 UTC
        	// of D+2, matching the minute that getEventsForDay subtracts.
        	eventCV.put("dtstart", toMidnight(utc, event.startDate.getTimeInMillis(), event.startDate.getTimeZone(), 0));
        	eventCV.put("dtend", toMidnight(utc, event.endDate.getTimeInMillis(), event.endDate.getTimeZone(), 1));
        } else {
        	eventCV.put("allDay", 0);
        }
        return eventCV;
	}
	
	/**
	 * Sets date to the midnight, in its own zone, of the day that millis falls on in zone, plus
	 * daysAfter days, and returns that instant.
	 */
	private static long toMidnight (Calendar date, long millis, TimeZone zone, int daysAfter) {
		// The day is read in zone, but the midnight is built in date's own zone.
		Calendar day = Calendar.getInstance(zone);
		day.setTimeInMillis(millis);
		// clear zeroes every field, so the time of day becomes 00:00.
		date.clear();
		// The lenient Calendar rolls an overflowing day over, so day 31 plus one becomes the 1st
		// of the next month.
		date.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) + daysAfter);
		return date.getTimeInMillis();
	}
	
	public static void deleteEvent (PHOEvent event) {
		Context ctx = PHOAgendaApplication.getInstance();
		Uri eventsURIBase = Uri.parse(getCalendarUriBase(ctx) + "events");
		eventsURIBase = ContentUris.withAppendedId(eventsURIBase, event.id);
        ContentResolver cr = ctx.getContentResolver();
        // The delete count is ignored, so the cache entry is removed even if no row was deleted.
        cr.delete(eventsURIBase, null, null);
        // After the provider delete, the event is dropped from the local cache.
        eventDict.remove(event.id);
	}
	
	/**
	 * Writes cal.visible to the provider, negated for the older hidden column. calendarDict is not
	 * reloaded.
	 */
	public static void updateCalVisibility (PHOCalendar cal) {
		Context ctx = PHOAgendaApplication.getInstance();
		ContentValues calCV = new ContentValues();
		if ( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ) {
			calCV.put("visible", cal.visible);
		} else {
			calCV.put("hidden", (!cal.visible));
		}
		Uri calendarsURIBase = Uri.parse(getCalendarUriBase(ctx) + "calendars");
		calendarsURIBase = ContentUris.withAppendedId(calendarsURIBase, cal.id);
        ContentResolver cr = ctx.getContentResolver();
        cr.update(calendarsURIBase, calCV, null, null);
	}
	
	/**
	 * Returns null for ids not loaded by getEventsForDay or already deleted.
	 */
	public static PHOEvent getEventWithId (Long id) {
		return eventDict.get(id);
	}
	
	private static String getCalendarUriBase(Context ctx) {
		String calendarUriBase;

		// API 7 and below use the older calendar authority.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
	    	// Older Phone
	        calendarUriBase = "content://calendar/";
	    } else {
	        calendarUriBase = "content://com.android.calendar/";
	    }
		return calendarUriBase;
	}
	
	public static void addEventLoaderListener (PHOEventLoaderListener listener) {
		listeners.add(listener);
	}
	
	public static void removeEventLoaderListener (PHOEventLoaderListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Notifies the listeners in registration order.
	 */
	private static void fireEventLoadingComplete () {
		Iterator<PHOEventLoaderListener> i = listeners.iterator();
		while (i.hasNext()) {
			i.next().eventLoadingComplete();
		}
	}

	/**
	 * Opens the calendar app's view of events/<id> in a new task, clearing any activity above it
	 * and keeping it out of history.
	 */
	public static void openEventDetails (Activity act, PHOEvent event) {
		Uri uri = Uri.parse(getCalendarUriBase(act) + "events");
        uri = ContentUris.withAppendedId(uri, event.id);
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri); 
		intent.putExtra("eventId", event.id);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		act.startActivity(intent);
	}
	
	public static void openEventCreation (Context ctx, PHOGregorianCalendar startDate, 
			PHOGregorianCalendar endDate) {
		// Opens the calendar editor for a new event. startDate and endDate are epoch milliseconds
		// and are left out when null.
		Intent intent = new Intent(Intent.ACTION_EDIT); 
		// The event item MIME type lets the system pick an activity that edits calendar events.
		intent.setType("vnd.android.cursor.item/event");
		if (startDate != null) {
			intent.putExtra("startDate", startDate.getTimeInMillis());
		}
		if (endDate != null) {
			intent.putExtra("endDate", endDate.getTimeInMillis());
		}
		ctx.startActivity(intent);
	}
}
