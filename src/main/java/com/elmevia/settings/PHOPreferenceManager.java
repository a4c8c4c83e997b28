/*
 * Stores and reads typed values in one private SharedPreferences file fetched through the
 * application singleton. setPreference picks the editor method from the value's exact runtime
 * class. Each getter returns a fixed fallback when the key is absent, so callers cannot tell a
 * stored fallback value from a missing one.
 */
package com.elmevia.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmevia.agenda.PHOAgendaApplication;

public class PHOPreferenceManager {
    private static final String SHARED_PREF_NAME = "PHOAgendaPrefs";
    public static final int DEFAULT_INT_VALUE = -1;
    public static final long DEFAULT_LONG_VALUE = -1;
    
    /**
     * A null value is ignored entirely; passing null does not remove the key, which only
     * destroyPreference does.
     */
    public static void setPreference(String key, Object value) {
        if (value != null) {
            SharedPreferences userPreference = PHOAgendaApplication.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userPreference.edit();
            
            if (value.getClass().equals(String.class)) {
                editor.putString(key, (String) value);
            } else if (value.getClass().equals(Boolean.class)) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value.getClass().equals(Float.class)) {
                editor.putFloat(key, (Float) value);
            } else if (value.getClass().equals(Integer.class)) {
                editor.putInt(key, (Integer) value);
            } else if (value.getClass().equals(Long.class)) {
            	editor.putLong(key, (Long) value);
            } else {
                try {
                    throw new Exception("PHOAgenda : the given type could not be set in preferences");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // commit writes synchronously on the calling thread and blocks until the file is
            // saved.
            editor.commit();
        }
    }


    public static String getStrPreference(String key) {
        SharedPreferences userPreference = PHOAgendaApplication.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return userPreference.getString(key, null);
    }

    public static Boolean getBoolPreference(String key) {
        SharedPreferences userPreference = PHOAgendaApplication.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return userPreference.getBoolean(key, false);
    }
    
    public static Long getLongPreference(String key) {
    	SharedPreferences userPreference = PHOAgendaApplication.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    	// Returns -1 when the key is absent; a key stored under a different type makes
    	// SharedPreferences throw ClassCastException.
    	return userPreference.getLong(key, DEFAULT_LONG_VALUE);
    }

    public static Integer getIntPreference(String key) {
        SharedPreferences userPreference = PHOAgendaApplication.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Uses the same -1 fallback as the long getter, so a stored -1 reads the same as no entry.
        return userPreference.getInt(key, DEFAULT_INT_VALUE);
    }
   
    public static void destroyPreference(String key) {
            SharedPreferences userPreference =PHOAgendaApplication.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userPreference.edit();
            editor.remove(key);
            editor.commit();
    }
    
    
}
