/*
 * Keeps a per-day horoscope map for the one sign chosen in preferences, built on a background
 * thread from a bundled JSON resource for that sign. The entry list is used as a cycle: a day
 * receives the entry at its day count from a fixed reference day, modulo the list length. When a
 * load finishes, or display is switched off, PHODayInfoManager is told through horoReceived.
 * manager(Activity) creates the instance, and manager() alone returns null before that. Every
 * method that touches the map after construction is synchronized, so filling, clearing and lookups
 * exclude each other.
 */
package com.elmevia.dayinfo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.elmevia.agenda.R;
import com.elmevia.proxy.PHOJsonInterfacer;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PHOHoroscopeManager {
    private static PHOHoroscopeManager _instance;

    /**
     * Supplies the resources for the JSON files and drawables, and the default preference store.
     */
    private final Activity _act;
    /**
     * Reference day for the cycle. Year, month, day, hour and minute are set, while seconds and
     * milliseconds keep the values from the moment of construction.
     */
    private final PHOGregorianCalendar HORO_DAY_ZERO;

    private HashMap<String, PHODayInfoHoroscope> _horoscopeDict;

    private String _sign;
    /**
     * Read once from preferences, defaulting to true, and afterwards changed only through
     * displayChanged.
     */
    private Boolean _display;

    /**
     * Bound to the constructing thread's looper, so horoReceived runs there rather than on the
     * loader thread.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PHODayInfoManager.manager().horoReceived();
        }
    };

    protected PHOHoroscopeManager(Activity act) {
        _act = act;
        // Reference day used to cycle through the horoscope entries
        HORO_DAY_ZERO = new PHOGregorianCalendar();
        HORO_DAY_ZERO.set(Calendar.YEAR, 2012);
        HORO_DAY_ZERO.set(Calendar.MONTH, Calendar.JANUARY);
        HORO_DAY_ZERO.set(Calendar.DAY_OF_MONTH, 1);
        HORO_DAY_ZERO.set(Calendar.HOUR, 0);
        HORO_DAY_ZERO.set(Calendar.MINUTE, 0);

        _horoscopeDict = new HashMap<String, PHODayInfoHoroscope>();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(_act);
        Resources res = _act.getResources();
        String defaultSign = res
                .getString(R.string.settingsHoroSignDefaultKey);
        String signKey = res.getString(R.string.settingsHoroSignKey);
        // The stored name must equal one of the strings tested in getFileForSign; otherwise no
        // file opens and the map stays empty.
        _sign = prefs.getString(signKey, defaultSign);

        String displayHoroKey = res.getString(R.string.settingsDisplayHoroKey);
        _display = prefs.getBoolean(displayHoroKey, true);

        // With display off no load starts, so getDayInfoForDay returns null for every day until
        // displayChanged(true).
        if (_display) {
            createHoroscopeDict();
        }

    }

    /**
     * Maps a sign name to its raw JSON resource. An unknown name gives null, which
     * createHoroscopeDict treats as nothing to load.
     */
    private InputStream getFileForSign(String sign) {
        InputStream toReturn = null;
        if (sign.equals("Verseau")) {
            toReturn = _act.getResources().openRawResource(R.raw.verseau);
        } else if (sign.equals("Poisson")) {
            toReturn = _act.getResources().openRawResource(R.raw.poisson);
        } else if (sign.equals("Bélier")) {
            toReturn = _act.getResources().openRawResource(R.raw.belier);
        } else if (sign.equals("Taureau")) {
            toReturn = _act.getResources().openRawResource(R.raw.taureau);
        } else if (sign.equals("Gémeau")) {
            toReturn = _act.getResources().openRawResource(R.raw.gemeau);
        } else if (sign.equals("Cancer")) {
            toReturn = _act.getResources().openRawResource(R.raw.cancer);
        } else if (sign.equals("Lion")) {
            toReturn = _act.getResources().openRawResource(R.raw.lion);
        } else if (sign.equals("Vierge")) {
            toReturn = _act.getResources().openRawResource(R.raw.vierge);
        } else if (sign.equals("Balance")) {
            toReturn = _act.getResources().openRawResource(R.raw.balance);
        } else if (sign.equals("Scorpion")) {
            toReturn = _act.getResources().openRawResource(R.raw.scorpion);
        } else if (sign.equals("Sagittaire")) {
            toReturn = _act.getResources().openRawResource(R.raw.sagittaire);
        } else if (sign.equals("Capricorne")) {
            toReturn = _act.getResources().openRawResource(R.raw.capricorne);
        }
        return toReturn;
    }

    /**
     * Uses the same names as getFileForSign but returns the colored drawable id, or -1 for an
     * unknown name.
     */
    public int getColoredPictoForSign(String sign) {
        int toReturn = -1;
        if (sign.equals("Verseau")) {
            toReturn = R.drawable.verseau_c;
        } else if (sign.equals("Poisson")) {
            toReturn = R.drawable.poisson_c;
        } else if (sign.equals("Bélier")) {
            toReturn = R.drawable.belier_c;
        } else if (sign.equals("Taureau")) {
            toReturn = R.drawable.taureau_c;
        } else if (sign.equals("Gémeau")) {
            toReturn = R.drawable.gemeau_c;
        } else if (sign.equals("Cancer")) {
            toReturn = R.drawable.cancer_c;
        } else if (sign.equals("Lion")) {
            toReturn = R.drawable.lion_c;
        } else if (sign.equals("Vierge")) {
            toReturn = R.drawable.vierge_c;
        } else if (sign.equals("Balance")) {
            toReturn = R.drawable.balance_c;
        } else if (sign.equals("Scorpion")) {
            toReturn = R.drawable.scorpion_c;
        } else if (sign.equals("Sagittaire")) {
            toReturn = R.drawable.sagittaire_c;
        } else if (sign.equals("Capricorne")) {
            toReturn = R.drawable.capricorne_c;
        }
        return toReturn;
    }

    /**
     * Same lookup as getColoredPictoForSign, but returns the white drawable set.
     */
    public int getWhitePictoForSign(String sign) {
        int toReturn = -1;
        if (sign.equals("Verseau")) {
            toReturn = R.drawable.verseau_w;
        } else if (sign.equals("Poisson")) {
            toReturn = R.drawable.poisson_w;
        } else if (sign.equals("Bélier")) {
            toReturn = R.drawable.belier_w;
        } else if (sign.equals("Taureau")) {
            toReturn = R.drawable.taureau_w;
        } else if (sign.equals("Gémeau")) {
            toReturn = R.drawable.gemeau_w;
        } else if (sign.equals("Cancer")) {
            toReturn = R.drawable.cancer_w;
        } else if (sign.equals("Lion")) {
            toReturn = R.drawable.lion_w;
        } else if (sign.equals("Vierge")) {
            toReturn = R.drawable.vierge_w;
        } else if (sign.equals("Balance")) {
            toReturn = R.drawable.balance_w;
        } else if (sign.equals("Scorpion")) {
            toReturn = R.drawable.scorpion_w;
        } else if (sign.equals("Sagittaire")) {
            toReturn = R.drawable.sagittaire_w;
        } else if (sign.equals("Capricorne")) {
            toReturn = R.drawable.capricorne_w;
        }
        return toReturn;
    }

    public String getCurrentSign() {
        return _sign;
    }

    /**
     * Reads the sign's resource as UTF-8 in 1024-character chunks, parses a JSON array and fills
     * the map. horoReceived is signalled only when parsing succeeds, so an unknown sign or bad
     * JSON sends no message.
     */
    private void createHoroscopeDict() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // _sign is read when the thread runs, so a sign changed in the meantime is the one
                // loaded.
                InputStream is = getFileForSign(_sign);
                if (is != null) {
                    Writer writer = new StringWriter();
                    char[] buffer = new char[1024];
                    try {
                        Reader reader = new BufferedReader(
                                new InputStreamReader(is, "UTF-8"));
                        int n;
                        while ((n = reader.read(buffer)) != -1) {
                            writer.write(buffer, 0, n);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    String horoscopeStr = writer.toString();
                    if (horoscopeStr != null) {
                        try {
                            JSONArray jsonHoroscopeArr = new JSONArray(
                                    horoscopeStr);
                            PHOJsonInterfacer.jsonToArray(jsonHoroscopeArr);

                            ArrayList<HashMap<String, Object>> horoscopeArr = (ArrayList<HashMap<String, Object>>) PHOJsonInterfacer
                                    .jsonToArray(jsonHoroscopeArr);
                            addHoroscopeToDict(horoscopeArr);

                            _handler.sendEmptyMessage(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * boundDate starts as a copy of the start day, so the loop covers today up to that bound as
     * beforeOrSameDay compares them. If intervalTo reports 400 days since HORO_DAY_ZERO and the
     * list has 366 entries, today gets entry 400 % 366 = 34, and the next day would get 35. An
     * empty list makes the modulo throw ArithmeticException.
     */
    private synchronized void addHoroscopeToDict(
            ArrayList<HashMap<String, Object>> horoscopeArr) {
        PHOGregorianCalendar itrDate = new PHOGregorianCalendar();
        PHOGregorianCalendar boundDate = (PHOGregorianCalendar) itrDate.clone();
        int daysSinceDayZero = HORO_DAY_ZERO.intervalTo(Calendar.DAY_OF_MONTH,
                itrDate, false);
        while (itrDate.beforeOrSameDay(boundDate)) {
            HashMap<String, Object> horoDict = horoscopeArr
                    .get(daysSinceDayZero % horoscopeArr.size());
            // Each entry is wrapped together with the sign current at fill time.
            PHODayInfoHoroscope horo = new PHODayInfoHoroscope(_sign, horoDict);
            // Uses PHODayInfoManager's shared DATE_PATTERN, so getDayInfoForDay builds the
            // identical key for the same day.
            String dayKey = (String) DateFormat.format(PHODayInfoManager.DATE_PATTERN, itrDate);
            _horoscopeDict.put(dayKey, horo);

            daysSinceDayZero++;
            itrDate.add(Calendar.DATE, 1);
        }
    }

    public synchronized PHODayInfoHoroscope getDayInfoForDay(PHOGregorianCalendar cal) {
        String dayKey = (String) DateFormat.format(PHODayInfoManager.DATE_PATTERN, cal);
        return _horoscopeDict.get(dayKey);
    }

    /**
     * Clears at once and starts a new load even if display is off. Lookups return null until the
     * load ends and horoReceived fires.
     */
    public synchronized void signChanged(String newSign) {
        _sign = newSign;
        _horoscopeDict.clear();
        createHoroscopeDict();
    }

    /**
     * Turning off clears the map and calls horoReceived directly so views redraw without
     * horoscopes. Turning on reloads, and horoReceived follows only after a successful parse.
     */
    public synchronized void displayChanged(Boolean newDisplay) {
        _display = newDisplay;
        _horoscopeDict.clear();
        if (_display) {
            createHoroscopeDict();
        } else {
            PHODayInfoManager.manager().horoReceived();
        }
    }

    /**
     * Returns null until manager(Activity) has run once.
     */
    public static PHOHoroscopeManager manager() {
        return _instance;
    }

    /**
     * Only the first call's activity is kept. Construction reads preferences and may start a load
     * immediately.
     */
    public static PHOHoroscopeManager manager(Activity act) {
        if (_instance == null) {
            _instance = new PHOHoroscopeManager(act);
        }
        return _instance;
    }
}
