/*
 * Shows the horoscope for the date passed in the intent extras under "date". On creation it
 * registers for day-info updates and fills the views from the horoscope manager, refilling them
 * whenever a horoscope update arrives, until it unregisters in onDestroy. Flurry sessions follow
 * onStart and onStop, and any options item opens the settings.
 */
package com.elmevia.horoscope;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;
import com.elmevia.dayinfo.PHODayInfoHoroscope;
import com.elmevia.dayinfo.PHODayInfoManager;
import com.elmevia.dayinfo.PHOHoroscopeManager;
import com.elmevia.settings.PHOSettingsActivity;
import com.elmevia.timeutil.PHOGregorianCalendar;
import com.elmevia.week.PHOWeekActivity;

import java.util.HashMap;

public class PHOHoroscopeActivity extends PHOMaGendaActivity implements PHODayInfoManager.PHODayInfoListener {
	
	/**
	 * Stays null when no "date" extra is given, and then updateValues fills nothing.
	 */
	private PHOGregorianCalendar _date;
	/**
	 * Null until the manager has a horoscope for _date.
	 */
	private PHODayInfoHoroscope _horo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.horoscope_activity);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("date"))
				_date = (PHOGregorianCalendar)extras.getSerializable("date");
		}

		// Registering here lets a horoscope that arrives after the first lookup fill the screen
		// through dayInfosUpdated.
		PHODayInfoManager.manager(this).addDayInfoListener(this);

		// If no horoscope is available yet, nothing is filled and the views keep what the layout
		// gives them.
		updateValues();

		
		FlurryAgent.logEvent("HOROSCOPE_VIEWED", null);
	}	

    @Override
	public void dayInfosUpdated(HashMap<PHODayInfoManager.PHODayInfoIdentifier, Boolean> dayInfosReceived,
			PHODayInfoManager.PHODayInfoIdentifier dayInfoReceived) {
		// Updates for other kinds of day info are ignored.
		if(dayInfoReceived == PHODayInfoManager.PHODayInfoIdentifier.DAY_INFO_HOROSCOPE)
			updateValues();
	}

	private void updateValues() {
		if(_date != null) {
			_horo = PHOHoroscopeManager.manager(this).getDayInfoForDay(_date);
			
			if(_horo != null) {
				ImageView signPicto = (ImageView)findViewById(R.id.signPicto);
	            PHOHoroscopeManager horoMan = PHOHoroscopeManager.manager();
	            // The pictogram follows the manager's current sign, while the name below comes
	            // from _horo.getSign().
	            signPicto.setBackgroundResource(horoMan.getWhitePictoForSign(horoMan.getCurrentSign()));
				
				TextView signName = (TextView)findViewById(R.id.signName);
				signName.setText(_horo.getSign());
				
				PHOBigStar bigStar = (PHOBigStar)findViewById(R.id.bigStar);
				bigStar.setNote(_horo.getNote());
				
				TextView loveDesc = (TextView)findViewById(R.id.loveDesc);
				loveDesc.setText(_horo.getLoveDesc());
				PHOSmallStar loveStar = (PHOSmallStar)findViewById(R.id.loveStar);
				loveStar.setNote(_horo.getLoveNote());
				
				TextView workDesc = (TextView)findViewById(R.id.workDesc);
				workDesc.setText(_horo.getWorkDesc());
				PHOSmallStar workStar = (PHOSmallStar)findViewById(R.id.workStar);
				workStar.setNote(_horo.getWorkNote());
				
				TextView healthDesc = (TextView)findViewById(R.id.healthDesc);
				healthDesc.setText(_horo.getHealthDesc());
				PHOSmallStar healthStar = (PHOSmallStar)findViewById(R.id.healthStar);
				healthStar.setNote(_horo.getHealthNote());
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops the manager from calling back into a
		// destroyed activity.
		PHODayInfoManager.manager().removeDayInfoListener(this);
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated unless the runtime class is PHOWeekActivity, and returning false
		// then shows no menu.
		if(!getClass().equals(PHOWeekActivity.class)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.horoscope_menu, menu);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens the settings
		Intent intent = new Intent(this, PHOSettingsActivity.class);
		startActivity(intent);
		// Returning true marks the selection as handled.
		return true;
	}

}
