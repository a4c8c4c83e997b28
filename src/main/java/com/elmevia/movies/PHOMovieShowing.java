package com.elmevia.movies;

import java.util.ArrayList;

/**
 * This class is created to manage all programmation concerning a movie
 *
 */
public class PHOMovieShowing {
	
	public String placeName;
	
	public String placeCity;
	
	public String placeAddress;
	
	/**
	 * The element type is Object, so readers must cast entries.
	 */
	public ArrayList<Object> hours;

}
