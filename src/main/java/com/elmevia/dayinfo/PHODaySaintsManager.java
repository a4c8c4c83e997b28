/*
 * Loads a bundled JSON list of saints on a background thread into a static map keyed by
 * "day-month", then notifies listeners on the thread that created the manager. The single instance
 * comes from manager(), whose first call starts the load. getSaintForDate returns null until the
 * map exists, so callers register a listener and ask again after daySaintsUpdated. Listeners live
 * in a static list and are notified in the order they were added.
 */
package com.elmevia.dayinfo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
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
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class PHODaySaintsManager {
    public interface PHODaySaintsListener extends EventListener {
        void daySaintsUpdated();
    }

    private static PHODaySaintsManager _instance;
    private static ArrayList<PHODaySaintsListener> _listeners = new ArrayList<PHODaySaintsListener>();

    /**
     * Stays null until the background load reaches createSaintsDict; getSaintForDate treats null
     * as no data yet.
     */
    private static HashMap<String, String> _saintsDict; // key => "day-month" | value
                                                       // => saint name

    private static final String JSON_NAME_KEY = "name";
    private static final String JSON_DAY_KEY = "day";
    private static final String JSON_MONTH_KEY = "month";
    /**
     * Day and month without leading zeros, joined by a hyphen: day 5 of month 3 formats as "5-3".
     * The JSON must hold plain numbers with months counted from 1 to match these keys.
     */
    private static final String DATE_FORMAT = "d'-'M";

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the loader
     * thread's message makes fireDaySaintsUpdated run there.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            fireDaySaintsUpdated();
        }
    };

    private PHODaySaintsManager(Activity act) {
        this.readAndCreateDictAsync(act);
    }

    /**
     * Reads the raw resource as UTF-8 text in 1024-character chunks, parses it as a JSON array,
     * and builds the map. A read error is printed, and whatever text was collected is still
     * parsed.
     */
    private void readAndCreateDictAsync(final Activity act) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = act.getResources().openRawResource(
                        R.raw.saints);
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
                    String saintStr = writer.toString();
                    if (saintStr != null) {
                        try {
                            JSONArray jsonSaintsArr = new JSONArray(saintStr);
                            PHOJsonInterfacer.jsonToArray(jsonSaintsArr);

                            // The cast is unchecked; a wrong element type only fails where a
                            // map entry is used.
                            ArrayList<HashMap<String, Object>> saintsArr = (ArrayList<HashMap<String, Object>>) PHOJsonInterfacer
                                    .jsonToArray(jsonSaintsArr);
                            createSaintsDict(saintsArr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Sent whether or not parsing succeeded, so listeners hear that loading ended even
                // when the map stayed null.
                _handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Each entry's day and month are turned to strings and joined. An entry lacking either key
     * throws NullPointerException from toString. A repeated day-month keeps the name that comes
     * last.
     */
    private void createSaintsDict(ArrayList<HashMap<String, Object>> saintsArr) {
        _saintsDict = new HashMap<String, String>();
        for (HashMap<String, Object> daySaint : saintsArr) {
            String key = daySaint.get(JSON_DAY_KEY).toString() + "-"
                    + daySaint.get(JSON_MONTH_KEY).toString();
            _saintsDict.put(key, (String) daySaint.get(JSON_NAME_KEY));
        }
    }

    /**
     * Gives "St " plus the stored name. For example, a map holding "5-3" to "X" yields "St X" for
     * day 5 of month 3. It gives null when the map is not loaded yet or no name is stored for that
     * day.
     */
    public String getSaintForDate(PHOGregorianCalendar date) {
        if (_saintsDict != null) {
            String key = (String) DateFormat.format(DATE_FORMAT, date);
            String toReturn = _saintsDict.get(key);
            if (toReturn != null) {
                toReturn = "St " + toReturn;
            }
            return toReturn;
        } else {
            return null;
        }
    }

    /**
     * Only the first caller's activity is used, to open the resource. Later calls return the same
     * instance and ignore their argument.
     */
    public static PHODaySaintsManager manager(Activity act) {
        if (_instance == null) {
            _instance = new PHODaySaintsManager(act);
        }
        return _instance;
    }

    public void addDaySaintsListener(PHODaySaintsListener listener) {
        _listeners.add(listener);
    }

    public void removeDaySaintsListener(PHODaySaintsListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Runs on the handler's thread after each load and calls every registered listener in the
     * order it was added.
     */
    public void fireDaySaintsUpdated() {
        Iterator<PHODaySaintsListener> i = _listeners.iterator();
        while (i.hasNext()) {
            PHODaySaintsListener current = i.next();
            current.daySaintsUpdated();
        }
    }
}
