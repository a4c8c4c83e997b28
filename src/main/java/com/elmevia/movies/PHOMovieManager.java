package com.elmevia.movies;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.R;
import com.elmevia.fileutil.PHOFileUtilManager;
import com.elmevia.proxy.PHOJsonInterfacer;
import com.elmevia.proxy.PHOProxyManager;
import com.elmevia.settings.PHOPreferenceManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class manages all concerning movie.
 * 
 */
public class PHOMovieManager {

	private static int FIRE_MOVIES_CREATED = 0;
	private static int FIRE_MOVIE_IMG_RECEIVED = 1;
	private static PHOMovieManager _instance;
	private final String MOVIES_FILENAME = "movies.json";
	private final String WEDNESDAY_OF_MOVIE_DL = "wednesday_timestamp_movie_dl";
	private final static String MOVIE_CITY_NAME = "movie_city_name";
	private final static String MOVIE_CITY_CP = "movie_city_cp";
	private final static String MOVIE_CODE_INSEE = "movie_code_insee";
	private final static String MOVIE_LATITUDE = "movie_latitude";
	private final static String MOVIE_LONGITUDE = "movie_longitude";
	private final static int ENLARGE_IN_METERS = 25000;
	private String _movieCityName;
	private String _movieCityCP;
	private String _movieCodeInsee;
	private String _movieLatitude;
	private String _movieLongitude;
	private ArrayList<PHOMovie> _movieArr = new ArrayList<PHOMovie>();
	/**
	 * Maps a movie id to its index in _movieArr. The id equals the index at insertion, so both are
	 * always cleared together.
	 */
	private HashMap<Long, Integer> _idDict = new HashMap<Long, Integer>();
	private Boolean _loaded = false;
	private Boolean _loadedWithError = false;
	private int _currentEnlargement = 0;

	/**
	 * Delivers callbacks from worker threads on the Looper of the thread that first created the
	 * manager.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FIRE_MOVIES_CREATED)
				fireMoviesCreated();
			else if (msg.what == FIRE_MOVIE_IMG_RECEIVED)
				fireMovieImageReceived((PHOMovie) msg.obj);
		}
	};

	private ArrayList<PHOMovieListener> _listeners = new ArrayList<PHOMovieListener>();

	/**
	 * Interface between the manager and the object that will fill the list
	 */
	public interface PHOMovieListener extends EventListener {
		/**
		 * This function is used to give the list of movies
		 * 
		 * @param moviesArr
		 *            The array with all movies
		 */
		public void moviesCreated(ArrayList<PHOMovie> moviesArr);

		/**
		 * This function is used to give the movie which has its image
		 * 
		 * @param movie
		 *            The movie
		 */
		public void movieImageReceived(PHOMovie movie);

		public void movieNoResultFound();
	}

	private PHOMovieManager() {
		this.initMovieCodeInsee();
	}

	private void initMovieCodeInsee() {
		_movieCodeInsee = PHOPreferenceManager.getStrPreference(MOVIE_CODE_INSEE);
		_movieCityName = PHOPreferenceManager.getStrPreference(MOVIE_CITY_NAME);
		_movieCityCP = PHOPreferenceManager.getStrPreference(MOVIE_CITY_CP);
		_movieLatitude = PHOPreferenceManager.getStrPreference(MOVIE_LATITUDE);
		_movieLongitude = PHOPreferenceManager.getStrPreference(MOVIE_LONGITUDE);
		// A missing code or name falls back to resource defaults with no coordinates.
		// destroy=false keeps the cached file and timestamp.
		if (_movieCodeInsee == null || _movieCityName == null) {
			String codeInsee = PHOAgendaApplication.getInstance().getResources().getString(R.string.cinema_default_code_insee);
			String cityName = PHOAgendaApplication.getInstance().getResources().getString(R.string.cinema_default_city_name);
			String cityCP = PHOAgendaApplication.getInstance().getResources().getString(R.string.cinema_default_city_cp);
			this.setCodeInsee(codeInsee, cityName, cityCP, null, null, false);
		}
	}
	
	public String getCityName() {
		return _movieCityName;
	}

	public String getCityCP() {
		return _movieCityCP;
	}
	
	/**
	 * Set the code insee which is necessary to get movies.
	 * @param codeInsee
	 * 		The code insee used
	 * @param cityName
	 * 		The city name used
	 * @param cp
	 * 		The city postal code used
	 * @param longitude
	 * 		The longitude of the city
	 * @param latitude
	 * 		The latitude of the city
	 */
	public void setCodeInsee(String codeInsee, String cityName, String cp, String longitude, String latitude) {
		this.setCodeInsee(codeInsee, cityName, cp, longitude, latitude, true);
	}

