/*
 * Hosts a list fragment that shows the city events, and ties an analytics session and a
 * running-activities counter to the activity lifecycle. The fragment gives the list a
 * PHOCityEventAdapter, starts in the progress state and registers itself with the event manager
 * next to the adapter. When the manager reports a load, the fragment replaces the spinner with the
 * list. It sets the empty text to the error message or the empty message, depending on whether
 * that load failed. Opening the list after a failed load starts a new load.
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

public class PHOCityEventLoaderActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        // Create the list fragment and add it as our sole content.
        if (fm.findFragmentById(android.R.id.content) == null) {
            // A fragment is added only when none exists yet. After the activity is recreated, the
            // fragment manager restores the old one, and adding another would stack two lists.
            PHOCityListFragment list = new PHOCityListFragment();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("CITY_EVENT", null);

        // The increment in onResume and the decrement in onPause keep the counter balanced across
        // each resume and pause.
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
        // The session start in onStart is paired with the session end in onStop.
        FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Shows the adapter's rows. It handles only the progress spinner and the empty text, and
     * leaves the rows to the adapter, which gets the same callbacks.
     */
    public static class PHOCityListFragment extends ListFragment implements PHOCityEventManager.PHOCityEventListener {

        // This is the Adapter being used to display the list's data.
        PHOCityEventAdapter mAdapter;
        String mCurFilter;

        private String _errorStr;
        private String _emptyStr;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Both strings are read once here and chosen between in cityEvtsCreated.
            _errorStr = getResources().getString(R.string.city_event_error);
            _emptyStr = getResources().getString(R.string.city_event_empty);

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new PHOCityEventAdapter(getActivity());
            setListAdapter(mAdapter);

            // Start out with a progress indicator.
            setListShown(false);

            // listen  to data load
            PHOCityEventManager.manager().addCityEventListener(this);
            // Registering first means a load that has already finished shows the list at once. A
            // failed load is then retried. reloadCityEvents clears the error flag, so the next
            // callback shows the empty text unless that load fails too.
            if (PHOCityEventManager.manager().loadedWithError()) {
                PHOCityEventManager.manager().reloadCityEvents();
            }
        }

        @Override
        public void onDestroy() {
            // The adapter registered itself in its own constructor and never removes itself, so
            // the fragment removes it here together with itself.
            PHOCityEventManager.manager().removeCityEventListener(this);
            PHOCityEventManager.manager().removeCityEventListener(mAdapter);
            super.onDestroy();
        }

        @Override
        public void onPause() {
            // While paused, the fragment gets no callbacks. On resume, re-adding it makes a loaded
            // manager call cityEvtsCreated at once, which catches it up.
            PHOCityEventManager.manager().removeCityEventListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listens again after a pause; taken out first, so the first resume does not add it twice.
            PHOCityEventManager.manager().removeCityEventListener(this);
            PHOCityEventManager.manager().addCityEventListener(this);
        }

        /*
        * PHOCityEventListener interface, called by manager when events are loaded
        * */
        public void cityEvtsCreated(ArrayList<PHOCityEvent> cityEvtsArr) {
            String emptyText;

            // The event list passed in is not used here. The empty text shows only when the
            // adapter has no rows.
            if (PHOCityEventManager.manager().loadedWithError())
                emptyText = _errorStr;
            else
                emptyText = _emptyStr;

            setEmptyText(emptyText);
            setListShown(true);
        }

        /**
         * Images are drawn by the adapter, which redraws on this same callback.
         */
        public void cityEvtImageReceived(PHOCityEvent evt) {
        }
    }
}
