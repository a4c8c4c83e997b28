/*
 * Builds a city event from a map of string fields, then lets it be copied into the calendar, have
 * its image fetched and have its dates rendered as a French phrase. The constructor parses the id
 * and the two second-based timestamps, and joins the text fields into one long description with
 * French labels. addToCalendar copies the title, teaser and dates into a PHOEvent for calendar 1.
 * getTimeString picks its wording from the two dates and allDay, which the constructor sets to
 * true; the hour variants apply only if a caller changes that public field.
 */
package com.elmevia.city;

import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.proxy.PHOProxyManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Stores info about a city event.
 */
public class PHOCityEvent {
	
	/**
	 * Tags that identify our information in the hash map.
	 */
	private static String ID_KEY = "id",
			  ADDRESS_KEY = "adrcomplete",
			  CITY_KEY = "libvilpostalelieu", 
			  CODE_INSEE_KEY = "codeinseecom", 
			  CP_KEY = "codepostallieu", 
			  TITLE_KEY = "libgeseve", 
			  DESC_KEY = "libgeeve", 
			  IMG_KEY = "photo_path_cit", 
			  RESERVATION_KEY = "reservation", 
			  OWNER_KEY = "owner", 
			  BEGIN_KEY = "dat_hor_debevelieu", 
			  END_KEY = "dat_hor_finevelieu", 
			  COMMENT_HOUR_KEY = "comhorevelieu", 
			  MIN_PRICE_KEY = "prixminpresevelieu", 
			  MAX_PRICE_KEY = "prixmaxpresevelieu", 
			  COMMENT_PRICE_KEY = "commentaireprix", 
			  PERFORMANCE_KEY = "prestation", 
			  NAME_KEY = "nomlieu", 
			  ACCROCHE_KEY = "accroche", 
			  DESCRIPT_KEY = "descriptif", 
			  TYPE_KEY = "type";
	
	/**
	 * We expose some functional information from the hash map.
	 */
	public Long id = null;
	public String longDesc, smallDesc, title, imgUrl;
	public PHOGregorianCalendar startDate, endDate;
	/**
	 * The information we retrieve from the hash map.
	 */
	public Bitmap img = null;
	public Boolean allDay;
	
	
	/**
	 * The official constructor is done by passing a dictionary of values.
	 * @param inputDict the values of the event, keyed by the tags above.
	 */
	public PHOCityEvent(HashMap<String, String> inputDict) {
		// Long.parseLong throws NumberFormatException when the id, begin or end entry is missing
		// or not numeric, so such a map yields no event at all.
		id = Long.parseLong(inputDict.get(ID_KEY));
		title = inputDict.get(TITLE_KEY);
		
		Long timestamp = Long.parseLong(inputDict.get(BEGIN_KEY));
		startDate = new PHOGregorianCalendar();
		// The map holds seconds, so they are scaled to milliseconds; for example 1000 seconds
		// becomes 1,000,000 ms.
		startDate.setTimeInMillis(timestamp * DateUtils.SECOND_IN_MILLIS);
		
		timestamp = Long.parseLong(inputDict.get(END_KEY));
		endDate = new PHOGregorianCalendar();
		endDate.setTimeInMillis(timestamp * DateUtils.SECOND_IN_MILLIS);
		allDay = true;
		
		smallDesc = inputDict.get(ACCROCHE_KEY);
		longDesc = inputDict.get(DESCRIPT_KEY);
		
		// The type and the description entries are appended without a presence check, while every
		// field from the hour comment down to the performance is added only when present.
		String bufferedValue = inputDict.get(TYPE_KEY);
		longDesc += "\n";
		longDesc += bufferedValue;
		
		bufferedValue = inputDict.get(DESC_KEY);
		longDesc += "\n";
		longDesc += bufferedValue;

		bufferedValue = inputDict.get(COMMENT_HOUR_KEY);
		if(bufferedValue != null) {
			longDesc += "\n";
			longDesc += bufferedValue;
		}

		bufferedValue = inputDict.get(RESERVATION_KEY);
		if(bufferedValue != null) {
			longDesc += "\n";
			longDesc += bufferedValue;
		}

		bufferedValue = inputDict.get(MIN_PRICE_KEY);
		// Only the exact text "0.00" is skipped; "0" or "0.0" would still print a minimum price
		// line.
		if(bufferedValue != null && !bufferedValue.equals("0.00")) {
			longDesc += "\nPrix Minimum : ";
			longDesc += bufferedValue;
		}

		bufferedValue = inputDict.get(MAX_PRICE_KEY);
		if(bufferedValue != null && !bufferedValue.equals("0.00")) {
			longDesc += "\nPrix Maximum : ";
			longDesc += bufferedValue;
		}

		bufferedValue = inputDict.get(COMMENT_PRICE_KEY);
		if(bufferedValue != null) {
			longDesc += "\n";
			longDesc += bufferedValue;
		}

		bufferedValue = inputDict.get(PERFORMANCE_KEY);
		if(bufferedValue != null) {
			longDesc += "\n";
			longDesc += bufferedValue;
		}

		// The address block is the place name, then the optional street line, then "postcode
		// city". The newline after the street is added even without a street, so the postcode
		// always starts its own line.
		longDesc += "\n\nAdresse : \n";
		bufferedValue = inputDict.get(NAME_KEY);
		longDesc += bufferedValue;
		longDesc += "\n";
		
		bufferedValue = inputDict.get(ADDRESS_KEY);
		if(bufferedValue != null)
			longDesc += bufferedValue;
		longDesc += "\n";
		
		bufferedValue = inputDict.get(CP_KEY);
		longDesc += bufferedValue;
		longDesc += " ";
		
		bufferedValue = inputDict.get(CITY_KEY);
		longDesc += bufferedValue;

		// Only the url is kept here; img stays null until something assigns it, and reloadImage
		// hands this url and the id to the proxy manager.
		imgUrl = inputDict.get(IMG_KEY);
		
		//At this point we have an event title, a long description and a url
		//to load the image with when the need arises.
	}
	
	
	public void reloadImage() {
		PHOProxyManager.downloadImageForCityEvt(imgUrl, id);
	}
	
	
	
