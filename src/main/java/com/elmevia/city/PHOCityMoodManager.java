/*
 * Singleton that keeps the current list of city moods and tells listeners when the list is
 * replaced or when a mood image arrives. When it is created, it reads the saved JSON list on a
 * background thread and asks the proxy for fresh data. Received data is turned into moods and
 * written back to the file on another thread, and each mood starts its own image download. Work
 * done off the main path is posted to a Handler, so those callbacks run on the thread that created
 * the manager, while a failed request notifies listeners directly on the calling thread.
 */
package com.elmevia.city;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.elmevia.fileutil.PHOFileUtilManager;
import com.elmevia.proxy.PHOJsonInterfacer;
import com.elmevia.proxy.PHOProxyManager;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PHOCityMoodManager {
	public interface PHOCityMoodListener extends EventListener {
		void cityMoodsCreated(ArrayList<PHOCityMood> cityMoodsArr);
		void cityMoodImageReceived(PHOCityMood mood);
	}

	private static PHOCityMoodManager _instance;
	private static int FIRE_CITY_MOODS_CREATED = 0;
	private static int FIRE_CITY_MOODS_IMG_RECEIVED = 1;
	private final String CITY_MOODS_FILENAME = "cityMoods.json";
	/**
	 * Reset to false by every reload and set to true when a list or a failure arrives; it decides
	 * whether a new listener is called at once.
	 */
	private Boolean _loaded;
	/**
	 * Read by the list fragment to choose between error text and empty text.
	 */
	private Boolean _loadedWithError;
	private HashMap<Long,PHOCityMood> _cityMoodDict = new HashMap<Long,PHOCityMood>();
	private ArrayList<PHOCityMood> _cityMoodArr = new ArrayList<PHOCityMood>();
	private ArrayList<PHOCityMoodListener> _listeners;

	// Dispatches listener notifications on the thread that created the manager
	private Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == FIRE_CITY_MOODS_CREATED) {
				fireCityMoodsCreated();
			} else if(msg.what == FIRE_CITY_MOODS_IMG_RECEIVED) {
				fireCityMoodImageReceived((PHOCityMood) msg.obj);
			}
		}
	};
	
	/**
	 * Maps a mood id to its index in _cityMoodArr. Both are swapped together under the lock, so
	 * getCityMood always reads a matching pair. With duplicate ids the later index wins: ids [7,
	 * 3, 7] give {7:2, 3:1}.
	 */
	private HashMap<Long,Integer> _idDict = new HashMap<Long,Integer>();
	
	protected PHOCityMoodManager() {
		// Assigned before the loads start, so any manager() call made while they run returns this
		// instance instead of building a second one.
		_instance = this;
		_listeners = new ArrayList<PHOCityMoodListener>();
		loadCityMoodsFromFile();
		reloadCityMoods();
	}
	
	public void reloadCityMoods() {
		_loaded = false;
		_loadedWithError = false;
		PHOProxyManager.askCityMoods();
	}
	
	private void loadCityMoodsFromFile() {
		(new Thread(new Runnable() {
			public void run() {
				String cityMoodsAsJSONStr = PHOFileUtilManager.readFile(CITY_MOODS_FILENAME);

				if(cityMoodsAsJSONStr != null) {
					try {
						JSONArray jsonArr = new JSONArray(cityMoodsAsJSONStr);
						ArrayList<HashMap<String,String>> cityMoodsArr = (ArrayList<HashMap<String,String>>) PHOJsonInterfacer.jsonToArray(jsonArr);
						createCityMoods(cityMoodsArr);
					} catch (JSONException e) {
						// A file that cannot be parsed is only logged; the list stays as it was
						// and the network request still goes ahead.
						e.printStackTrace();
					}
				}
			}
		})).start();
	}
	
	/**
	 * Replaces the whole list. Null data still yields a loaded, empty list. Each mood starts its
	 * own image download once the list is in place. The loads fill it one at a time, in new
	 * collections, so a list already given to listeners never changes.
	 */
	private synchronized void createCityMoods(ArrayList<HashMap<String,String>> dataArr) {
		ArrayList<PHOCityMood> cityMoodArr = new ArrayList<PHOCityMood>();
		HashMap<Long,Integer> idDict = new HashMap<Long,Integer>();
		
		if(dataArr != null) {
			for(final HashMap<String,String> dict : dataArr) {
				addCityMood(new PHOCityMood(dict), cityMoodArr, idDict);
			}
		}
		_cityMoodArr = cityMoodArr;
		_idDict = idDict;
		for(PHOCityMood mood : cityMoodArr) {
			mood.reloadImage();
		}
		
		_loaded = true;
		// Posted rather than called, because this runs on a worker thread.
		_handler.sendEmptyMessage(FIRE_CITY_MOODS_CREATED);
	}

	public void cityMoodsReceived(final ArrayList<HashMap<String,String>> dataArr) {
		(new Thread(new Runnable() {
			public void run() {
				createCityMoods(dataArr);
				PHOFileUtilManager.writeFile(CITY_MOODS_FILENAME, PHOJsonInterfacer.arrayListToJson(dataArr).toString());
			}
		})).start();
	}

	public void cityMoodsNotReceived() {
		_loaded = true;
		_loadedWithError = true;
		// Called directly, so listeners run on the caller's thread and receive whatever list is
		// currently held, which may be empty.
		fireCityMoodsCreated();
	}

	public void imageReceivedForId(Long id, Bitmap bmp) {
		PHOCityMood mood = getCityMood(id);
		
		if(mood != null) {
			mood.img = bmp;
			// An id that is not in the current list is dropped without any notification.
			_handler.sendMessage(_handler.obtainMessage(FIRE_CITY_MOODS_IMG_RECEIVED, mood));
		}
	}
	
	private void addCityMood(PHOCityMood mood, ArrayList<PHOCityMood> cityMoodArr, HashMap<Long,Integer> idDict) {
		Integer newIndex = cityMoodArr.size();
		cityMoodArr.add(mood);
		idDict.put(mood.id,newIndex);
	}
	
	public synchronized PHOCityMood getCityMood(Long id) {
		PHOCityMood ret = null;
		Integer place = _idDict.get(id);
		
		if(place != null) {
			ret = _cityMoodArr.get(place);
		}
		
		return ret;
	}
	
	public Boolean loadedWithError() {
		return _loadedWithError;
	}
	
	public static PHOCityMoodManager manager() {
		if(_instance == null) {
			_instance = new PHOCityMoodManager();
		}
		
		return _instance;
	}
	
	/**
	 * Reloads whenever an instance already exists; a new instance loads in its own constructor.
	 */
	public static PHOCityMoodManager manager(Boolean reloadIfNeeded) {
		if(_instance == null) {
			_instance = new PHOCityMoodManager();
		} else {
			_instance.reloadCityMoods();
		}
		
		return _instance;
	}
	
	public void addCityMoodListener(final PHOCityMoodListener listener) {
		_listeners.add(listener);
		
		// Gives a listener added late the current list at once, on the caller's thread.
		if(_loaded) {
			listener.cityMoodsCreated(_cityMoodArr);
		}
	}
	
	public void removeCityMoodListener(PHOCityMoodListener listener) {
		// Removing a listener that is not registered does nothing; ArrayList.remove takes out only
		// the first occurrence.
		if(_listeners.contains(listener)) {
			_listeners.remove(listener);
		}
	}
	
	private void fireCityMoodsCreated() {
		for(final PHOCityMoodListener cb : _listeners) {
			cb.cityMoodsCreated(_cityMoodArr);
		}
	}
	
	private void fireCityMoodImageReceived(PHOCityMood mood) {
		for(final PHOCityMoodListener cb : _listeners) {
			cb.cityMoodImageReceived(mood);
		}
	}
}
