/*
 * Holds listener interfaces; the one shown receives school holidays as a JSON object and holidays
 * as a JSON array.
 */
package com.elmevia.proxy;

import java.util.EventListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PHOProxyListeners {

	public interface PHOProxyJsonListener extends EventListener {
		
		public void schoolHolidayReceived(JSONObject schoolHolidays);
		public void holidayReceived(JSONArray holidays);
	}
}
