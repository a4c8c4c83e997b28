/*
 * Base for day entries: a title and the key it is read under.
 */
package com.elmevia.dayinfo;

public class PHODayInfoGeneric {
	/* Keys */
	protected final String TITLE_KEY = "title";
	
	/* Attributes */
	public String title;
}
