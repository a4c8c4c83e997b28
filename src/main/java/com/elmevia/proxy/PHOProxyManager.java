/*
 * Builds signed JSON requests for a partner web service and plain GETs for two holiday endpoints,
 * runs each on a background AsyncTask, and routes the answers back on the UI thread. Each ask
 * method creates one PHOAsynchronousProxy tagged with a callback constant. The task fetches and
 * buffers the body, then onPostExecute switches on that tag to the matching received method.
 * Holiday answers go to the static list of registered JSON listeners. Weather, events, moods and
 * movies go to their singleton managers, and the last three also get a not-received call on
 * failure. Image downloads are handed to three static queues, one per content type.
 */
package com.elmevia.proxy;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.elmevia.city.PHOCityEventManager;
import com.elmevia.city.PHOCityMoodManager;
import com.elmevia.dayinfo.PHOMeteoManager;
import com.elmevia.movies.PHOMovieManager;
import com.elmevia.stringutil.PHOSHA1Encoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that will call the WebService.
 *
 */
public class PHOProxyManager {
	/**
	 * Base for the two holiday endpoints, which are fetched with a plain GET and carry no params
	 * or signature.
	 */
	private static final String URL_BASE_JSON = "http://smartagenda.cityvox.com/";
	/**
	 * Single endpoint for every signed request; the kind of request travels inside the JSON, not
	 * in the path.
	 */
	private static final String URL_BASE_CITYVOX = "http://wsc.cityvox.fr/guide_marseille/WebServiceJSON";
	// GET PARAMETERS
	private static final String PARAM_JSON_REQ = "?jsonrequest=";
	/**
	 * Top-level keys of the request object built by getJSONStr; JSON_REQUEST is also the key read
	 * back from the response by getDataFromJSON and moviesReceived.
	 */
	private static final String JSON_PARAM = "params";
	private static final String JSON_REQUEST = "request";
	private static final String PARAM_ID_PARTNER = "&idPartner=";
	private static final String PARAM_SIGNATURE = "&signature=";
	/**
	 * Keys placed in the params object; each ask method sends only the subset its request needs.
	 */
	private static final String PARAM_ID_CITY = "idVil";
	private static final String PARAM_CPT_SMART = "compteSmartAgenda";
	private static final String PARAM_WIDTH = "width";
	private static final String PARAM_HEIGHT = "height";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_MOVIES_LATITUDE = "wgsLat";
	private static final String PARAM_MOVIES_LONGITUDE = "wgsLon";
	private static final String PARAM_MOVIES_RADIUS = "rayon";
	private static final String PARAM_MOVIE_OPTION = "option";
	// REQUESTS IDENTIFIERS
	private static final String URL_HOLIDAY = URL_BASE_JSON + "jours-feries";
	private static final String URL_SCHOOL_HOLIDAY = URL_BASE_JSON + "vacances-scolaires";
	/**
	 * Request identifiers sent as the value of JSON_REQUEST; they are part of the signed string,
	 * so changing one changes the signature.
	 */
	private static final String METEO_ID = "Meteo/getPrevisionMeteo";
	private static final String CITY_EVT_ID = "EveSmartAgenda/getEves";
	private static final String CITY_MOOD_ID = "EveSmartAgenda/getEnvies";
	private static final String MOVIE_ID = "Cinema/getFilms";
	// GET PARAMETERS VALUES
	private static final String HASH_KEY = "YOUR_HASH_KEY";
	/**
	 * Appended in clear to every signed URL, whereas HASH_KEY is only ever fed to the hash and
	 * never sent.
	 */
	private static final String ID_PARTNER_VAL = "YOUR_PARTNER_ID";
	private static final String CPT_SMART_VAL = "YOUR_SMART_AGENDA_ACCOUNT";
	private static final String PARAM_MOVIE_OPTION_VALUE = "SS";
	
