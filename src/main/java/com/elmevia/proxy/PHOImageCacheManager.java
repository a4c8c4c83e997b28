/*
 * Keeps a disk cache of bitmaps keyed by url, with the url-to-filename map and the ordered url
 * list saved as JSON strings in preferences. The first lookup loads both, then each lookup decodes
 * the named file from the app's cache directory. Storing writes a JPEG on a new thread and, once
 * the file is closed, records the filename and saves both structures again.
 */
package com.elmevia.proxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.settings.PHOPreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PHOImageCacheManager {
	
	/**
	 * Null until the first lookup, where getFilenameForUrl creates and loads it together with
	 * _orderedKeys.
	 */
	private static HashMap<String, String> _filenameDict;
	private static ArrayList<String> _orderedKeys;
	
	private static final Integer MAX_LENGTH = 50;
	
	private static final String KEYS_PREF_KEY = "imageCacheKeys";
	private static final String DICT_PREF_KEY = "imageCacheDict";
	
	public static Bitmap getImageForUrl(String url) {
		Bitmap bmp = null;
		String filename = getFilenameForUrl(url);
		if (filename != null){
			// A recorded name whose file is gone or can't be decoded gives null from decodeFile,
			// so the caller fetches the image again.
			String filepath = PHOAgendaApplication.getInstance().getCacheDir() + "/" + filename;
			bmp = getBitmapForFilepath(filepath);
		}
		return bmp;
	}
	
	private static Bitmap getBitmapForFilepath(String filepath) {
		return BitmapFactory.decodeFile(filepath);
	}
	
	/**
	 * Synchronized with addFilenameForUrl, since stores run on background threads while lookups
	 * come from the queue.
	 */
	private static synchronized String getFilenameForUrl(String url) {
		if (_filenameDict == null) {
			_filenameDict = new HashMap<String, String>();
			_orderedKeys = new ArrayList<String>();
			loadInfos();
		}
		return _filenameDict.get(url);
	}
	
	@SuppressWarnings("unchecked")
	private static void loadInfos() {
		// A missing preference leaves that structure empty; any parse error resets both to empty.
		try {
			String dictAsJSONStr = PHOPreferenceManager.getStrPreference(DICT_PREF_KEY);
			if (dictAsJSONStr != null) {
				JSONObject dictAsJSON = new JSONObject(dictAsJSONStr);
				_filenameDict = (HashMap<String, String>)PHOJsonInterfacer.jsonToHashMap(dictAsJSON);
			}
			
			String arrAsJSONStr = PHOPreferenceManager.getStrPreference(KEYS_PREF_KEY);
			if (arrAsJSONStr != null) {
				JSONArray arrAsJSON = new JSONArray(arrAsJSONStr);
				_orderedKeys = (ArrayList<String>)PHOJsonInterfacer.jsonToArray(arrAsJSON);
			}
		} catch (Exception e) {
			_filenameDict = new HashMap<String, String>();
			_orderedKeys = new ArrayList<String>();
		}
	}
	
	/**
	 * Both structures are rewritten in full on every add.
	 */
	private static void storeInfos() {
		JSONObject dictAsJSON = PHOJsonInterfacer.hashMapToJson(_filenameDict);
		String dictAsJSONStr = dictAsJSON.toString();
		PHOPreferenceManager.setPreference(DICT_PREF_KEY, dictAsJSONStr);
		
		JSONArray arrAsJSON = PHOJsonInterfacer.arrayListToJson(_orderedKeys);
		String arrAsJSONStr = arrAsJSON.toString();
		PHOPreferenceManager.setPreference(KEYS_PREF_KEY, arrAsJSONStr);
	}
	
	/**
	 * A url stored twice appears twice in _orderedKeys but once in the map, with the newer
	 * filename.
	 */
	private static synchronized void addFilenameForUrl(String filename, String url) {
		_orderedKeys.add(url);
		_filenameDict.put(url, filename);
		storeInfos();
	}
	
	private static String getFilenameForNewFile(String url) {
		// The url's hash keeps apart two images stored in the same millisecond.
		Long currentTimestamp = System.currentTimeMillis();
		// For example a time of 1000 and a hash of 255 give "1000-ff.jpg".
		return currentTimestamp.toString() + "-" + Integer.toHexString(url.hashCode()) + ".jpg";
	}
	
	public static void storeBitmapForUrl(final Bitmap bmp, final String url) {
		if (bmp != null) {
		
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String filename = getFilenameForNewFile(url);
				    FileOutputStream fos;
					try {
						String cacheDir = PHOAgendaApplication.getInstance().getCacheDir().getPath();
						File cacheFile = new File(cacheDir, filename); // Creating file
						fos = new FileOutputStream(cacheFile);
				        // Quality 50 of 100 trades fidelity for smaller files.
				        bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				        fos.close();
				        // Reached only when no exception was thrown, so a write that throws leaves
				        // no entry.
				        addFilenameForUrl(filename, url);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			
			thread.start();
		}
	}
}
