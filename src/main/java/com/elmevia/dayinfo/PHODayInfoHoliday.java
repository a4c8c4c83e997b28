/*
 * Builds a holiday entry from a string map: a title and a day from a seconds timestamp.
 */
package com.elmevia.dayinfo;

import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.HashMap;

public class PHODayInfoHoliday extends PHODayInfoGeneric {
	/* Keys */
	private final String DAY_KEY = "day";
	
	/* Attributes */
	public PHOGregorianCalendar day;
	
	/* ============ */
	/* == PUBLIC == */
	/* ============ */
	
	/*
	 * Constructor
	 */
	public PHODayInfoHoliday(HashMap<String, String> dict) {	
		title = dict.get(TITLE_KEY);
		
		day = new PHOGregorianCalendar();
		// Seconds to milliseconds, e.g. 60 gives 60000; a missing or non-numeric value throws
		// NumberFormatException.
		long milli = Long.parseLong(dict.get(DAY_KEY)) * 1000;
		day.setTimeInMillis(milli);
	}

}
