/*
 * Keeps holidays and per-zone school holidays indexed by day, so a day's entries come from one map
 * lookup. On creation it reads the chosen zone from preferences. It then either requests both
 * lists through the proxy, or loads the cached JSON files on a background thread and requests
 * again when the stored download time is at least 15 days back by intervalTo. Each received list
 * is parsed on its own thread, rebuilds the day map under the object lock, is cached to its file
 * and is reported to PHODayInfoManager by a Handler message.
 */
package com.elmevia.dayinfo;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.R;
import com.elmevia.fileutil.PHOFileUtilManager;
import com.elmevia.proxy.PHOJsonInterfacer;
import com.elmevia.proxy.PHOProxyListeners;
import com.elmevia.proxy.PHOProxyManager;
import com.elmevia.settings.PHOPreferenceManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PHODayInfoHolidaysManager implements PHOProxyListeners.PHOProxyJsonListener {
	/* Types */
	private static final int HOLIDAY         = 0x00;
	/**
	 * HOLIDAY and SCHOOL_HOLIDAY are the what codes _handler switches on to call the matching
	 * PHODayInfoManager callback.
	 */
	private static final int SCHOOL_HOLIDAY = 0X01;

	/* Keys */
	private static final String LAST_HOLIDAY_DL_DAY = "last_holiday_dl_day";
	/**
	 * Cache files: each list's JSON text as received is written here and parsed again by
	 * loadInfoFromFile on a later start.
	 */
	public static final String HOLIDAY_FILENAME = "holidays.json";
	public static final String SCHOOL_HOLIDAY_FILENAME = "school_holidays.json";

	/* Singleton */
	private static PHODayInfoHolidaysManager _instance;
	
	/* Attributes */
	private volatile Boolean _holidayReceivedFromInternet = false;	
	/**
	 * Volatile so each receiving thread sees the flag the other set; the download time is saved
	 * only when both are true.
	 */
	private volatile Boolean _schoolHolidayReceivedFromInternet = false;	
	/**
	 * Built with no Looper argument, this Handler delivers on the thread that created the manager,
	 * so PHODayInfoManager callbacks run there and not on the parsing threads.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == HOLIDAY)
				PHODayInfoManager.manager().holidayReceived();
			else if(msg.what == SCHOOL_HOLIDAY)
				PHODayInfoManager.manager().schoolHolidayReceived();
		}
	};
	/**
	 * DATE_PATTERN text of a day mapped to that day's entries: plain holidays first, then the
	 * chosen zone's school holidays; cleared and rebuilt rather than patched.
	 */
	private HashMap<String, ArrayList<PHODayInfoGeneric>> _infosArrForDay;
	/**
	 * Zone name to its parsed periods for every zone received; only the periods of
	 * _holidayZoneChosen reach the day map.
	 */
	private HashMap<String, ArrayList<PHODayInfoSchoolHoliday>> _schoolHolidaysFull;
	private ArrayList<PHODayInfoHoliday> _holidays;
	private String _holidayZoneChosen;
	
	/* ============ */
	/* == PUBLIC == */
	/* ============ */	
	
	/*
	 * Constructor
	 */
	protected PHODayInfoHolidaysManager() {
		_infosArrForDay = new HashMap<String, ArrayList<PHODayInfoGeneric>>();
		_schoolHolidaysFull = new HashMap<String, ArrayList<PHODayInfoSchoolHoliday>>();
		_holidays = new ArrayList<PHODayInfoHoliday>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PHOAgendaApplication.getInstance());
    	Resources res = PHOAgendaApplication.getInstance().getResources();
		String defaultZone = res.getString(R.string.settingsSchoolHolidayDefaultKey);
		String zoneKey = res.getString(R.string.settingsSchoolHolidayKey);
		_holidayZoneChosen = prefs.getString(zoneKey, defaultZone);
		
		// check if we already have download the holiday
		long lastTimestamp = PHOPreferenceManager.getLongPreference(LAST_HOLIDAY_DL_DAY);
		// With -1 no cache file is read; both lists are requested and this object is registered as
		// the proxy listener to receive them.
		if(lastTimestamp == -1) {
			PHOProxyManager.addProxyListener(this);
			PHOProxyManager.askHolidays();
			PHOProxyManager.askSchoolHolidays();
		} else {
			// check if we have already everything in local
			loadInfoFromFile();
			
			// check if the download is older than 15 day
			PHOGregorianCalendar lastDl = new PHOGregorianCalendar();
			lastDl.setTimeInMillis(lastTimestamp);
			
			PHOGregorianCalendar today = new PHOGregorianCalendar();
			// At 15 or more days by intervalTo both lists are requested again; the cached data
			// already loading stays until they replace it.
			if(lastDl.intervalTo(Calendar.DAY_OF_MONTH, today) >= 15) {
				// redownload it
				PHOProxyManager.addProxyListener(this);		
				PHOProxyManager.askHolidays();
				PHOProxyManager.askSchoolHolidays();
			}
		}
		
	}
	
	private void loadInfoFromFile() {
		// Runs on a new thread so the constructor does not wait on file reading; a file read as
		// null skips that list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String holidayAsJSONStr = PHOFileUtilManager.readFile(HOLIDAY_FILENAME);
				if(holidayAsJSONStr != null) {
					// Text that is not a JSON array leaves the holiday list as it was; the school
					// holiday file is still read.
					try {
						JSONArray jsonArr = new JSONArray(holidayAsJSONStr);
						createHolidaysFromJSONArray(jsonArr);						
					} catch (JSONException e) {
						//Not a json
					} 
				}
								
				String schoolHolidayAsJSONStr = PHOFileUtilManager.readFile(SCHOOL_HOLIDAY_FILENAME);
				if(schoolHolidayAsJSONStr != null) {
					try {
						JSONObject jsonDict = new JSONObject(schoolHolidayAsJSONStr);
						createSchoolHolidaysFromJSONDict(jsonDict);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	private void addInfoForDay(PHODayInfoGeneric dayInfo, PHOGregorianCalendar day)
	{
		ArrayList<PHODayInfoGeneric> dayInfoOfDay = getDayInfoForDay(day);
		if(dayInfoOfDay == null) {
			dayInfoOfDay = new ArrayList<PHODayInfoGeneric>();
			// The new list is stored before the add, and it is the same object the entry is added
			// to, so the map sees the entry.
			addArrayForDay(dayInfoOfDay, day); 
		}
		dayInfoOfDay.add(dayInfo);		
	}
	
	private void addArrayForDay(ArrayList<PHODayInfoGeneric> array, PHOGregorianCalendar day) {
		// Keying by DATE_PATTERN text groups entries by calendar day, so any time of day on the
		// same date finds the same list.
		String dayKey = (String) DateFormat.format(PHODayInfoManager.DATE_PATTERN, day);
		_infosArrForDay.put(dayKey, array);
	}
		
	/**
	 * Returns the stored list itself, not a copy, or null when the day has no entries.
	 */
	public synchronized ArrayList<PHODayInfoGeneric> getDayInfoForDay(PHOGregorianCalendar cal) {
		String dayKey = (String) DateFormat.format(PHODayInfoManager.DATE_PATTERN, cal);
		return _infosArrForDay.get(dayKey);
	}
	
	public synchronized void zoneChanged(String newZone) {
		_holidayZoneChosen = newZone;
		// Rebuilds from already received data only; nothing is downloaded and no Handler message
		// is sent.
		addSchoolHolidayToInfo(false);
	}
	
	/*
	 * schoolHolidayForZone = [ 
	 * 			{dateStart = 20101010, dateEnd = 20101020},
	 * 			{dateStart = 20101210, dateEnd = 20101225}
	 * 		]
	 */
	private void addSchoolHolidayToInfo(Boolean firstTime) {
		// When a zone changes or school holidays arrive, all days are cleared and plain holidays
		// are re-added before the zone is added, so earlier school entries disappear. This is
		// skipped when the holiday list has just been filled (true), because that pass adds them
		// itself.
		if(!firstTime) {
			_infosArrForDay.clear();
			if(_holidays != null) {
				Iterator<PHODayInfoHoliday> itr = _holidays.iterator();
				while(itr.hasNext()) {
					PHODayInfoHoliday holi = itr.next();
					addInfoForDay(holi, holi.day);
				}
			}
		}
		
		ArrayList<PHODayInfoSchoolHoliday> schoolHolidayForZone = _schoolHolidaysFull.get(_holidayZoneChosen);		
		if(schoolHolidayForZone != null ) {
			for (PHODayInfoSchoolHoliday holi : schoolHolidayForZone) {
				// Cloned so stepping forward does not move the period's own startDate.
				PHOGregorianCalendar itrDate = (PHOGregorianCalendar) holi.startDate.clone();
				while(itrDate.beforeOrSameDay(holi.endDate))
				{
					addInfoForDay(holi, itrDate);
					// add carries into the next month and year, so a period crossing a month end
					// keeps going.
					itrDate.add(Calendar.DATE, 1);
				}
			}
		}
	}
	
	/*
	 * schoolHoliday4Zone =
	 *		{
	 *			"bxl":
	 *			[
	 *			   {"day_start":"920160000","day_end":"920192800"},
	 *			   {"day_start":"924192000","day_end":"926460000"},
	 *			   {"day_start":"940760000","day_end":"941192800"},
	 *			   {"day_start":"941500000","day_end":"943500000"},
	 *			   {"day_start":"951000000","day_end":"951160000"},
	 *			   {"day_start":"952900000","day_end":"953200000"},
	 *			   {"day_start":"954000000","day_end":"954900000"},
	 *			   {"day_start":"960860000","day_end":"960880000"},
	 *			   {"day_start":"971460000","day_end":"971480000"},
	 *			   {"day_start":"981900000","day_end":"981920000"}
	 *			],
	 *			"zne":
	 *			[
	 *			   {"day_start":"920260000","day_end":"920292900"},
	 *			   {"day_start":"924200000","day_end":"926460000"},
	 *			   {"day_start":"941060000","day_end":"941092900"},
	 *			   {"day_start":"951000000","day_end":"951160000"},
	 *			   {"day_start":"952900000","day_end":"953200000"},
	 *			   {"day_start":"960900000","day_end":"960920000"},
	 *			   {"day_start":"971500000","day_end":"971520000"},
	 *			   {"day_start":"981940000","day_end":"981960000"}
	 *	 		]
	 *		}
	 */
	private void constructSchoolHolidayFull(HashMap<String, ArrayList<HashMap<String, String>>> schoolHolidays)
	{
		// Lists from a new map replace those of the same zone, zones missing from it keep their
		// old periods, and a null zone value is skipped.
		Set<String> keys = schoolHolidays.keySet();
		Iterator<String> itr = keys.iterator();
		String key;
		while(itr.hasNext()) {
			key = itr.next();
			ArrayList<HashMap<String, String>> schoolHolidayZone = schoolHolidays.get(key);
			if(schoolHolidayZone != null) {
				ArrayList<PHODayInfoSchoolHoliday> schoolHolidayForZone = new ArrayList<PHODayInfoSchoolHoliday>();
				for (HashMap<String,String> schoolHoliday : schoolHolidayZone) {
					PHODayInfoSchoolHoliday holi = new PHODayInfoSchoolHoliday(schoolHoliday);
					schoolHolidayForZone.add(holi);
				}
				_schoolHolidaysFull.put(key, schoolHolidayForZone);
			}
		}		
	}
	
	/*
	 * Data come of the form : 
	 * 		holidaysArr = 
	 * 			[
	 *				{day = time, title = title},
	 *				{day = time, title = title}
	 *			]
	 */
	private synchronized void createHolidaysFromJSONArray(JSONArray jsonHolidaysArr) {	
		// The day lists are built again from the new list, then the zone's school holidays go
		// back in, so a list received twice (cache, then download) shows once.
		_holidays.clear();
		_infosArrForDay.clear();
		
		// The unchecked cast assumes every element is a map of strings. Any other element fails when it
		// is read in the loop.
		ArrayList<HashMap<String, String>> holidaysArr = (ArrayList<HashMap<String, String>>) PHOJsonInterfacer.jsonToArray(jsonHolidaysArr);		
		for (HashMap<String,String> holiday : holidaysArr) {
			PHODayInfoHoliday holi = new PHODayInfoHoliday(holiday);
			_holidays.add(holi);
			addInfoForDay(holi, holi.day);
		}
		addSchoolHolidayToInfo(true);
		
		// Sent after the map is complete; the what code makes PHODayInfoManager mark holidays as
		// ready.
		_handler.sendEmptyMessage(HOLIDAY);
		
	}
	
	private synchronized void createSchoolHolidaysFromJSONDict(JSONObject jsonSchoolHolidaysDict) {
		HashMap<String, ArrayList<HashMap<String, String>>> schoolHolidaysArr;
		// The double cast through raw HashMap types the result as zone to list of string maps;
		// values of another shape fail when constructSchoolHolidayFull reads them.
		schoolHolidaysArr = (HashMap<String, ArrayList<HashMap<String, String>>>) (HashMap) PHOJsonInterfacer.jsonToHashMap(jsonSchoolHolidaysDict);
		constructSchoolHolidayFull(schoolHolidaysArr);
		// Passing false builds the day lists again, plain holidays first, so school holidays
		// received twice show once.
		addSchoolHolidayToInfo(false);
		_handler.sendEmptyMessage(SCHOOL_HOLIDAY);
	}	
	
	@Override
	public void holidayReceived(final JSONArray jsonHolidaysArr) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each thread sets its own flag before reading the other, so at least one of the
				// two sees both true and saves the time.
				_holidayReceivedFromInternet = true;
				if(_schoolHolidayReceivedFromInternet)
					PHOPreferenceManager.setPreference(LAST_HOLIDAY_DL_DAY, new PHOGregorianCalendar().getTimeInMillis());
				
				createHolidaysFromJSONArray(jsonHolidaysArr);
				// The text is written unchanged and read back as a JSONArray by loadInfoFromFile.
				PHOFileUtilManager.writeFile(HOLIDAY_FILENAME, jsonHolidaysArr.toString());
			}
		}).start();		
	}
	
	@Override
	public void schoolHolidayReceived(final JSONObject jsonSchoolHolidaysDict) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				_schoolHolidayReceivedFromInternet = true;
				if(_holidayReceivedFromInternet)
					PHOPreferenceManager.setPreference(LAST_HOLIDAY_DL_DAY, new PHOGregorianCalendar().getTimeInMillis());
				
				createSchoolHolidaysFromJSONDict(jsonSchoolHolidaysDict);
				PHOFileUtilManager.writeFile(SCHOOL_HOLIDAY_FILENAME, jsonSchoolHolidaysDict.toString());
			}
		}).start();		
	}
	
	/*
	 * Return singleton 
	 */
	public static PHODayInfoHolidaysManager manager() {
		if (_instance == null)
			_instance = new PHODayInfoHolidaysManager();
		
		return _instance;
	}


}
