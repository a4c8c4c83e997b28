package com.elmevia.events;

import android.provider.CalendarContract;

/**
 * Filled from one calendars row by PHOEventsLoader, which always sets visible and synced.
 */
public class PHOCalendar {
	public int id;
	public String name;
	public Boolean visible;
	public int access;
	public int color;
	public Boolean synced;
	
	public Boolean canViewDetail () {
		// Access levels below 200 do not allow reading event details
		if (this.access < CalendarContract.Calendars.CAL_ACCESS_READ) {
			return false;
		}
		
		return true;
	}
	
	public Boolean canEdit () {
		// Access levels below 500 do not allow editing events
		if (this.access < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
			return false;
		}
		
		return true;
	}
}