	/**
	 * With destroy=true, a city change drops the timestamp, cached file and enlargement, so the next
	 * load goes to the internet without enlargement.
	 */
	private void setCodeInsee(String codeInsee, String cityName, String cp, String longitude, String latitude, Boolean destroy) {
		_movieCodeInsee = codeInsee;
		_movieCityName = cityName;
		_movieCityCP = cp;
		_movieLatitude = latitude;
		_movieLongitude = longitude;
		PHOPreferenceManager.setPreference(MOVIE_CODE_INSEE, codeInsee);
		PHOPreferenceManager.setPreference(MOVIE_CITY_NAME, cityName);
		PHOPreferenceManager.setPreference(MOVIE_CITY_CP, cp);
		PHOPreferenceManager.setPreference(MOVIE_LATITUDE, latitude);
		PHOPreferenceManager.setPreference(MOVIE_LONGITUDE, longitude);
		if (destroy) {
			_currentEnlargement = 0;
			PHOPreferenceManager.destroyPreference(WEDNESDAY_OF_MOVIE_DL);
			PHOFileUtilManager.deleteFile(MOVIES_FILENAME);
		}
	}

	public void loadMovieFromCorrectSource() {
		final PHOGregorianCalendar lastDl = new PHOGregorianCalendar();
		long lastTimestamp = PHOPreferenceManager.getLongPreference(WEDNESDAY_OF_MOVIE_DL);
	
		// A value of -1 is treated as no previous download.
		if (lastTimestamp == -1) {
			this.loadMovieFromInternet();
		} else {
			lastDl.setTimeInMillis(lastTimestamp);
			// The file is reused only while the stored Wednesday is within the last 7 days.
			// Otherwise the lists are cleared and movies are fetched again.
			if (this.isLastWednesday(lastDl) == true) {
				this.loadMoviesFromFile();
			} else {
				synchronized (this) {
					_movieArr = new ArrayList<PHOMovie>();
					_idDict = new HashMap<Long, Integer>();
				}
				this.loadMovieFromInternet();
			}
		}
	}
	
	/**
	 * Ask to the manager to get the movies from the internet
	 */
	public void loadMovieFromInternet() {
		_loaded = false;
		_loadedWithError = false;
		// Radius in meters: 0 initially, 25000 after one enlargement, 50000 after two.
		String radius = Integer.valueOf(_currentEnlargement * ENLARGE_IN_METERS).toString();
		PHOProxyManager.askMovies(_movieCodeInsee, radius, _movieLongitude, _movieLatitude);
	}