	// Types of response.
	private static final int HOLIDAYS_CALLBACK = 0;
	/**
	 * Tags passed to PHOAsynchronousProxy and switched on by onPostExecute; they must stay
	 * distinct, and a tag with no case there is dropped by the default branch.
	 */
	private static final int SCHOOL_HOLIDAYS_CALLBACK = 1;
	private static final int METEO_CALLBACK = 2;
	private static final int CITY_EVENT_CALLBACK = 3;
	private static final int CITY_MOOD_CALLBACK = 4;
	private static final int MOVIES_CALLBACK = 5;
	
	/**
	 * One queue per image kind, created when the class loads and shared by every caller; the
	 * download methods below only enqueue into them.
	 */
	private static PHOCityEvtMoodImgDownloadQueue _cityEvtImgQueue = new PHOCityEvtMoodImgDownloadQueue(PHOCityEvtMoodImgDownloadQueue.PHOImageType.PHOCityEvent);
	private static PHOCityEvtMoodImgDownloadQueue _cityMoodImgQueue = new PHOCityEvtMoodImgDownloadQueue(PHOCityEvtMoodImgDownloadQueue.PHOImageType.PHOCityMood);
	private static PHOCityEvtMoodImgDownloadQueue _movieImgQueue = new PHOCityEvtMoodImgDownloadQueue(PHOCityEvtMoodImgDownloadQueue.PHOImageType.PHOMovie);
	
	// Internal classes
	private class PHOAsynchronousProxy extends AsyncTask<HttpRequestBase,Void, ArrayList<HttpResponse>> {
		/**
		 * Fixed at construction; it picks both the received method for the responses and the
		 * not-received method the Handler calls.
		 */
		private int _callBack;
		
		public PHOAsynchronousProxy(int callBack) {
			_callBack = callBack;
		}

		/**
		 * Runs each request given to execute in turn, each with its own client, and returns the
		 * responses that arrived. An unreachable host drops only that request. Any other exception
		 * aborts the rest of the batch and returns null, so onPostExecute does nothing. Both cases
		 * also post a message to the Handler.
		 */
		@Override
		protected ArrayList<HttpResponse> doInBackground(HttpRequestBase... params) {
			ArrayList<HttpResponse> toReturn = new ArrayList<HttpResponse>();
			for (HttpRequestBase request: params) {
				try {
					// A fresh client per request, shut down once its response is buffered, so the
					// connection is released within the same loop iteration.
					HttpClient httpclient = new DefaultHttpClient();
					
					// Execute HTTP Get Request
					HttpResponse response = httpclient.execute(request);
					// The body is read here, off the main thread, and the connection let go.
					if (response.getEntity() != null) {
						// Buffering copies the whole body into memory and must come before the
						// shutdown below closes the connection; otherwise the received methods
						// would read from a closed stream.
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
					}
					httpclient.getConnectionManager().shutdown();
					// The status code is never checked, so an error status still counts as success
					// here and is left to the JSON parsing in the received methods.
					toReturn.add(response);
				}
				catch (HttpHostConnectException ex) {
					// A host that cannot be reached skips this request, and the failure is
					// reported to the UI thread as for any other.
					_handler.sendEmptyMessage(0);
					// No return here: the loop moves on, so a batch can end with fewer responses
					// than requests, or none, and onPostExecute then calls nothing.
					ex.printStackTrace();
				}
				catch (Exception e) {
					// Sending the message to the UI thread to report the failure.
					_handler.sendEmptyMessage(0);
					
					e.printStackTrace();
					// Returning null makes onPostExecute skip dispatch entirely, so the Handler
					// message is the only notice of this failure.
					return null;
				}
			}
				
			// We're ok.
			return toReturn;
		}

