/*
 * Holds one day's weather from a string map: date, temperatures, wind, a combined text description
 * and three pictograms picked by icon name. The pictograms are found as drawable resources by name
 * in the Activity's package and decoded while the object is built. A null map leaves every field
 * but the Activity null.
 */
package com.elmevia.dayinfo;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elmevia.timeutil.PHOGregorianCalendar;

import java.text.ParseException;
import java.util.HashMap;

public class PHODayInfoMeteo extends PHODayInfoGeneric {	
	/* Constants */
	private final String DATE_KEY = "date_controle";
	private final String TEMP_MIN_KEY = "low_temp";
	private final String TEMP_MAX_KEY = "high_temp";
	private final String TEMP_FELT_KEY = "comfort";
	private final String WIND_DIR_KEY = "wind_long";
	private final String WIND_SPEED_KEY = "wind_speed";
	private final String ICON_KEY = "icon_name";
	private final String RAIN_DESC_KEY = "precip";
	private final String SKY_DESC_KEY = "sky";
	private final String TEMP_DESC_KEY = "temp";
	private static final String DAY_PREFIX = "meteo_day_";
	private static final String MONTH_PREFIX = "meteo_month_";
	private static final String DETAIL_PREFIX = "meteo_detail_";
	
	/* Attributes */
	private final Activity _act;
	private PHOGregorianCalendar _date;
	private String _tempMin;
	private String _tempMax;
	private String _tempFelt;	
	private String _windDir;
	private String _windSpeed;
	private String _desc;
	private String _iconName;
	private Bitmap _dayPicto;
	private Bitmap _monthPicto;
	private Bitmap _detailPicto;
	
	/* ============ */
	/* == PUBLIC == */
	/* ============ */
	
	/*
	 * Constructor
	 */
	public PHODayInfoMeteo(HashMap<String, String> dict, Activity act) throws ParseException {
		_act = act;
		
		if(dict != null) {
			_date = new PHOGregorianCalendar();
			// The date is read as ISO 8601 text, and the constructor passes ParseException on to
			// its caller.
			_date.setWithISO8601Str(dict.get(DATE_KEY));
			
			_tempMin = dict.get(TEMP_MIN_KEY);
			_tempMax = dict.get(TEMP_MAX_KEY);
			_tempFelt = dict.get(TEMP_FELT_KEY);
			
			_windDir = dict.get(WIND_DIR_KEY);
			_windSpeed = dict.get(WIND_SPEED_KEY);
			// Present parts are joined in rain, sky, temperature order, each of the first two
			// followed by a newline: rain light and temp mild give light, newline, mild; rain
			// alone gives light and a trailing newline; none gives an empty string.
			_desc = "";
			String rainDesc = dict.get(RAIN_DESC_KEY);
			if(rainDesc != null) {
				_desc += rainDesc;
				_desc += "\n";
			}
			String skyDesc = dict.get(SKY_DESC_KEY);
			if(skyDesc != null) {
				_desc += skyDesc;
				_desc += "\n";
			}
			String tempDesc = dict.get(TEMP_DESC_KEY);
			if(tempDesc != null)
				_desc += tempDesc;			

			
			_iconName = dict.get(ICON_KEY);
			// Names are drawable/ plus a prefix plus the icon name, e.g. icon sun gives
			// drawable/meteo_day_sun, drawable/meteo_month_sun and drawable/meteo_detail_sun.
			String drawableUri = "drawable/";
			int imageResource;
			Resources res = _act.getResources();
			
			 // Day pictogram			 
			 String uri = drawableUri + DAY_PREFIX + _iconName;
			 // getIdentifier returns 0 when no drawable has that name in the Activity's package.
			 imageResource = res.getIdentifier(uri, null, _act.getPackageName());
			 _dayPicto = BitmapFactory.decodeResource(_act.getResources(), imageResource);
			 
			 // Month pictogram			 
			 uri = drawableUri + MONTH_PREFIX + _iconName;
			 imageResource = res.getIdentifier(uri, null, _act.getPackageName());
			 _monthPicto = BitmapFactory.decodeResource(_act.getResources(), imageResource);
			 
			// Detail pictogram			 
			 uri = drawableUri + DETAIL_PREFIX + _iconName;
			 imageResource = res.getIdentifier(uri, null, _act.getPackageName());
			 _detailPicto = BitmapFactory.decodeResource(_act.getResources(), imageResource);
		}
	}
	
	public PHOGregorianCalendar getDate() {
		return _date;
	}
	
	public String getTempMin() {
		return _tempMin;
	}
	
	public String getTempMax() {
		return _tempMax;
	}
	
	public String getTempFelt() {
		return _tempFelt;
	}
	
	public String getWindDir() {
		return _windDir;
	}
	
	public String getWindSpeed() {
		return _windSpeed;
	}
	
	public String getDesc() {
		return _desc;
	}
	
	public Bitmap getMonthBmp() {
		return _monthPicto;
	}
	
	public Bitmap getDayBmp() {
		return _dayPicto;
	}
	
	public Bitmap getDetailBmp() {
		return _detailPicto;
	}
}