	/**
	 * This function adds the event to the default calendar (id 1).
	 */
	public void addToCalendar() {
		PHOEvent event = new PHOEvent();
		// The calendar id is fixed at 1, and only the short teaser becomes the description, not
		// the long text built in the constructor.
		event.calendarId = 1;
		event.title = title;
		event.description = smallDesc;
		event.startDate = startDate;
		event.endDate = endDate;
		event.allDay = allDay;
		PHOEventsLoader.addEvent(event);
	}
	
	/**
	 * Builds the french time description of the event.
	 * @return the time format string to display.
	 */
	public String getTimeString() {
		StringBuilder time = new StringBuilder();
		
		// A getDay() of 1 switches the pattern to the "er" ordinal, giving "Le 1er mars" instead
		// of "Le 1 mars".
		Boolean startAtFirstOfThisMonth = startDate.getDay() == 1;

		Boolean endAtFirstOfThisMonth = endDate.getDay() == 1;
		
		// The phrase has three shapes: same day, same month, and different months. Each shape also
		// has an all-day form and a timed form.
		if(startDate.isSameDay(endDate)) {
			if(startAtFirstOfThisMonth) {
					time.append(DateFormat.format("'Le' d'er' MMMM ", startDate));
				if(!allDay) {
					time.append(DateFormat.format("'de' kk:mm ", startDate));
					time.append(DateFormat.format("'à' kk:mm", endDate));
				}
			} else {
				time.append(DateFormat.format("'Le' d MMMM ", startDate));
				if(!allDay) {
					time.append(DateFormat.format("'de' kk:mm ", startDate));
					time.append(DateFormat.format("'à' kk:mm", endDate));
				}
			}
		} else if(startDate.get(Calendar.MONTH) == endDate.get(Calendar.MONTH)) {
			if(!allDay) {
				if(startAtFirstOfThisMonth) {
					time.append(DateFormat.format("'Du' d'er' MMMM 'à' kk:mm ", startDate));
				} else {
					time.append(DateFormat.format("'Du' d MMMM 'à' kk:mm ", startDate));
				}
				
				if(endAtFirstOfThisMonth) {
					// In the timed same-month form the end gives the day and hour but no month,
					// because the start already names it: "Du 3 mars à 10:00 au 5 à 18:00".
					time.append(DateFormat.format("' au' d'er à' kk:mm", endDate));
				} else {
					time.append(DateFormat.format("' au' d 'à' kk:mm", endDate));
				}
			} else {
				// In the all-day same-month form the month is printed once, after the end day: "Du
				// 3 au 5 mars ".
				if(startAtFirstOfThisMonth) {
					time.append(DateFormat.format("'Du' d'er' ", startDate));
				} else {
					time.append(DateFormat.format("'Du' d ", startDate));
				}
				if(endAtFirstOfThisMonth) {
					time.append(DateFormat.format("'au' d'er' MMMM ", endDate));
				} else {
					time.append(DateFormat.format("'au' d MMMM ", endDate));
				}
			}
		} else {
			if(!allDay) {
				if(startAtFirstOfThisMonth) {
					time.append(DateFormat.format("'Du' d'er' MMMM 'à' kk:mm ", startDate));
				} else {
					time.append(DateFormat.format("'Du' d MMMM 'à' kk:mm ", startDate));
				}
				if(endAtFirstOfThisMonth) {
					time.append(DateFormat.format("'au' d'er' MMMM 'à' kk:mm", endDate));
				} else {
					time.append(DateFormat.format("'au' d MMMM 'à' kk:mm", endDate));
				}
			} else {
				if(startAtFirstOfThisMonth) {
					time.append(DateFormat.format("'Du' d'er' MMMM ", startDate));
				} else {
					time.append(DateFormat.format("'Du' d MMMM ", startDate));
				}
				if(endAtFirstOfThisMonth) {
					time.append(DateFormat.format("'au' d'er' MMMM", endDate));
				} else {
					time.append(DateFormat.format("'au' d MMMM", endDate));
				}
			}
		}
		
		return time.toString();
	}
}