		/**
		 * Runs on the UI thread, so listeners and managers are always called there. Each response
		 * is dispatched separately; every ask method queues a single request, so there is at most
		 * one.
		 */
		@Override
		protected void onPostExecute(ArrayList<HttpResponse> result) {
			// Null means a failure already reported through the Handler.
			if (result != null) {
				switch (_callBack) {
				case HOLIDAYS_CALLBACK:
					for (HttpResponse response: result) {
						PHOProxyManager.holidaysReceived(response);
					}
					break;
				case SCHOOL_HOLIDAYS_CALLBACK:
					for (HttpResponse response: result) {
						PHOProxyManager.schoolHolidaysReceived(response);
					}
					break;
				case METEO_CALLBACK:
					for (HttpResponse response: result) {
						PHOProxyManager.meteoReceived(response);
					}
					break;
				case CITY_EVENT_CALLBACK:
					for (HttpResponse response: result) {
						PHOProxyManager.cityEvtsReceived(response);
					}
					break;
				case CITY_MOOD_CALLBACK:
					for (HttpResponse response: result) {
						PHOProxyManager.cityMoodsReceived(response);
					}
					break;
				case MOVIES_CALLBACK:
					for (HttpResponse response: result) {
						PHOProxyManager.moviesReceived(response);
					}
					break;
				default:
					break;
				}
			}
		}
		
		/**
		 * Created with the task, so it binds to the Looper of the thread calling an ask method,
		 * which must have one. The message content is ignored; only _callBack matters, and holiday
		 * and weather tags have no branch.
		 */
		private Handler _handler = new Handler() {
					
			@Override
			public void handleMessage(Message msg) {
				if (_callBack == CITY_EVENT_CALLBACK) {
					cityEvtsNotReceived();
				}
				else if (_callBack == CITY_MOOD_CALLBACK) {
					cityMoodsNotReceived();
				}
				else if (_callBack == MOVIES_CALLBACK) {
					moviesNotReceived();
				}
			}
		};
		
	}
	
	// List of PHOProxyJsonListener
	private static ArrayList<PHOProxyListeners.PHOProxyJsonListener> _jsonListeners = new ArrayList<PHOProxyListeners.PHOProxyJsonListener>();
	
	//
	// Methods to ask WebService
	//
	
	/**
	 * Public method, calls the AsyncTask that will get all the 
	 * Holidays Days of the year (Jours Feries)
	 */
	public static HttpRequestBase askHolidays() {
		HttpRequestBase request;
		request = new HttpGet(URL_HOLIDAY);
		
		// An instance is needed only because PHOAsynchronousProxy is an inner class; the manager
		// holds no instance state of its own.
		PHOProxyManager manager = new PHOProxyManager();
		PHOAsynchronousProxy proxy = manager.new PHOAsynchronousProxy(HOLIDAYS_CALLBACK);
		
		proxy.execute(request);
		
		// The request is returned after the task is queued, so it may already be running or done
		// when the caller gets it.
		return request;
	}
	
