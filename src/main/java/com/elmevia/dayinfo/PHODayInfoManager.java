/*
 * Gathers day entries from the holiday, horoscope and weather managers into one list per day and
 * tells listeners when a source becomes ready. Each source has a readiness flag, set true by its
 * callback; the school holiday and horoscope flags return to false when a related setting changes,
 * and getDayInfoForDay asks only sources whose flag is true. The Activity-taking manager call must
 * come first: it builds the singleton, registers for preference changes and creates the three
 * source managers, while the plain manager call only returns what exists.
 */
package com.elmevia.dayinfo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.elmevia.agenda.R;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

public class PHODayInfoManager implements SharedPreferences.OnSharedPreferenceChangeListener
{
   
   /*
    * Type
    */

   public interface PHODayInfoListener extends EventListener
   {
      /**
       * Receives the manager's live flag map, not a copy, and the source that just became ready.
       */
      public void dayInfosUpdated( HashMap<PHODayInfoIdentifier, Boolean> dayInfosReceived, PHODayInfoIdentifier idUpdated );
   }
   
   /*
    * Enum
    */
   public enum PHODayInfoIdentifier {
	   DAY_INFO_HOLIDAY, DAY_INFO_SCHOOL_HOLIDAY, DAY_INFO_HOROSCOPE, DAY_INFO_METEO
   }

   /* Constants */
   public static final String DATE_PATTERN = "dd MMM yyyy";

   /* Singleton */
   private static PHODayInfoManager _instance;

   /* Listeners */
   private static ArrayList<PHODayInfoListener> _listeners = new ArrayList<PHODayInfoListener>();

   /* Attributes */
   private Activity _act;
   /**
    * Every identifier is put in at construction, so unboxing a get in getDayInfoForDay never meets
    * a missing key.
    */
   private HashMap<PHODayInfoIdentifier, Boolean> _dayInfoReceived;

   /* ============ */
   /* == PUBLIC == */
   /* ============ */