	private void loadMoviesFromFile() {

		Thread t = new Thread(new Runnable() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void run() {
				String moviesAsJSONStr = PHOFileUtilManager.readFile(MOVIES_FILENAME);
				boolean created = false;
				if (moviesAsJSONStr != null) {
					try {
						JSONArray jsonArr = new JSONArray(moviesAsJSONStr);
						ArrayList<HashMap<String, String>> moviesArr = (ArrayList<HashMap<String, String>>) PHOJsonInterfacer.jsonToArray(jsonArr);
						createMovies(moviesArr);
						created = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// If the file is missing or the JSON is invalid, the movies are asked again, from
				// the handler's thread, where requests start.
				if (!created) {
					_handler.post(new Runnable() {
						public void run() {
							loadMovieFromInternet();
						}
					});
				}

			}
		});
		t.start();

	}

	private synchronized void createMovies(ArrayList<HashMap<String, String>> dataArr) {
		// New collections, filled under the lock: a list already read stays as it was, and
		// readers wait for the new one to be whole.
		_movieArr = new ArrayList<PHOMovie>();
		_idDict = new HashMap<Long, Integer>();
		_loadedWithError = false;
		if (dataArr != null) {
			Iterator<HashMap<String, String>> it = dataArr.iterator();
			while (it.hasNext()) {
				HashMap<String, String> dict = it.next();
				this.addMovie(new PHOMovie(dict));
			}
		}
		// This is set even when dataArr is null or empty, so listeners then receive an empty list.
		_loaded = true;
		_handler.sendEmptyMessage(FIRE_MOVIES_CREATED);
	}
	
	public void incrementEnlargement() {
		_currentEnlargement += 1;
	}

	public int getCurrentEnlargementInKm() {
		return _currentEnlargement * ENLARGE_IN_METERS / 1000;
	}

	/**
	 * Create the movies by using the received list
	 * 
	 * @param dataArr
	 *            The list with datas in it
	 */
	public void moviesReceived(final ArrayList<HashMap<String, String>> dataArr) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Stores last Wednesday, not now. For example, a download on Saturday stays valid
				// through Tuesday and is refetched on Wednesday.
				PHOPreferenceManager.setPreference(WEDNESDAY_OF_MOVIE_DL, lastWednesday().getTimeInMillis());
				createMovies(dataArr);
				// Written after createMovies, so listeners can be notified before the file exists.
				PHOFileUtilManager.writeFile(MOVIES_FILENAME, PHOJsonInterfacer.arrayListToJson(dataArr).toString());
			}

		});
		t.start();
	}
	
	/**
	 * The server reported no result for given criteria
	 */
	public void moviesNoResultReceived() {
		// _loaded is left unchanged, so isLoaded still reports the previous state.
		this.fireNoResultReceived();
	}
	
	/**
	 * Manage the case when the movies have not been received
	 */
	public void moviesNotReceived() {
		_loaded = true;
		_loadedWithError = true;
		// Called directly, not through the handler, so listeners run on the caller's thread.
		fireMoviesCreated();
	}

	/**
	 * Manage the case when the image is received
	 * 
	 * @param id
	 *            The id of the movie that have a new image
	 * @param bmp
	 *            The movie image
	 */
	public void imageReceivedForId(Long id, Bitmap bmp) {
		PHOMovie movie = getMovie(id);
		if (movie != null) {
			movie.img = bmp;
			// The message carries its movie, so images arriving together are each reported.
			_handler.sendMessage(_handler.obtainMessage(FIRE_MOVIE_IMG_RECEIVED, movie));
		}
	}

	/**
	 * To get a movie according its id
	 * 
	 * @param id
	 *            The id of the movie
	 * @return The movie or null if movie not found
	 */
	public synchronized PHOMovie getMovie(Long id) {
		Integer place = _idDict.get(id);
		return place != null ? _movieArr.get(place) : null;
	}

	/**
	 * Get all the movies set in the manager
	 * 
	 * @return The movies list
	 */
	public synchronized ArrayList<PHOMovie> getMovieList() {
		return _movieArr;
	}

	/**
	 * Indicate if all movies are loaded or not
	 * 
	 * @return <code>true</code> if it is loaded <code>false</code> if it not yet
	 */
	public Boolean isLoaded() {
		return this._loaded;
	}
	
	public Boolean isLoadedWithError() {
		// An error counts only once loading has finished.
		return this._loaded && this._loadedWithError ? true : false;
	}
	
	/**
	 * Add movie in the list and ask for its image
	 * 
	 * @param movie
	 */
	public void addMovie(PHOMovie movie) {
		// The id is the position before adding: the first movie gets 0, the second 1.
		Integer position = new Integer(_movieArr.size());
		movie.id = Long.parseLong(position.toString());
		_movieArr.add(movie);
		_idDict.put(movie.id, position);
		movie.reloadImage();
	}

	/**
	 * Indicate if this date is the last Wednesday of movie or not
	 * 
	 * @param date
	 *            The date
	 * @return <code>true</code> if it is the last wednesday <code>false</code>
	 *         if it is not
	 */
	public Boolean isLastWednesday(PHOGregorianCalendar date) {
		PHOGregorianCalendar today = new PHOGregorianCalendar();
		// True only for a Wednesday on or before today and fewer than 7 days back. A Wednesday
		// exactly a week ago is false.
		return date.beforeOrSameDay(today) && date.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY
				&& date.intervalTo(Calendar.DAY_OF_MONTH, today) < 7 ? true : false;
	}

	/**
	 * Get the wednesday before today
	 * 
	 * @return The date of last wednesday
	 */
	public PHOGregorianCalendar lastWednesday() {
		PHOGregorianCalendar toReturn = new PHOGregorianCalendar();
		toReturn.goToLastDayOfWeek(Calendar.WEDNESDAY);
		return toReturn;
	}

	/**
	 * Get the instance of this class. If it doesn't exist, call the constructor
	 * 
	 * @return The manager
	 */
	public static PHOMovieManager manager() {
		if (_instance == null)
			_instance = new PHOMovieManager();
		return _instance;
	}

	/**
	 * Add a new listener to get movies
	 * 
	 * @param listener
	 *            The listener
	 */
	public void addMovieListener(PHOMovieListener listener) {
		_listeners.add(listener);
		// A late listener gets the current list immediately, on the calling thread.
		if (_loaded)
			listener.moviesCreated(_movieArr);

	}

	/**
	 * Remove a listener already set
	 * 
	 * @param listener
	 *            The listener
	 */
	public void removeMovieListener(PHOMovieListener listener) {
		if (_listeners.contains(listener))
			_listeners.remove(listener);
	}

	private void fireMoviesCreated() {
		for (PHOMovieListener listener : _listeners) {
			listener.moviesCreated(_movieArr);
		}
	}

	private void fireMovieImageReceived(PHOMovie movie) {
		for (PHOMovieListener listener : _listeners) {
			listener.movieImageReceived(movie);
		}
	}

	private void fireNoResultReceived() {
		for (PHOMovieListener listener : _listeners) {
			listener.movieNoResultFound();
		}
	}
	
	
}
