package com.elmevia.movies;

import android.graphics.Bitmap;

import com.elmevia.proxy.PHOProxyManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * This class holds all data concerning a movie
 *
 */
public class PHOMovie {

	private static final String TITLE_KEY = "nomEve";
	private static final String DESC_KEY = "textDesc";
	private static final String URL_KEY = "urlPhoto";
	private static final String DURATION_KEY = "dureeeve";
	
	/**
	 * Name of the movie
	 */
	public String name;
	/**
	 * The description of the movie
	 */
	public String description;
	/**
	 * The duration of the movie
	 */
	public Integer duration;
	/**
	 * The url of the movie picture
	 */
	public String urlPhoto;
	/**
	 * The bitmap of the movie
	 */
	public Bitmap img;
	/**
	 * The id of the movie. As it's really specific to this app, it's set by the
	 * manager
	 * 
	 */
	public Long id;

	/**
	 * The programmation list
	 */
	public ArrayList<PHOMovieShowing> programmation;
	
	/**
	 * Creates a movie with data
	 * 
	 * @param dict
	 *            The data to set
	 */
	public PHOMovie(HashMap<String, String> dict) {
		
		// Keys missing from dict leave these fields null. id stays null until
		// PHOMovieManager.addMovie assigns it.
		this.name = dict.get(TITLE_KEY);
		this.description = dict.get(DESC_KEY);
		this.urlPhoto = dict.get(URL_KEY);
	}

	/**
	 * Ask PROXY MANAGER  to get the new image
	 */
	public void reloadImage() {
		// addMovie calls this right after setting id, so the download is requested with the
		// movie's list position as its id.
		PHOProxyManager.downloadImageForMovie(urlPhoto, id);
	}
}
