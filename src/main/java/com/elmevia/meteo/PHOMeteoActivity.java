/*
 * Shows the weather details for one day, picked by a serialized "date" extra, above a list of
 * every forecast day held by the meteo manager. onCreate looks the day up, finds where it sits in
 * the manager's sorted list so the adapter can highlight that row, and then fills the detail views
 * through updateFields. Tapping a row swaps the shown day, writes it back as the shared calendar
 * selection and moves the highlight. When the extra is missing or no forecast matches, the list
 * and detail views are never set up and only the analytics event is logged.
 */
package com.elmevia.meteo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHODayInfoMeteo;
import com.elmevia.dayinfo.PHOMeteoManager;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;

public class PHOMeteoActivity extends PHOMaGendaActivity {
	private ListView _lv;
	private PHOMeteoListAdapter _adapter;

	private String _titleStr;
	private TextView _title;
	private TextView _dayTitle;
	private TextView _meteoDesc;
	private TextView _temp;
	private TextView _tempMax;
	private TextView _tempMin;
	private TextView _tempFelt;
	private TextView _wind;
	private TextView _windDir;

	private ImageView _meteoPicto;

	private PHODayInfoMeteo _meteo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meteo_activity);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("date")) {
			PHOGregorianCalendar date = (PHOGregorianCalendar) extras.getSerializable("date");
			// May yield null for a day without a forecast, which skips the whole setup block
			// below.
			_meteo = PHOMeteoManager.manager().getDayInfoForDay(date);
		}

		if (_meteo != null) {
			ArrayList<PHODayInfoMeteo> sortedMeteo = PHOMeteoManager.manager().getSortedMeteo();

			// Selected day 
			int selectedPos = 0;
			// Counts the entries before the match, so a match at the third entry gives 2; with no
			// match the count ends at the list size, which is past the last row, so no row is
			// highlighted.
			if (sortedMeteo != null) {
				for (PHODayInfoMeteo meteo : sortedMeteo) {
					if (!meteo.equals(_meteo)) {
						selectedPos++;
						continue;
					} else {
						break;
					}
				}
			}

			_lv = (ListView)findViewById(R.id.meteoList);
			_adapter = new PHOMeteoListAdapter(this, selectedPos);
			_lv.setAdapter(_adapter);

			_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The item comes from the adapter's copy of the sorted list, so position and
					// day stay in step with the rows on screen.
					_meteo = (PHODayInfoMeteo) _adapter.getItem(position);

					// Update calendar selected date
					PHOAgendaActivity.setCommonSelectedDate((PHOGregorianCalendar)_meteo.getDate().clone());

					// The clone given to setCommonSelectedDate keeps the shared date and this
					// record's date from being the same calendar object.
					updateFields();

					// ...and update cells rendering
					_adapter.setSelectedPos(position);
				}
			});

			// Read once; updateFields appends the city name to it on every refresh.
			_titleStr = getResources().getString(R.string.meteo_title);

			_title = (TextView) findViewById(R.id.meteo_title);
			_dayTitle = (TextView) findViewById(R.id.meteo_day);
			_meteoDesc = (TextView) findViewById(R.id.meteo_desc);
			_temp = (TextView) findViewById(R.id.meteo_temp);
			_tempFelt = (TextView) findViewById(R.id.meteo_felt_value);
			_tempMax = (TextView) findViewById(R.id.meteo_temp_max_value);
			_tempMin = (TextView) findViewById(R.id.meteo_temp_min_value);
			_wind = (TextView) findViewById(R.id.meteo_wind_value);
			_windDir = (TextView) findViewById(R.id.meteo_wind_dir_label);
			_meteoPicto = (ImageView) findViewById(R.id.meteo_picto);

			// Must come after every findViewById above, since updateFields writes to all of those
			// fields.
			updateFields();
		}
		// Logged on every creation, even when no day could be shown.
		FlurryAgent.logEvent("METEO_VIEWED", null);
	}	

	private void updateFields() {

		_title.setText(_titleStr + " " + PHOMeteoManager.manager().getCityName());

		String dayStr;
		// When getDay() returns 1, the quoted er is added to the day number as literal text; other
		// days get the number alone.
		if (_meteo.getDate().getDay() == 1) {
			dayStr = (String) DateFormat.format("EEEE d'er' MMM yyyy", _meteo.getDate());
		} else {
			dayStr = (String) DateFormat.format("EEEE d MMM yyyy", _meteo.getDate());
		}
		_dayTitle.setText(dayStr);

		_meteoDesc.setText(_meteo.getDesc());
		
		// The large reading is the felt temperature with every "C" and space removed, so "21 C"
		// becomes "21".
		String tempNumber = _meteo.getTempFelt().replace("C", "").replace(" ", "");
		_temp.setText(tempNumber);
		_tempFelt.setText(_meteo.getTempFelt());
		_tempMax.setText(_meteo.getTempMax());
		_tempMin.setText(_meteo.getTempMin());

		_wind.setText(_meteo.getWindSpeed());
		_windDir.setText(_meteo.getWindDir());

		// Without a bitmap the picto keeps whatever image it already showed, for instance the
		// previous day's after a row tap.
		Bitmap bmp = _meteo.getDetailBmp();
		if (bmp != null) {
			_meteoPicto.setImageBitmap(bmp);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		
		// Called after finish so the closing uses the pop-left animation pair.
		overridePendingTransition(R.anim.pop_left_in, R.anim.pop_left_out);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop, so it opens and closes each time the
		// screen becomes visible or hidden.
		FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
