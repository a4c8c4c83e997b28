package com.elmevia.agenda;

import android.app.Application;

/**
 * This is the main android application class. For now it only instantiates and
 * provides access to the application context.
 */
public class PHOAgendaApplication extends Application {

	
	/**
	 * The singleton instance.
	 */
	private static PHOAgendaApplication instance;
	
	
	/**
	 * To start measurement functioning for Flurry API
	 */
	public static String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";

	/**
	 * this is called when the app is starting :) ...
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set only here, so getInstance returns null until the application has been created.
		instance = this;
	}


	
	public static PHOAgendaApplication getInstance() {
		return instance;
	}
	}
