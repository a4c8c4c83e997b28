/*
 * Shows the shared movie manager's list in a swipeable pager and switches between four layouts:
 * loader, pager, no-result and error. onCreate starts a load, then registers this screen as a
 * manager listener either at once or, when the list is already loaded, after a 1.5 second delay
 * through the handler, which also reveals the pager. The manager's callbacks then pick the layout:
 * a new list refreshes the pager or shows the error screen, each arriving image reveals and
 * refreshes the pager, and an empty search shows the no-result text.
 */
package com.elmevia.movies;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.PHOMaGendaActivity;
import com.elmevia.agenda.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Activity showing the movies in a pager
 *
 */
public class PHOMovieActivity extends PHOMaGendaActivity implements PHOMovieManager.PHOMovieListener{

	/**
	 * The adapter reads the manager's current list on each call, so notifying it is enough to show
	 * a new list.
	 */
	private PHOMoviesAdapter _adapter;
	private ViewPager _viewPager;
	private CirclePageIndicator _indicator;
	private View _loaderLayout;
	private View _pagerLayout;
	private LinearLayout _noResultsLayout;
	private LinearLayout _errorLayout;
	private LinearLayout _scrollLayout;
	private HorizontalScrollView _scrollView;
	private TextView _noResultText;
	private String _noResultTextStr;
	private Boolean _isShowingMovies = false;
	/**
	 * Created with the activity on the main thread, so its messages run there and may touch the
	 * views.
	 */
	private Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Registered here, on the main thread, where moviesCreated then updates the pager.
			PHOMovieManager.manager().addMovieListener(PHOMovieActivity.this);
			showPager();
		}

	};

	/* (non-Javadoc)
	 * @see com.elmevia.agenda.PHOMaGendaActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_activity);
		_loaderLayout = findViewById(R.id.loaderLayout);
		_errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
		// Error, no-result and pager layouts start hidden, leaving the loader as the only visible
		// layout until a callback changes it.
		_errorLayout.setVisibility(View.GONE);
		_noResultsLayout = (LinearLayout) findViewById(R.id.noResultLayout);
		_noResultsLayout.setVisibility(View.GONE);
		_noResultText = (TextView) findViewById(R.id.noResultText);
		_noResultTextStr = getString(R.string.cinema_no_result_text);
		_pagerLayout = findViewById(R.id.pager_layout);
		_pagerLayout.setVisibility(View.GONE);
		
		_viewPager = (ViewPager) findViewById(R.id.pager);
		_adapter = new PHOMoviesAdapter(this);
		_viewPager.setAdapter(_adapter);
		// Bind the title indicator to the adapter
		_indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		_indicator.setViewPager(_viewPager);
		
		final PHOMovieManager manager = PHOMovieManager.manager();
		// Reads from the cached file or asks the internet, depending on when the movies were last
		// downloaded; isLoaded is checked after this call.
		manager.loadMovieFromCorrectSource();
		
		// The city is added to the title only when one is known.
		String cityChosen = PHOMovieManager.manager().getCityName();
		if (cityChosen != null) {
				final TextView interstitielTitle = (TextView) findViewById(R.id.interstitielText);
				interstitielTitle.setText(getString(R.string.cinema_title) + " " + cityChosen);
		}
		if (manager.isLoaded()) {
			
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						synchronized (this) {
							// Nothing notifies this monitor, so the wait acts as a plain 1.5
							// second delay; if interrupted, no message is sent and the loader
							// stays shown.
							wait(1500);
						}
						// The handler registers this screen, and addMovieListener calls moviesCreated
						// at once because the list is already loaded.
						_handler.sendEmptyMessage(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			});
			t.start();
		} else {
			// Not loaded yet, so register now; moviesCreated arrives when the manager finishes.
			manager.addMovieListener(this);
		}	
		
		FlurryAgent.logEvent("MOVIE_VIEWED", null);
	}

	private void displayErrorScreen() {
		_errorLayout.setVisibility(View.VISIBLE);
		_loaderLayout.setVisibility(View.GONE);
		_noResultsLayout.setVisibility(View.GONE);
		_pagerLayout.setVisibility(View.GONE);
		
	}
	
	/**
	 * Starts a fresh load and puts the loader back; the screen stays registered, so the result's
	 * callback replaces it.
	 */
	public void retryAsk(View v) {
		final PHOMovieManager manager = PHOMovieManager.manager();
		manager.loadMovieFromCorrectSource();
		_loaderLayout.setVisibility(View.VISIBLE);
		_noResultsLayout.setVisibility(View.GONE);
		_pagerLayout.setVisibility(View.GONE);
		_errorLayout.setVisibility(View.GONE);
	}
	
	/* (non-Javadoc)
	 * @see com.elmevia.agenda.PHOMaGendaActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Widens the search by one step and reloads from the internet; after two pushes the manager
	 * reports 50 km.
	 */
	public void onEnlargePushed(View v) {
		_loaderLayout.setVisibility(View.VISIBLE);
		_noResultsLayout.setVisibility(View.GONE);
		_pagerLayout.setVisibility(View.GONE);
		_errorLayout.setVisibility(View.GONE);
		PHOMovieManager.manager().incrementEnlargement();
		PHOMovieManager.manager().loadMovieFromInternet();
	}
	
	@Override
	public void moviesCreated(ArrayList<PHOMovie> moviesArr) {
		// Reports an error only when the manager is both loaded and flagged as failed.
		if (!PHOMovieManager.manager().isLoadedWithError()) {
			_adapter.notifyDataSetChanged();
			_indicator.notifyDataSetChanged();
		} else {
			displayErrorScreen();
		}
	}

	@Override
	public void movieImageReceived(PHOMovie movie) {
		// Each image reveals the pager, and the refresh makes the adapter rebuild the page so its
		// spinner is replaced by the picture.
		if (!_isShowingMovies)
			showPager();
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void movieNoResultFound() {
		// With no enlargement only the base text and city are shown; after one push, the end text
		// carrying 25 km is appended.
		Integer enlargement = PHOMovieManager.manager().getCurrentEnlargementInKm();
		String noResultStr = _noResultTextStr + " " + PHOMovieManager.manager().getCityName();
		if (enlargement > 0) {
			noResultStr += " " + getString(R.string.cinema_no_result_end_text, enlargement.toString());
		}
		
		_noResultText.setText(noResultStr);
		_noResultsLayout.setVisibility(View.VISIBLE);
		_pagerLayout.setVisibility(View.GONE);
		_loaderLayout.setVisibility(View.GONE);
		_errorLayout.setVisibility(View.GONE);
	}
	
	private void showPager() {
		_pagerLayout.setVisibility(View.VISIBLE);
		_loaderLayout.setVisibility(View.GONE);
		_noResultsLayout.setVisibility(View.GONE);
		_errorLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session follows the visible lifetime, opened in onStart and closed in
		// onStop.
		FlurryAgent.onStartSession(this, PHOAgendaApplication.FLURRY_APP_KEY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);		
	}

	@Override
	protected void onDestroy() {
		// The manager outlives this screen, so it stops calling it back.
		PHOMovieManager.manager().removeMovieListener(this);
		super.onDestroy();
	}
}