	/**
	 * Method called when the Holidays request is completed. 
	 * <p>
	 * We call the listeners to tell them that they can handle the 
	 * response.
	 */
	private static void holidaysReceived(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				String responseBody = EntityUtils.toString(entity);
				// This endpoint answers a JSON array, while the school holiday one answers an
				// object, so each method builds its own type.
				JSONArray jsonHolidaysArr = new JSONArray(responseBody);
				// Listeners are called in registration order; one that adds or removes a listener
				// from inside this call makes the loop throw ConcurrentModificationException.
				for (PHOProxyListeners.PHOProxyJsonListener listener: _jsonListeners) {
					listener.holidayReceived(jsonHolidaysArr);
				}
			    
			} catch (ParseException e) {
				// On any parse failure no listener is called, so listeners get no error notice for
				// holidays.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Public method, calls the AsyncTask that will get the 
	 * School Holidays (Vacances Scolaires)
	 */
	public static HttpRequestBase askSchoolHolidays() {
		HttpRequestBase request;
		request = new HttpGet(URL_SCHOOL_HOLIDAY);
		
		PHOProxyManager manager = new PHOProxyManager();
		PHOAsynchronousProxy proxy = manager.new PHOAsynchronousProxy(SCHOOL_HOLIDAYS_CALLBACK);
		
		proxy.execute(request);
		
		return request;
	}
	
	/**
	 * Method called when the School Holidays request is completed. 
	 * <p>
	 * We call the listeners to tell them that they can handle the 
	 * response.
	 */
	private static void schoolHolidaysReceived(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				String responseBody = EntityUtils.toString(entity);
				JSONObject jsonSchoolHolidaysDict = new JSONObject(responseBody);
				for (PHOProxyListeners.PHOProxyJsonListener listener: _jsonListeners) {
					listener.schoolHolidayReceived(jsonSchoolHolidaysDict);
				}
			    
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Public method, calls the AsyncTask that will get the 
	 * weather forecast for the following days.
	 * @param codeInsee Code Insee of the city we want the weather forecast.
	 * @return HttpRequestBase of the asked request.
	 */
	public static HttpRequestBase askMeteo(String codeInsee) {
		// The INSEE code is the only param. For a code c the signed string is a one-element array
		// such as [{"params":{"idVil":c},"request":"Meteo/getPrevisionMeteo"}], with key order
		// left to the map.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_ID_CITY, codeInsee);
		
	    String jsonStringReq = getJSONStr(params, METEO_ID);
	    
		// The signature is the SHA1 of the key followed by the JSON request.
		String key = HASH_KEY + jsonStringReq;
		// The hash covers the unencoded JSON exactly as serialized once above; that same string is
		// then encoded, so serializing it a second time could reorder keys and make the signature
		// disagree with the sent request.
		String hashedKey = PHOSHA1Encoder.SHA1(key);
		
		// Build the URL from the encoded request, the partner and the signature.
		HttpRequestBase request;
		try {
			// UTF-8 is supported on every Java platform, so the catch below is not expected to
			// run; if it did, no task starts and null is returned.
			String encodedReq = URLEncoder.encode(jsonStringReq,"UTF-8");
			// Gives base?jsonrequest=encoded&idPartner=id&signature=hash; only the JSON is
			// URL-encoded, the partner id and hash are appended as they are.
			String urlString = URL_BASE_CITYVOX + PARAM_JSON_REQ + encodedReq + PARAM_ID_PARTNER + ID_PARTNER_VAL + PARAM_SIGNATURE + hashedKey;
			request = new HttpGet(urlString);
			
			PHOProxyManager manager = new PHOProxyManager();
			PHOAsynchronousProxy proxy = manager.new PHOAsynchronousProxy(METEO_CALLBACK);
			
			proxy.execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	/**
	 * Method called when the Meteo request is completed. 
	 * <p>
	 * We call the manager to tell it that we have a response.
	 */
	private static void meteoReceived(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				ArrayList<HashMap<String, String>> resultArr = getDataFromJSON(EntityUtils.toString(entity));
				if (resultArr != null) {
					// Only a non-null data list reaches the manager; a missing level or any
					// exception, bad casts included, leaves the manager uncalled.
					PHOMeteoManager.manager().meteoReceived(resultArr);
				}
			    
			} catch (Exception e) {
				// Errors are silently ignored.
			}
		}
	}
	
	/**
	 * Public method, calls the AsyncTask that will get the 
	 * all the proche city events.
	 * @return HttpRequestBase of the asked request.
	 */
	public static HttpRequestBase askCityEvents() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Width and height go as strings while limit goes as an Integer, so they keep different
		// types in the map given to the serializer.
		params.put(PARAM_WIDTH, "400");
		params.put(PARAM_HEIGHT, "400");
		params.put(PARAM_LIMIT, 25);
		params.put(PARAM_CPT_SMART, CPT_SMART_VAL);
		
	    // Same params as askCityMoods; the two requests differ only in their identifier and
	    // callback tag.
	    String jsonStringReq = getJSONStr(params, CITY_EVT_ID);
	    
		// The signature is the SHA1 of the key followed by the JSON request.
		String key = HASH_KEY + jsonStringReq;
		String hashedKey = PHOSHA1Encoder.SHA1(key);
		
		// Build the URL from the encoded request, the partner and the signature.
		HttpRequestBase request;
		try {
			String encodedReq = URLEncoder.encode(jsonStringReq,"UTF-8");
			String urlString = URL_BASE_CITYVOX + PARAM_JSON_REQ + encodedReq + PARAM_ID_PARTNER + ID_PARTNER_VAL + PARAM_SIGNATURE + hashedKey;
			request = new HttpGet(urlString);
			
			PHOProxyManager manager = new PHOProxyManager();
			PHOAsynchronousProxy proxy = manager.new PHOAsynchronousProxy(CITY_EVENT_CALLBACK);
			
			proxy.execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	/**
	 * Walks the response shape [{"request":{"answer":{"data":[...]}}}] and returns the data list,
	 * or null as soon as the array is empty or a level is absent. A level of another type throws
	 * ClassCastException, which is not among the exceptions the event and mood handlers catch.
	 */
	private static ArrayList<HashMap<String, String>> getDataFromJSON(String data) throws JSONException {
		JSONArray jsonArray = new JSONArray(data);
		ArrayList<Object> resultArrayWS = (ArrayList<Object>)PHOJsonInterfacer.jsonToArray(jsonArray);
		if (resultArrayWS != null && resultArrayWS.size() > 0) {
			// Only the first element is read; any further objects in the array are ignored.
			HashMap<String, Object> mainDict = (HashMap<String, Object>)resultArrayWS.get(0);
			if (mainDict != null) {
				// We have our request dictionary.
				HashMap<String, Object> requestDict = (HashMap<String, Object>)mainDict.get(JSON_REQUEST);
				if (requestDict != null) {
					HashMap<String, Object> answerDict = (HashMap<String, Object>)requestDict.get("answer");
					if (answerDict != null) {
						return (ArrayList<HashMap<String, String>>)answerDict.get("data");
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Method called when the CityEvent request is completed. 
	 * <p>
	 * We call the manager to tell it that we have a response.
	 */
	private static void cityEvtsReceived(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				String responseBody = EntityUtils.toString(entity);
				ArrayList<HashMap<String, String>> resultArr = getDataFromJSON(responseBody);
				
				if (resultArr != null) {
					// The early return leaves the not-received call below for the failing paths:
					// no entity, a null data list, or a caught exception.
					PHOCityEventManager.manager().cityEvtsReceived(resultArr);
					return;
				}
			    
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		PHOCityEventManager.manager().cityEvtsNotReceived();
	}
	
	/**
	 *  Method called when the CityEvent request ends on an error.
	 */
	private static void cityEvtsNotReceived() {
		// Handler path, reached when no response came back at all, as opposed to
		// cityEvtsReceived's own failure call for a bad body.
		PHOCityEventManager.manager().cityEvtsNotReceived();
	}
	
	/**
	 * Downloads the image of the CityEvent.
	 * <p>
	 * The file is downloaded in an asynchronous queue.
	 * @param url Url of the image
	 * @param idCityEvent Identifier of the cityEvent, to save the file correctly.
	 */
	public static void downloadImageForCityEvt(String url, Long idCityEvent) {
		// Returns at once; the id travels with the url so the queue can store the file for that
		// event.
		_cityEvtImgQueue.add(url, idCityEvent);
	}
	
	/**
	 * Public method, calls the AsyncTask that will get the 
	 * all the proche city moods.
	 * @return HttpRequestBase of the asked request.
	 */
	public static HttpRequestBase askCityMoods() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_WIDTH, "400");
		params.put(PARAM_HEIGHT, "400");
		params.put(PARAM_LIMIT, 25);
		params.put(PARAM_CPT_SMART, CPT_SMART_VAL);
		
	    String jsonStringReq = getJSONStr(params, CITY_MOOD_ID);
	    
		// The signature is the SHA1 of the key followed by the JSON request.
		String key = HASH_KEY + jsonStringReq;
		String hashedKey = PHOSHA1Encoder.SHA1(key);
		
		// Build the URL from the encoded request, the partner and the signature.
		HttpRequestBase request;
		try {
			String encodedReq = URLEncoder.encode(jsonStringReq,"UTF-8");
			String urlString = URL_BASE_CITYVOX + PARAM_JSON_REQ + encodedReq + PARAM_ID_PARTNER + ID_PARTNER_VAL + PARAM_SIGNATURE + hashedKey;
			request = new HttpGet(urlString);
			
			PHOProxyManager manager = new PHOProxyManager();
			PHOAsynchronousProxy proxy = manager.new PHOAsynchronousProxy(CITY_MOOD_CALLBACK);
			
			proxy.execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	/**
	 * Method called when the CityMood request is completed. 
	 * <p>
	 * We call the manager to tell it that we have a response.
	 */
	private static void cityMoodsReceived(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				String responseBody = EntityUtils.toString(entity);
				ArrayList<HashMap<String, String>> resultArr = getDataFromJSON(responseBody);
				
				if (resultArr != null) {
					// Same flow as events: success returns early, every other path ends in
					// cityMoodsNotReceived.
					PHOCityMoodManager.manager().cityMoodsReceived(resultArr);
					return;
				}
			    
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		PHOCityMoodManager.manager().cityMoodsNotReceived();
	}
	
	/**
	 *  Method called when the CityMood request ends on an error.
	 */
	private static void cityMoodsNotReceived() {
		// Handler path for a mood request that produced no response.
		PHOCityMoodManager.manager().cityMoodsNotReceived();
	}
	
	/**
	 * Downloads the image of the CityMood.
	 * <p>
	 * The file is downloaded in an asynchronous queue.
	 * @param url Url of the image
	 * @param idCityMood Identifier of the cityMood, to save the file correctly.
	 */
	public static void downloadImageForCityMood(String url, Long idCityMood) {
		_cityMoodImgQueue.add(url, idCityMood);
	}
	
	/**
	 * Replaces a null latitude or longitude with the text "null", so the params never hold a Java
	 * null. Example: radius "5" with no location sends wgsLat "null", wgsLon "null", rayon "5";
	 * radius "0" or null sends neither, leaving idVil alone.
	 */
	public static HttpRequestBase askMovies(String codeInsee, String radius, String longitude, String latitude) {
		if (latitude == null) {
			latitude = new String("null");
		}
		else {
			latitude = new String(latitude);
		}
		if (longitude == null) {
			longitude = new String("null");
		}
		else {
			longitude = new String(longitude);
		}
		
	    HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_WIDTH, "480");
		params.put(PARAM_HEIGHT, "700");
		
		// We only send radius and location if the radius is different from 0,
		// which means a city-centred request.
		if (radius != null && !radius.equals("0")) {
			params.put(PARAM_MOVIES_LATITUDE, latitude);
			params.put(PARAM_MOVIES_LONGITUDE, longitude);
			params.put(PARAM_MOVIES_RADIUS, radius);
		}
		
		params.put(PARAM_LIMIT, 25);
		params.put(PARAM_ID_CITY, codeInsee);
		// Only this request adds the option key, and it asks for 480 by 700 images instead of the
		// 400 square used by events and moods.
		params.put(PARAM_MOVIE_OPTION, PARAM_MOVIE_OPTION_VALUE);
		params.put(PARAM_CPT_SMART, CPT_SMART_VAL);
		
	    String jsonStringReq = getJSONStr(params, MOVIE_ID);
	    
	    // The signature is the SHA1 of the key followed by the JSON request.
		String key = HASH_KEY + jsonStringReq;
		String hashedKey = PHOSHA1Encoder.SHA1(key);
		
		// Build the URL from the encoded request, the partner and the signature.
		HttpRequestBase request;
		try {
			String encodedReq = URLEncoder.encode(jsonStringReq,"UTF-8");
			String urlString = URL_BASE_CITYVOX + PARAM_JSON_REQ + encodedReq + PARAM_ID_PARTNER + ID_PARTNER_VAL + PARAM_SIGNATURE + hashedKey;
			request = new HttpGet(urlString);
			
			PHOProxyManager manager = new PHOProxyManager();
			PHOAsynchronousProxy proxy = manager.new PHOAsynchronousProxy(MOVIES_CALLBACK);
			
			proxy.execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	/**
	 * Method called when the Movie request is completed. 
	 * <p>
	 * We call the manager to tell it that we have a response.
	 */
	private static void moviesReceived(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				String responseBody = EntityUtils.toString(entity);
				JSONArray jsonArray = new JSONArray(responseBody);
				ArrayList<Object> resultArrayWS = (ArrayList<Object>)PHOJsonInterfacer.jsonToArray(jsonArray);
				if (resultArrayWS != null && resultArrayWS.size() > 0) {
					// Same walk as getDataFromJSON down to answer, repeated here because movies
					// nest one level deeper.
					HashMap<String, Object> mainDict = (HashMap<String, Object>)resultArrayWS.get(0);
					if (mainDict != null) {
						// We have our request dictionary.
						HashMap<String, Object> requestDict = (HashMap<String, Object>)mainDict.get(JSON_REQUEST);
						if (requestDict != null) {
							HashMap<String, Object> answerDict = (HashMap<String, Object>)requestDict.get("answer");
							if (answerDict != null) {
								// Here data is an object holding a results list, not a list
								// itself; an answer without data counts as an empty search and
								// goes to moviesNoResultReceived, not the failure path.
								HashMap<String, Object> dataDict = (HashMap<String, Object>)answerDict.get("data");
								if (dataDict == null) {
									PHOMovieManager.manager().moviesNoResultReceived();
									return;
								}
								ArrayList<HashMap<String, String>> resultArr = (ArrayList<HashMap<String, String>>)dataDict.get("results");
								
								// A data object without results falls through to
								// moviesNotReceived, as do missing upper levels and caught
								// exceptions.
								if (resultArr != null) {
									PHOMovieManager.manager().moviesReceived(resultArr);
									return;
								}
							}
						}
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		PHOMovieManager.manager().moviesNotReceived();
	}
	
	/**
	 *  Method called when the Movie request ends on an error.
	 */
	private static void moviesNotReceived() {
		// Handler path for a movie request that produced no response.
		PHOMovieManager.manager().moviesNotReceived();
	}
	
	/**
	 * Downloads the image of the Movie.
	 * <p>
	 * The file is downloaded in an asynchronous queue.
	 * @param url Url of the image
	 * @param idMovie Identifier of the movie, to save the file correctly.
	 */
	public static void downloadImageForMovie(String url, Long idMovie) {
		// Returns at once; the movie id goes with the url so the downloaded file can be stored for
		// that movie.
		_movieImgQueue.add(url, idMovie);
	}
	
	//
	// JSON helper method
	//
	
	private static String getJSONStr(HashMap<String, Object> params, String request) {
		// Wraps params and the request id in one object inside a one-element array, the same
		// array-of-one-object shape that getDataFromJSON reads back.
		HashMap<String, Object> jsonDict = new HashMap<String, Object>();
	    jsonDict.put(JSON_PARAM, params);
	    jsonDict.put(JSON_REQUEST, request);
	    
	    ArrayList<HashMap<String, Object>> arrayToSerialize = new ArrayList<HashMap<String,Object>>();
	    arrayToSerialize.add(jsonDict);
	    JSONArray json = PHOJsonInterfacer.arrayListToJson(arrayToSerialize);
	    // The returned string is both signed and sent, so each ask method must use this single
	    // result for both.
	    return json.toString();
	}
	
	/**
	 * Adds a listener to the HTTP request for JSON requests.
	 * <p>
	 * The listener can then handle the request.
	 * @param listener Listener to be added.
	 */
	public static void addProxyListener(PHOProxyListeners.PHOProxyJsonListener listener) {
		// No duplicate check: a listener added twice is called twice per response, and one
		// removeProxyListener call drops only the first copy.
		_jsonListeners.add(listener);
	}
	
	/**
	 * Removes a listener to the HTTP request for JSON requests.
	 * @param listener Listener to be removed.
	 */
	public static void removeProxyListener(PHOProxyListeners.PHOProxyJsonListener listener) {
		_jsonListeners.remove(listener);
	}
}
