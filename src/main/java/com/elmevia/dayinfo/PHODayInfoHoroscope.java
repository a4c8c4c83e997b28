/*
 * Holds one day's horoscope for a sign: a note and text each for love, work and health, read from
 * nested maps, plus an overall note.
 */
package com.elmevia.dayinfo;

import java.util.HashMap;

public class PHODayInfoHoroscope extends PHODayInfoGeneric {	
	/* Attributes */
	private String sign;
	private String loveDesc;
	private String workDesc;
	private String healthDesc;
	private int note;
	private int loveNote;
	private int workNote;
	private int healthNote;	
	
	/* ============ */
	/* == PUBLIC == */
	/* ============ */
	
	/*
	 * Constructor
	 * dict = {
	 * 			work : {note : 3,
	 * 					text : work_text},
	 * 			love : {note : 3, 
	 * 					text : love_text},
	 * 			health : {note : 3,
	 * 					text : health_text}			
	 *	      }
	 */
	public PHODayInfoHoroscope(String sign, HashMap<String, Object> dict) {
		this.sign = sign;
		
		// Each section must be a map holding an Integer note and a String text; a missing section
		// or other type throws on the cast or unboxing.
		HashMap<String,Object> loveDict = (HashMap<String, Object>) dict.get("love");
		loveNote = (Integer) loveDict.get("note");
		loveDesc = (String) loveDict.get("text");
		
		HashMap<String,Object> workDict= (HashMap<String, Object>) dict.get("work");
		workNote = (Integer) workDict.get("note");
		workDesc = (String) workDict.get("text");
		
		HashMap<String,Object> healthDict = (HashMap<String, Object>) dict.get("health");
		healthNote = (Integer) healthDict.get("note");
		healthDesc = (String) healthDict.get("text");
		
		// The three notes averaged and rounded up: 3, 4 and 4 sum to 11, and 11/3 is about 3.67,
		// so note is 4.
		note = (int) Math.ceil((((float)loveNote + (float)workNote + (float)healthNote)) / (float)3);		
	}
	
	
	public String getSign() {
		return sign;
	}
	
	public int getNote() {
		return note;
	}
	
	public String getLoveDesc() {
		return loveDesc;
	}
	
	public String getWorkDesc() {
		return workDesc;
	}
	
	public String getHealthDesc() {
		return healthDesc;
	}
	
	public int getLoveNote() {
		return loveNote;
	}
	
	public int getWorkNote() {
		return workNote;
	}
	
	public int getHealthNote() {
		return healthNote;
	}
}
