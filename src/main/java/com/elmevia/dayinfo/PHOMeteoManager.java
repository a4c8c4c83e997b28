/*
 * Holds weather records per day for one configured place, taken from a cached JSON file or from a
 * request through PHOProxyManager whose answer arrives in meteoReceived. Records become
 * PHODayInfoMeteo objects kept both in a map keyed by day and in a list in received order. Each
 * rebuild swaps both at once and tells PHODayInfoManager through meteoReceived on the handler's
 * thread. The place code, city name and CP live in static fields mirrored in preferences. Changing
 * them empties the data, drops the cache and the download time, and asks again.
 */
package com.elmevia.dayinfo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.elmevia.agenda.R;
import com.elmevia.fileutil.PHOFileUtilManager;
import com.elmevia.proxy.PHOJsonInterfacer;
import com.elmevia.proxy.PHOProxyManager;
import com.elmevia.settings.PHOPreferenceManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PHOMeteoManager {
    private static final String DATE_FORMAT = "dd/MM/yyyy";

    /**
     * Preference holding the millisecond time of the last received answer. A value of -1 from
     * getLongPreference is treated as never downloaded.
     */
    private static final String LAST_METEO_DL_DAY = "last_meteo_dl_day";

    private static final String METEO_CODE_INSEE = "meteo_code_insee";
    private static final String METEO_CITY_NAME = "meteo_city_name";
    private static final String METEO_CITY_CP = "meteo_city_cp";

    /**
     * Cache file, rewritten after each received answer and read back at start-up.
     */
    private static final String METEO_FILENAME = "meteo.json";

    private static PHOMeteoManager _instance;

    private final Activity _act;

    private HashMap<String, PHODayInfoMeteo> _meteoDict;
    private ArrayList<PHODayInfoMeteo> _sortedMeteo;

    /**
     * Static, so shared across instances, unlike the per-instance map and list.
     */
    private static String _meteoCodeInsee;
    private static String _meteoCityName;
    private static String _meteoCityCP;

    /**
     * Bound to the constructing thread, so PHODayInfoManager.meteoReceived runs there and not on a
     * loader thread.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PHODayInfoManager.manager().meteoReceived();
        }
    };

    protected PHOMeteoManager(Activity act) {
        _act = act;

        this._meteoDict = new HashMap<String, PHODayInfoMeteo>();
        this._sortedMeteo = new ArrayList<PHODayInfoMeteo>();

        // Must come before the request below, which sends _meteoCodeInsee.
        initMeteoCodeInsee();

        // Download at most once a day, otherwise use the cached file
        long lastTimestamp = PHOPreferenceManager
                .getLongPreference(LAST_METEO_DL_DAY);
        // No recorded download, so the cache is not read and a request is sent directly.
        if (lastTimestamp == -1) {
            PHOProxyManager.askMeteo(_meteoCodeInsee);
        } else {
            // The cache is shown at once even when stale, and a new request follows when the
            // stored time falls on an earlier day than now.
            loadMeteoFromFile();
            PHOGregorianCalendar lastDl = new PHOGregorianCalendar();
            lastDl.setTimeInMillis(lastTimestamp);
            PHOGregorianCalendar today = new PHOGregorianCalendar();
            if (!lastDl.isSameDay(today)) {
                PHOProxyManager.askMeteo(_meteoCodeInsee);
            }
        }
    }

    private void initMeteoCodeInsee() {
        _meteoCodeInsee = PHOPreferenceManager
                .getStrPreference(METEO_CODE_INSEE);
        _meteoCityName = PHOPreferenceManager.getStrPreference(METEO_CITY_NAME);
        _meteoCityCP = PHOPreferenceManager.getStrPreference(METEO_CITY_CP);
        // Falls back to the resource defaults when code or name is missing; a missing CP alone
        // stays null. Passing false stores the values without clearing data or sending a request.
        if (_meteoCodeInsee == null || _meteoCityName == null) {
            String codeInsee = _act.getResources().getString(
                    R.string.meteo_default_code_insee);
            String cityName = _act.getResources().getString(
                    R.string.meteo_default_city_name);
            String cityCP = _act.getResources().getString(
                    R.string.meteo_default_city_cp);
            setCodeInsee(codeInsee, cityName, cityCP, false);
        }
    }

    public String getCityName() {
        return _meteoCityName;
    }

    public String getCityCP() {
        return _meteoCityCP;
    }

    public void setCodeInsee(String codeInsee, String cityName, String cityCP) {
        setCodeInsee(codeInsee, cityName, cityCP, true);
    }

    /**
     * With destroy true, the data is emptied and the handler fires so views clear. The download
     * time and cache are then removed so the next start also requests, and a request for the new
     * code is sent.
     */
    private void setCodeInsee(String codeInsee, String cityName, String cityCP,
            Boolean destroy) {
        _meteoCodeInsee = codeInsee;
        _meteoCityName = cityName;
        _meteoCityCP = cityCP;
        PHOPreferenceManager.setPreference(METEO_CODE_INSEE, codeInsee);
        PHOPreferenceManager.setPreference(METEO_CITY_NAME, cityName);
        PHOPreferenceManager.setPreference(METEO_CITY_CP, cityCP);
        if (destroy) {
            synchronized (this) {
                this._meteoDict = new HashMap<String, PHODayInfoMeteo>();
                this._sortedMeteo = new ArrayList<PHODayInfoMeteo>();
            }
            _handler.sendEmptyMessage(0);
            PHOPreferenceManager.destroyPreference(LAST_METEO_DL_DAY);
            PHOFileUtilManager.deleteFile(METEO_FILENAME);
            PHOProxyManager.askMeteo(_meteoCodeInsee);
        }
    }

    /**
     * Reads and parses on a background thread. A missing file or bad JSON leaves the data empty
     * and sends no message.
     */
    private void loadMeteoFromFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String meteoAsJSONStr = PHOFileUtilManager
                        .readFile(METEO_FILENAME);
                if (meteoAsJSONStr != null) {
                    try {
                        JSONArray jsonArr = new JSONArray(meteoAsJSONStr);
                        ArrayList<HashMap<String, String>> meteoArr = (ArrayList<HashMap<String, String>>) PHOJsonInterfacer
                                .jsonToArray(jsonArr);
                        createMeteo(meteoArr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * A record whose date fails to parse is skipped, and a null array yields empty data; the
     * message is sent either way. Two records for the same day leave the later one in the map but
     * both in the list.
     */
    private synchronized void createMeteo(ArrayList<HashMap<String, String>> meteoArr) {
        // Built apart and put in place whole, so readers never see a half-filled list.
        HashMap<String, PHODayInfoMeteo> meteoDict = new HashMap<String, PHODayInfoMeteo>();
        ArrayList<PHODayInfoMeteo> sortedMeteo = new ArrayList<PHODayInfoMeteo>();
        if (meteoArr != null) {
            for (HashMap<String, String> dict : meteoArr) {
                try {
                    PHODayInfoMeteo meteo = new PHODayInfoMeteo(dict, _act);
                    String dateKey = (String) DateFormat.format(PHODayInfoManager.DATE_PATTERN,
                            meteo.getDate());
                    meteoDict.put(dateKey, meteo);
                    sortedMeteo.add(meteo);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        this._meteoDict = meteoDict;
        this._sortedMeteo = sortedMeteo;
        _handler.sendEmptyMessage(0);
    }

    public void meteoReceived(final ArrayList<HashMap<String, String>> meteoArr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The time is stored before parsing, so the day counts as downloaded even if no
                // record parses.
                PHOPreferenceManager.setPreference(LAST_METEO_DL_DAY,
                        (new PHOGregorianCalendar()).getTimeInMillis());
                createMeteo(meteoArr);
                // The raw received array is cached, not the parsed objects, so loadMeteoFromFile
                // repeats the same parsing on the next start.
                PHOFileUtilManager.writeFile(METEO_FILENAME,
                        PHOJsonInterfacer.arrayListToJson(meteoArr).toString());
            }
        }).start();
    }

    /**
     * Returns null when no record has that day's key, including while data is empty after a place
     * change.
     */
    public synchronized PHODayInfoMeteo getDayInfoForDay(PHOGregorianCalendar cal) {
        String dayKey = (String) DateFormat.format(PHODayInfoManager.DATE_PATTERN, cal);
        return _meteoDict.get(dayKey);
    }

    /**
     * Returns the current list; createMeteo puts a new one in its place rather than refilling it.
     */
    public final synchronized ArrayList<PHODayInfoMeteo> getSortedMeteo() {
        return _sortedMeteo;
    }

    public static PHOMeteoManager manager() {
        return _instance;
    }

    /**
     * Only the first call's activity is used. Construction may send a weather request at once.
     */
    public static PHOMeteoManager manager(Activity act) {
        if (_instance == null) {
            _instance = new PHOMeteoManager(act);
        }
        return _instance;
    }
}
