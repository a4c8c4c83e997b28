/*
 * Keeps the one shared list of city events, fills it from a cached JSON file and from the network,
 * and tells registered listeners when the list or an event image arrives. Building the manager
 * starts a background file read and a network request. Each of these, on success, calls
 * createCityEvents, which builds a new list and id map, swaps them in, asks each event for its
 * image and posts a message. Listeners therefore run on the handler's thread. Network results are
 * also written back to the cache file, and arriving images are matched to events by id and
 * forwarded the same way.
 */
package com.elmevia.city;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.elmevia.fileutil.PHOFileUtilManager;
import com.elmevia.proxy.PHOJsonInterfacer;
import com.elmevia.proxy.PHOProxyManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PHOCityEventManager {
    private static PHOCityEventManager _instance;

    /**
     * This file is read once when the manager is built and rewritten after each network load that
     * returns data.
     */
    private final String CITY_EVENTS_FILENAME = "cityEvts.json";

    private ArrayList<PHOCityEvent> _cityEvtArr;
    /**
     * Maps an event id to its index in _cityEvtArr. The two are replaced together inside
     * createCityEvents, and getCityEvt relies on them matching.
     */
    private HashMap<Long, Integer> _idDict;

    private ArrayList<PHOCityEventListener> _listeners;
    /**
     * A Handler built with no Looper argument belongs to the thread that creates the manager, so
     * messages posted from worker threads are handled on that thread.
     */
    private Handler _handler;

    private Boolean _loaded;
    private Boolean _isLoading;
    private Boolean _loadedWithError;

    /**
     * Values used in Message.what to choose which listener callback _handler fires.
     */
    private static int FIRE_CITY_EVTS_CREATED = 0;
    private static int FIRE_CITY_EVTS_IMG_RECEIVED = 1;

    protected PHOCityEventManager() {
        super();
        _cityEvtArr = new ArrayList<PHOCityEvent>();
        _idDict = new HashMap<Long, Integer>();
        _handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == FIRE_CITY_EVTS_CREATED) {
                    fireCityEvtsCreated();
                } else if (msg.what == FIRE_CITY_EVTS_IMG_RECEIVED) {
                    fireCityEvtImageReceived((PHOCityEvent) msg.obj);
                }
            }
        };

        // Setting the instance here means any call to manager() during the rest of construction
        // returns this object instead of building a second one.
        _instance = this;
        _listeners = new ArrayList<PHOCityEventListener>();
        loadCityEvtsFromFile();
        reloadCityEvents();   // refresh list
    }

    /**
     * _loaded stays false until the next result, so listeners added in the meantime wait for a
     * callback instead of getting the old list. The flags keep these values until cityEvtsReceived
     * or cityEvtsNotReceived changes them.
     */
    public void reloadCityEvents() {
        _isLoading = true;
        _loaded = false;
        _loadedWithError = false;
        PHOProxyManager.askCityEvents();
    }

    /**
     * Runs on its own thread. A missing file does nothing, and bad JSON is only logged, because
     * the network request started in the constructor fills the list anyway.
     */
    private void loadCityEvtsFromFile() {
        Thread readFileThread = new Thread(new Runnable() {
            public void run() {
                String cityEvtsAsJSONStr = PHOFileUtilManager.readFile(CITY_EVENTS_FILENAME);
                if (cityEvtsAsJSONStr != null) {
                    try {
                        JSONArray jsonArr = new JSONArray(cityEvtsAsJSONStr);
                        ArrayList<HashMap<String, String>> cityEvtsArr = (ArrayList<HashMap<String, String>>) PHOJsonInterfacer.jsonToArray(jsonArr);
                        createCityEvents(cityEvtsArr);
                    } catch (JSONException e) {
                        // no need to notify error, it will reload
                        e.printStackTrace();
                    }
                }
            }
        });

        readFileThread.start();
    }

    /**
     * Replaces the whole list. Null data gives an empty list but still counts as loaded and
     * notifies listeners. The file and network loads fill it one at a time, in new collections,
     * so a list already given to listeners never changes.
     */
    private synchronized void createCityEvents(final ArrayList<HashMap<String, String>> dataArr) {
        ArrayList<PHOCityEvent> cityEvtArr = new ArrayList<PHOCityEvent>();
        HashMap<Long, Integer> idDict = new HashMap<Long, Integer>();

        if (dataArr != null) {
            for (HashMap<String, String> dict : dataArr) {
                addCityEvent(new PHOCityEvent(dict), cityEvtArr, idDict);
            }
        }
        _cityEvtArr = cityEvtArr;
        _idDict = idDict;
        // Images are fetched once the list holding their events is in place.
        for (PHOCityEvent evt : cityEvtArr) {
            evt.reloadImage();
        }

        _loaded = true;
        // createCityEvents runs on a worker thread, so listeners are reached through the handler
        // rather than called here.
        _handler.sendEmptyMessage(FIRE_CITY_EVTS_CREATED);
    }

    public void cityEvtsReceived(final ArrayList<HashMap<String, String>> dataArr) {
        // stop loadings
        _isLoading = false;

        // The list is built and the file written on a worker thread. The file is written only
        // after the new list is in place, so listeners are not held up by the write. _isLoading is
        // cleared before the list exists.
        Thread createThread = new Thread(new Runnable() {
            public void run() {
                // create event list
                createCityEvents(dataArr);
                // save file
                String cityEvtArrJson = PHOJsonInterfacer.arrayListToJson(dataArr).toString();
                PHOFileUtilManager.writeFile(CITY_EVENTS_FILENAME, cityEvtArrJson);
            }
        });

        createThread.start();
    }

    /**
     * The current list is kept, and listeners are called directly on the caller's thread. Setting
     * _loaded means a listener added later still gets that list at once.
     */
    public void cityEvtsNotReceived() {
        // mark as loaded with error
        _isLoading = false;
        _loaded = true;
        _loadedWithError = true;
        fireCityEvtsCreated();
    }

    /**
     * An id that is not in the map is ignored. The bitmap is stored on the event before the
     * message is posted, so listeners can read evt.img.
     */
    public void imageReceivedForId(Long id, Bitmap bmp) {
        PHOCityEvent evt = getCityEvt(id);
        if (evt != null) {
            evt.img = bmp;
            _handler.sendMessage(_handler.obtainMessage(FIRE_CITY_EVTS_IMG_RECEIVED, evt));
        }
    }

    private void addCityEvent(PHOCityEvent evt, ArrayList<PHOCityEvent> cityEvtArr, HashMap<Long, Integer> idDict) {
        // The size before the add equals the new event's index. With duplicate ids, the later
        // event takes the map entry and the earlier one stays in the list but can't be found by
        // id.
        Integer newIndex = cityEvtArr.size();
        cityEvtArr.add(evt);
        idDict.put(evt.id, newIndex);
    }

    public synchronized PHOCityEvent getCityEvt(Long id) {
        Integer place = _idDict.get(id);
        // Returns null for an id that is not in the current map.
        return (place != null) ? _cityEvtArr.get(place.intValue()) : null;
    }

    public Boolean loadedWithError() {
        return _loadedWithError;
    }

    /**
     * singleton manager
     */

    public static PHOCityEventManager manager() {
        // The first call builds the manager, which also starts both loads.
        if (_instance == null) {
            _instance = new PHOCityEventManager();
        }
        return _instance;
    }

    public static void reloadCityEventsIfInstanceNotNull() {
        // in case of central manager not yet created, it will reload events
        if (_instance != null && !_instance._isLoading) {
            _instance.reloadCityEvents();
        }
    }

    public interface PHOCityEventListener extends EventListener {
        public void cityEvtsCreated(ArrayList<PHOCityEvent> cityEvtsArr);
        public void cityEvtImageReceived(PHOCityEvent evt);
    }

    public void addCityEventListener(PHOCityEventListener listener) {
        _listeners.add(listener);

        // if we already loaded sth
        if (_loaded) {
            // A listener added after a load, including a failed one, gets the current list at once
            // on the caller's thread.
            listener.cityEvtsCreated(_cityEvtArr);
        }
    }

    public void removeCityEventListener(PHOCityEventListener listener) {
        // Removing a listener that is not registered does nothing. Only the first occurrence is
        // removed, so a listener added twice needs two removals.
        if (_listeners.contains(listener)) {
            _listeners.remove(listener);
        }
    }

    private void fireCityEvtsCreated() {
        for (PHOCityEventListener listener : _listeners) {
            listener.cityEvtsCreated(_cityEvtArr);
        };
    }

    private void fireCityEvtImageReceived(PHOCityEvent evt) {
        for (PHOCityEventListener listener : _listeners) {
            listener.cityEvtImageReceived(evt);
        };
    }

    public static class CityEventsComparator implements Comparator<PHOCityEvent> {

        public int compare(PHOCityEvent evt1, PHOCityEvent evt2) {
            // Orders by startDate ascending and returns 0 for equal times. Collections.sort is
            // stable, so events with the same start keep their list order.
            return evt1.startDate.after(evt2.startDate) ? 1 : (evt1.startDate.before(evt2.startDate) ? -1 : 0);
        }
    }
}
