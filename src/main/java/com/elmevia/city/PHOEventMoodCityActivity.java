/*
 * Shows the city screen and opens one of its two lists from it. The two public handlers each pass
 * the list's loader activity to open, which starts that activity and slides it in from the right.
 */
package com.elmevia.city;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;

/**
 * The city screen: leads to the city events list and to the city moods list.
 */
public class PHOEventMoodCityActivity extends PHOMaGendaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_mood_city_activity);
	}

	/**
	 * Public, void and taking the clicked View: the form a layout's onClick attribute needs to
	 * reach the activity.
	 */
	public void onCityEventsClicked(View v) {
		open(PHOCityEventLoaderActivity.class);
	}

	public void onCityMoodsClicked(View v) {
		open(PHOCityMoodLoaderActivity.class);
	}

	private void open(Class<?> activity) {
		startActivity(new Intent(this, activity));
		// Must come right after startActivity so that the push-right animations replace the
		// default transition for this switch.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
