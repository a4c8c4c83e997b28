/*
 * Converts between org.json values and plain HashMap and ArrayList trees, recursing through nested
 * objects and arrays in both directions. Only values whose class is exactly JSONObject, JSONArray,
 * HashMap or ArrayList are converted; other values pass through unchanged, and entries that fail
 * to read or write are printed and skipped.
 */
package com.elmevia.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PHOJsonInterfacer {
	
	@SuppressWarnings("unchecked")
	public static ArrayList<? extends Object> jsonToArray(JSONArray jsonArr) {
		ArrayList<Object> arr = new ArrayList<Object>();
		
		// A null array gives an empty list rather than null.
		if (jsonArr != null) {
			int len = jsonArr.length();
			for (int i = 0;i < len; i++){
			   try {
				   Object obj = jsonArr.get(i);
				   arr.add(unserialize(obj));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
			return arr;
		}
		
		return arr;
	}
    
    @SuppressWarnings("unchecked")
	public static HashMap<String, ? extends Object> jsonToHashMap(JSONObject jsonObj){	
    	
    	HashMap<String, Object> dict = new HashMap<String, Object>();
    	
		// jsonObj must not be null, unlike the array in jsonToArray.
		Iterator<String> keys = jsonObj.keys();
		while( keys.hasNext() ) {
		    String key = keys.next();
		    
		    try {
		    	Object value = jsonObj.get(key);
		    	value = unserialize(value);
		    	dict.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dict;
	}
    
    public static Object unserialize(Object o) {
    	// Exact class comparison, so subclasses are returned unconverted; o must not be null.
    	if (o.getClass().equals(JSONObject.class)) {
    		o = PHOJsonInterfacer.jsonToHashMap((JSONObject)o);
    		 
    	} else if (o.getClass().equals(JSONArray.class)) {
    		o = PHOJsonInterfacer.jsonToArray((JSONArray)o);
    	}
    	return o;
    }
    
    /**
     * A null map gives null rather than an empty object; keys become strings through toString, so
     * two keys with the same text leave only the later one in iteration order.
     */
    public static JSONObject hashMapToJson(HashMap<?, ?> dict ) {
    	JSONObject jsonObj = null;
    	if (dict != null) {
    		jsonObj = new JSONObject();
    		Set<?> keySet = dict.keySet();
    		if (keySet != null) {
    			Iterator<?> iter = keySet.iterator();
    			while(iter.hasNext()) {
    				Object key = iter.next();
    				
    				Object obj = serialize(dict.get(key));
    				
    				try {
						jsonObj.put(key.toString(), obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			}
    		}    		
    	}
    	
    	return jsonObj;
    }
    
    /**
     * A null list gives null.
     */
    public static JSONArray arrayListToJson(ArrayList<?> arr) {
    	JSONArray jsonArr = null;
    	if (arr != null) {
    		jsonArr = new JSONArray();
    		Iterator<?> iter = arr.iterator();
			while(iter.hasNext()) {
				Object obj = iter.next();
				jsonArr.put(serialize(obj));
			}
    	}
    	return jsonArr;
    }
    
    public static Object serialize(Object o) {
    	// Subclasses such as LinkedHashMap pass through unconverted; o must not be null.
    	if (o.getClass().equals(HashMap.class)) {
    		o = hashMapToJson((HashMap<?, ?>)o);
    	} else if (o.getClass().equals(ArrayList.class)) {
    		o = arrayListToJson((ArrayList<?>)o);
    	}
    	return o;
    }
}