   /*
    * Constructeur
    */
   private PHODayInfoManager( Activity act )
   {
	   _act = act;
	   _dayInfoReceived = new HashMap<PHODayInfoIdentifier, Boolean>();
	   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_HOLIDAY, false);
	   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_SCHOOL_HOLIDAY, false);
	   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_HOROSCOPE, false);
	   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_METEO, false);
	   
	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_act);
	   // From here on, each change to the default preferences reaches onSharedPreferenceChanged.
	   prefs.registerOnSharedPreferenceChangeListener(this);
	   
	   // create all infos
	   PHODayInfoHolidaysManager.manager();
	   // With the holidays manager call above, this creates every source now so loading starts
	   // with this manager; the horoscope and weather managers are given the Activity.
	   PHOHoroscopeManager.manager(act);
	   PHOMeteoManager.manager(act);
   }
   
   /*
    * Getter for the day informations
    */
   public ArrayList<PHODayInfoGeneric> getDayInfoForDay(PHOGregorianCalendar day) {
	   // A new list each call, filled horoscope first, then holidays, then weather, so callers may
	   // change it without touching source data.
	   ArrayList<PHODayInfoGeneric> toReturn = new ArrayList<PHODayInfoGeneric>();
	   
	   if(_dayInfoReceived.get(PHODayInfoIdentifier.DAY_INFO_HOROSCOPE)) {
		   PHODayInfoHoroscope horo = PHOHoroscopeManager.manager().getDayInfoForDay(day);
		   if(horo != null)
			   toReturn.add(horo);
	   }
	   
	   // Either holiday flag opens the one shared day map, since both kinds are stored there
	   // together.
	   if(_dayInfoReceived.get(PHODayInfoIdentifier.DAY_INFO_HOLIDAY) ||
		  _dayInfoReceived.get(PHODayInfoIdentifier.DAY_INFO_SCHOOL_HOLIDAY) ) {
		   ArrayList<PHODayInfoGeneric> holidaysArr = PHODayInfoHolidaysManager.manager().getDayInfoForDay(day);
		   if(holidaysArr != null)
			   toReturn.addAll(holidaysArr);
	   }
	   
	   if(_dayInfoReceived.get(PHODayInfoIdentifier.DAY_INFO_METEO)) {
		   PHODayInfoMeteo meteo = PHOMeteoManager.manager().getDayInfoForDay(day);
		   if(meteo != null)
			   toReturn.add(meteo);
	   }
	   
	   return toReturn;
   }

   /*
    * Callback for Holiday, call when receiving the data from internet. We must know that the data
    * is valid
    */
   public void holidayReceived() {
	   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_HOLIDAY, true);
	   fireDayInfoUpdated(PHODayInfoIdentifier.DAY_INFO_HOLIDAY);
   }
   
   /*
    * Callback for school holiday, call when receiving the data from internet. We must know that the data
    * is valid
    */
   public void schoolHolidayReceived() {
	   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_SCHOOL_HOLIDAY, true);
	   fireDayInfoUpdated(PHODayInfoIdentifier.DAY_INFO_SCHOOL_HOLIDAY);
   }
   
   /*
    * Callback for Horo, call when receiving the data from internet
    */
   public void horoReceived() {
	   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_HOROSCOPE, true);
	   fireDayInfoUpdated(PHODayInfoIdentifier.DAY_INFO_HOROSCOPE);
   }
   
   /*
    * Callback for Meteo, call when receiving the data from internet
    */
   public void meteoReceived() {
	   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_METEO, true);
	   fireDayInfoUpdated(PHODayInfoIdentifier.DAY_INFO_METEO);
   }
   
   /*
    * Getter
    */
   public static PHODayInfoManager manager( Activity act )
   {
      if ( _instance == null )
         _instance = new PHODayInfoManager( act );

      return _instance;
   }
   
   /*
    * Getter
    */
   public static PHODayInfoManager manager()
   {       
      // Returns null until manager(Activity) has run.
      return _instance;
   }

   /*
    * Listener method
    */
   public void addDayInfoListener( PHODayInfoListener listener )
   {
      // _listeners is static and an ArrayList, so a listener added twice is called twice.
      _listeners.add( listener );
   }

   public void removeDayInfoListener( PHODayInfoListener listener )
   {
      // Removes only the first occurrence of the listener.
      _listeners.remove( listener );
   }

   /*
    * Listener method for the event be fired when data are ready
    */
   public void fireDayInfoUpdated( PHODayInfoIdentifier dayInfoReceived )
   {
      Iterator<PHODayInfoListener> i = _listeners.iterator();

      // Listeners are called in the order they were added.
      while ( i.hasNext() )
         i.next().dayInfosUpdated( _dayInfoReceived, dayInfoReceived);
   }	

   /*
    * We listen to the shared preferences for knowing when the user change the widget config
    */
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	   // Each call resolves the three setting keys from resources; any other key does nothing.
	   Resources res = _act.getResources();
	   
	   String zoneKey = res.getString(R.string.settingsSchoolHolidayKey);
	   String displayHoroKey = res.getString(R.string.settingsDisplayHoroKey);
	   String horoKey = res.getString(R.string.settingsHoroSignKey);
	   
	   // Change school holiday
	   if(key.equals(zoneKey)) {
		   String defaultZone = res.getString(R.string.settingsSchoolHolidayDefaultKey);
		   String holidayZoneChosen = sharedPreferences.getString(zoneKey, defaultZone);
		   
		   // Only this flag is cleared; zoneChanged sends no message, so it stays false until a
		   // school holiday list is next parsed, while holiday entries still show through the
		   // holiday flag.
		   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_SCHOOL_HOLIDAY, false);
		   PHODayInfoHolidaysManager.manager().zoneChanged(holidayZoneChosen);
	   }
	   // Change star sign
	   else if(key.equals(horoKey)) {
		   String defaultHoro = res.getString(R.string.settingsHoroSignDefaultKey);
		   String horoSignChosen = sharedPreferences.getString(horoKey, defaultHoro);
		   
		   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_HOROSCOPE, false);
		   PHOHoroscopeManager.manager().signChanged(horoSignChosen);
	   }
	   // Change display star sign
	   else if(key.equals(displayHoroKey)) {
		   // Display defaults to true when the setting was never stored.
		   Boolean displayHoro = sharedPreferences.getBoolean(displayHoroKey, true);
		   
		   // The horoscope flag stays false until horoReceived is called again.
		   _dayInfoReceived.put(PHODayInfoIdentifier.DAY_INFO_HOROSCOPE, false);
		   PHOHoroscopeManager.manager().displayChanged(displayHoro);
	   }
   }

}
