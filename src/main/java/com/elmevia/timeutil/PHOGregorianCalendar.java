package com.elmevia.timeutil;

import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public class PHOGregorianCalendar extends GregorianCalendar { 

	private static final long serialVersionUID = 1L;

	
	
	//test functions 
	
	//return true if this day is the same as the param day
	public Boolean isSameDay(Calendar date) {
		
		// Compares year, month and day of month, each in its own calendar's time zone; the time of
		// day is ignored.
		if(date.get(Calendar.YEAR) !=  get(Calendar.YEAR)) return false;
		if(date.get(Calendar.MONTH) != get(Calendar.MONTH)) return false;
		if(date.get(Calendar.DATE) != getDay()) return false;
		
		return true;
	}
	
	//return true if this day is the same as the param day, doesn't take account of the hour
	public Boolean isSameDayWithoutMidnight(Calendar date) {
		if(date.get(Calendar.YEAR) !=  get(Calendar.YEAR)) return false;
		if(date.get(Calendar.MONTH) != get(Calendar.MONTH)) return false;
		if(date.get(Calendar.DATE) != getDay()) return false;
		
		return true;
	}
	
	public Boolean beforeOrSameDay(Calendar date) {
		// before() compares instants, so any time on the same day also counts.
		if (before(date) || (isSameDay(date))) 
			return true;
		else 
			return false;
	}
	
	public Boolean afterOrSameDay(Calendar date) {
		if (after(date) || (isSameDay(date))) 
			return true;
		else 
			return false;
	}
	
	//return the day number (1-31)
	public int getDay() {
		return get(GregorianCalendar.DATE);
	}
	
	//Return the interval between this day and the param day
	public int intervalTo(int field, Calendar date) {
		// By default only complete units are counted.
		return intervalTo(field, 
						  date, 
						  true);
	}
	
	//Return the interval between this day and the param day
	//full means that only complete units are counted (rounded down),
	//otherwise an incomplete unit is counted (rounded up)
	public int intervalTo(int field, Calendar date, Boolean full) {
		int result = 0;
		switch(field) {
		// For MONTH and YEAR, date must be a PHOGregorianCalendar, because one of the two casts
		// below always runs. The order of the dates does not matter.
		case GregorianCalendar.MONTH: 
		case GregorianCalendar.YEAR:
			PHOGregorianCalendar firstDate;
			PHOGregorianCalendar lastDate;
			
			//firstDate is the first date
			if(before(date)) {
				firstDate = this;
			} else {
				firstDate = (PHOGregorianCalendar) date;
			}
			//lastDate is the last date
			if (after(date)) {
				lastDate = this;
			} else {
				lastDate = (PHOGregorianCalendar)date;
			}
			
			//calculate the diff between the two dates
			result = lastDate.get(GregorianCalendar.YEAR) - firstDate.get(GregorianCalendar.YEAR);
			 
			// Only months are compared, not days, so 15 Mar 2012 to 10 Mar 2013 gives 1.
			if (full && field == GregorianCalendar.YEAR) {
				//example dec 2012 - feb 2013 = 0 because it remains less than a year
				if (firstDate.get(GregorianCalendar.MONTH) > lastDate.get(GregorianCalendar.MONTH))
					result -= 1;
			}
			// Example: 31 Jan to 28 Feb gives 0 with full and 1 without. For MONTH and YEAR,
			// full=false never rounds up; it just skips the reduction.
			if (field == GregorianCalendar.MONTH) {
				result *= 12;
				int nbMonth = lastDate.get(GregorianCalendar.MONTH) - firstDate.get(GregorianCalendar.MONTH);
				if (full) {
					//an incomplete last month is not counted
					if (firstDate.get(GregorianCalendar.DATE) > lastDate.get(GregorianCalendar.DATE))
						nbMonth -= 1;
				}
				result += nbMonth;
			}		
			break;
		default:
			// Clones keep this and date unchanged. Through the fall-through, each field zeroes
			// every smaller field. A DATE interval from Monday 23:00 to Tuesday 01:00 is therefore
			// 1.
			Calendar thisCal = (Calendar) clone();
			Calendar otherCal = (Calendar) date.clone();
			//force hours to be exactly 00:00:00.000.... because everything appends
			//with days 
			switch(field) {
			case GregorianCalendar.DATE:
			case GregorianCalendar.WEEK_OF_YEAR:
				thisCal.set(Calendar.HOUR_OF_DAY, 0);
				otherCal.set(Calendar.HOUR_OF_DAY, 0);
			case GregorianCalendar.HOUR_OF_DAY: 
				thisCal.set(Calendar.MINUTE, 0);
				otherCal.set(Calendar.MINUTE, 0);
			case GregorianCalendar.MINUTE:
				thisCal.set(Calendar.SECOND, 0);
				otherCal.set(Calendar.SECOND, 0);
			case GregorianCalendar.SECOND:
				thisCal.set(Calendar.MILLISECOND, 0);
				otherCal.set(Calendar.MILLISECOND, 0);
			case GregorianCalendar.MILLISECOND:
			default:
			}
			long thisMillis = thisCal.getTimeInMillis();
			long otherMillis = otherCal.getTimeInMillis();
			// Days and weeks are counted on the local clock, so a 23- or 25-hour day at a
			// daylight-saving change still counts as one day.
			if (field == GregorianCalendar.DATE || field == GregorianCalendar.WEEK_OF_YEAR) {
				thisMillis += thisCal.get(Calendar.DST_OFFSET);
				otherMillis += otherCal.get(Calendar.DST_OFFSET);
			}
			double difference = 0;
			// The difference is absolute, so the result is never negative.
			if (Math.max(thisMillis,otherMillis) == thisMillis) 
				difference = (double)thisMillis - otherMillis;
			else     
				difference = (double)otherMillis - thisMillis;
			
			//each unit falls through to the smaller ones down to milliseconds
			switch(field) {
			// The millisecond difference is divided down to the asked unit. For example, 10 days
			// in WEEK_OF_YEAR gives 1.43: 1 with full, 2 without. An unlisted field yields
			// milliseconds.
			case GregorianCalendar.WEEK_OF_YEAR:
				difference /= 7;
			case GregorianCalendar.DATE:
				difference /= 24;	
			case GregorianCalendar.HOUR_OF_DAY: 
				difference /= 60;
			case GregorianCalendar.MINUTE:
				difference /= 60;
			case GregorianCalendar.SECOND:
				difference /= 1000;
			case GregorianCalendar.MILLISECOND:
				default:
				break;
			}
			if(full) 
				result = (int)Math.floor(difference);
			else
				result = (int)Math.ceil(difference);
		}
		
		return result;
		
	}
	
	//Go to next param day if this doesn't match
	//@day : (Calendar.MONDAY, Calendar.TUESDAY, ...)
	public void goToNextDayOfWeek(int day) {
		// Does nothing if already on that day, otherwise moves at most 6 days. day must be between
		// Calendar.SUNDAY and Calendar.SATURDAY, or the loop never ends.
		while (get(Calendar.DAY_OF_WEEK) != day)
			add(Calendar.DATE, 1);
	}
		
	//Go to last param day if this doesn't match
	//@day : (Calendar.MONDAY, Calendar.TUESDAY, ...)
	public void goToLastDayOfWeek(int day) {
			while (get(Calendar.DAY_OF_WEEK) != day)
				add(Calendar.DATE, -1);
	}
	
	
	//PRINT DATE FUNCTIONS
	public void write() {
		Log.i("PHOGregorianCal", describe());
	}
	
	public void writeWithHour() {
		Log.i("PHOGregorianCal", describeWithMinute());
	}
	
	public String describeWithMinute() {
		return DateFormat.format("E dd/MM/yyyy kk:mm", this).toString();
	}
	
	public String describe() {
		// MONTH is zero-based. 5 March 2013 gives "5/3/2013", with no zero padding.
		return getDay()+"/"+(get(GregorianCalendar.MONTH)+1)+"/"+get(GregorianCalendar.YEAR);
	}
	
	/**
	 * Uses only the year, month and day fields, so the result is the same at any time within a
	 * local day.
	 */
	public long getJulianDay() {
		int year = this.get(Calendar.YEAR);
		int month = this.get(Calendar.MONTH)+1;
		int day = this.get(Calendar.DATE);

		int GGG = 1;
		if(year<=1585) GGG = 0;
	
		long JD = (long) (-1*(Math.floor(7*(Math.floor((month+9)/12.0f)+year)/4.0f)));
		
		int S = 1;
		if((month-9)<0) S=-1;
		int A = Math.abs(month-9);
		int J1 = (int) (-1*(Math.floor(((Math.floor((year+S*Math.floor(A/7))/100)+1)*3)/4.0f)));
	
		JD += (Math.floor((275*month)/9.0f)+day+(GGG*J1));
		
		JD += 1721027 + GGG*2 + 367*year;
	
		return JD;
	}
	
	//get the time stamp at the start of the day (00:00:01) (in milli) for preferences or structures
	public long getBeginDayTimestampInMilli() {	
		PHOGregorianCalendar cal = (PHOGregorianCalendar) clone();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 1);
		cal.set(Calendar.MILLISECOND, 0);
		// The fields are set before the zone change, so the stamp is this local date at 00:00:01
		// UTC. It is the same value for a date whatever the device zone.
		cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
	
		return cal.getTimeInMillis();
	}

	//get the time stamp at the end of the day (23:59:59) (in milli) for preferences or structures
	public long getEndDayTimestampInMilli() {
		PHOGregorianCalendar cal = (PHOGregorianCalendar) clone();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
	
		return cal.getTimeInMillis();
	}
	
	
	
	//Set this date from an ISO 8601 string, keeping only the
	//yyyy-MM-dd'T'HH:mm:ss part (first 19 characters)
	public void setWithISO8601Str(String iso) throws ParseException {
		// Throws ParseException for strings shorter than 19 characters. Any zone or fraction after
		// the seconds is dropped, and the time is read in the default zone, so
		// "2013-03-05T10:00:00+02:00" gives 10:00 local.
		String string = iso;
		try {
		string = string.substring(0,19);
		} catch(IndexOutOfBoundsException e) {
			throw new ParseException("Invalid length", 0);
		}
		
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = simpleDateFormat.parse(string);
		setTime(date);
	}
}
