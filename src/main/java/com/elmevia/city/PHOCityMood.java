/*
 * Holds one city mood built from a map of string fields, and asks the proxy to download its
 * picture by URL and id.
 */
package com.elmevia.city;

import android.graphics.Bitmap;

import com.elmevia.proxy.PHOProxyManager;

import java.util.HashMap;

public class PHOCityMood {
	private static String ID_KEY = "id";
	private static String PUBLISHED_KEY = "published";
	private static String TITLE_KEY = "title";
	private static String IMG_KEY = "photo_path_cit";
	private static String LINK_KEY = "link";
	private static String NOTE_KEY = "note";
	private static String OWNER_KEY = "owner";
	private static String BEGIN_KEY = "startdate";
	private static String END_KEY = "enddate";
	
	public Long id;
	public String title;
	public String note;
	public String link;
	public String imgUrl;
	public Boolean published;
	/**
	 * Stays null until the manager stores the downloaded bitmap in imageReceivedForId.
	 */
	public Bitmap img;
	
	public PHOCityMood(HashMap<String,String> dict) {
		// The map must hold a numeric id and a published value, or construction throws; published
		// is true only when that value is exactly "1".
		id = Long.parseLong(dict.get(ID_KEY));
		title = dict.get(TITLE_KEY);
		note = dict.get(NOTE_KEY);
		link = dict.get(LINK_KEY);
		String pub = dict.get(PUBLISHED_KEY);
		
		if(pub.equals("1")) {
			published = true;
		} else {
			published = false;
		}
		
		imgUrl = dict.get(IMG_KEY);
	}
	
	public void reloadImage() {
		PHOProxyManager.downloadImageForCityMood(imgUrl, id);
	}
}
