/*
 * Hosts a list fragment of city moods and records analytics and running-screen counts. The
 * fragment builds its adapter, hides the list behind a progress view, and listens to the mood
 * manager. Each list the manager reports shows the list, with an error or an empty message picked
 * from the manager's error flag. If the last load failed, the fragment asks for a reload. The
 * activity opens and closes an analytics session in onStart and onStop, and counts itself as
 * running between onResume and onPause.
 */
package com.elmevia.city;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;

import com.flurry.android.FlurryAgent;
import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;

import java.util.ArrayList;

public class PHOCityMoodLoaderActivity extends FragmentActivity {
	public static class PHOCityMoodListFragment extends ListFragment implements PHOCityMoodManager.PHOCityMoodListener {
		PHOCityMoodAdapter mAdapter;
		private String _errorStr;
		private String _emptyStr;
				
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			_errorStr = getResources().getString(R.string.city_event_error);
			_emptyStr = getResources().getString(R.string.city_event_empty);
			mAdapter = new PHOCityMoodAdapter(getActivity());
			setListAdapter(mAdapter);
			// Stays hidden until cityMoodsCreated runs, which addCityMoodListener may do at once
			// if the manager has already loaded.
			setListShown(false);
			PHOCityMoodManager.manager().addCityMoodListener(this);
			
			// A reload resets the manager's flags and asks the proxy again, and the result arrives
			// later through cityMoodsCreated.
			if(PHOCityMoodManager.manager().loadedWithError()) {
				PHOCityMoodManager.manager().reloadCityMoods();
			}
		}
		
		@Override
		public void onDestroy() {
			PHOCityMoodManager.manager().removeCityMoodListener(this);
			// The adapter registered itself in its constructor, so it must be removed here as well
			// or the manager keeps calling it.
			PHOCityMoodManager.manager().removeCityMoodListener(mAdapter);
			super.onDestroy();
		}
		
		@Override
		public void onPause() {
			PHOCityMoodManager.manager().removeCityMoodListener(this);
			super.onPause();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Listens again after a pause; taken out first, so the first resume does not add it twice.
			PHOCityMoodManager.manager().removeCityMoodListener(this);
			PHOCityMoodManager.manager().addCityMoodListener(this);
		}

		@Override
		public void cityMoodsCreated(ArrayList<PHOCityMood> cityMoodsArr) {
			String str;
			
			if(PHOCityMoodManager.manager().loadedWithError()) {
				str = _errorStr;
			} else {
				str = _emptyStr;
			}
			
			// This text is shown only when the adapter has no rows.
			setEmptyText(str);
			setListShown(true);
		}

		@Override
		public void cityMoodImageReceived(PHOCityMood mood) {
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		
		// After a recreation the fragment manager restores the fragment, so adding one only when
		// none exists avoids a second list.
		if(fm.findFragmentById(android.R.id.content) == null) {
			PHOCityMoodListFragment list = new PHOCityMoodListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent("CITY_MOOD", null);
		PHOMaGendaActivity.incrementRunningActivities();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PHOMaGendaActivity.decrementRunningActivities();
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
}
