/*
 * Builds a school-holiday record from a string map, reading a title, a zone string, and start and
 * end times stored in seconds, which it turns into calendars.
 */
package com.elmevia.dayinfo;

import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.HashMap;

public class PHODayInfoSchoolHoliday extends PHODayInfoGeneric {
    /**
     * These are the known zone values, but the constructor stores whatever zone string the map
     * holds without comparing it to them.
     */
    public final String ZONE_A = "zoneA";
    public final String ZONE_B = "zoneB";
    public final String ZONE_C = "zoneC";
    
    private final String START_DATE_KEY = "startDate";
    private final String END_DATE_KEY = "endDate";
    private final String ZONE_KEY = "zone";
    
    public PHOGregorianCalendar startDate;
    public PHOGregorianCalendar endDate;
    public String zone;
    
    public PHODayInfoSchoolHoliday(HashMap<String, String> dict) {
        this.title = dict.get(TITLE_KEY);
        
        // Timestamps are stored in seconds
        this.startDate = new PHOGregorianCalendar();
        // The value times 1000 gives milliseconds, so 90 becomes 90000. A missing key makes
        // parseLong throw NumberFormatException.
        long milli = Long.parseLong(dict.get(START_DATE_KEY));
        milli = milli * 1000;
        this.startDate.setTimeInMillis(milli);
        
        this.endDate = new PHOGregorianCalendar();
        milli = Long.parseLong(dict.get(END_DATE_KEY));
        milli = milli * 1000;
        this.endDate.setTimeInMillis(milli);
        
        this.zone = dict.get(ZONE_KEY);
    }
    
}
